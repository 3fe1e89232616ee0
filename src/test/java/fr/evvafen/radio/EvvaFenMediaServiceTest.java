/*
 * Drives EvvaFenMediaService through a MediaBrowser bound to it by LocalStation, whose local HTTP
 * server answers the stream and now-playing paths and counts the requests each path receives. Each
 * test starts a fresh station and service, waits until the browser's player is ready, and tears
 * both down afterwards. Timed behaviour, such as retry delays and now-playing polls, is tested by
 * moving the main looper's clock by exact amounts. Results posted from background threads are
 * awaited with waitFor. The tests cover wake lock and audio focus, the library tree, search, item
 * resolution, the retry limit, task removal and metadata rewriting.
 */
package fr.evvafen.radio;

import static android.os.Looper.getMainLooper;
import static com.google.common.util.concurrent.Futures.getDone;
import static fr.evvafen.radio.EvvaFenMediaService.LIVE;
import static fr.evvafen.radio.EvvaFenMediaService.ROOT_ID;
import static fr.evvafen.radio.EvvaFenMediaService.STATION_ID;
import static fr.evvafen.radio.LocalStation.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.media.AudioManager;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.session.MediaBrowser;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.SessionError;
import androidx.media3.session.SessionToken;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

/** The media service, reached as Android Auto reaches it: through a MediaBrowser bound to it. */
@RunWith(RobolectricTestRunner.class)
public class EvvaFenMediaServiceTest {
    /**
     * Stream path; its hit count tells how many times the player opened the stream.
     */
    private static final String STREAM = "/stream/evvafen.mp3";
    /**
     * Path the service polls for now-playing data; showsAfterNextPoll compares its hit count to
     * tell when a new poll has happened.
     */
    private static final String NOW_PLAYING = "/api/azuracast-nowplaying";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the browser listener with "query=itemCount" for each search result notice, in
     * arrival order.
     */
    private final List<String> searches = new ArrayList<>();
    private LocalStation station;
    private EvvaFenMediaService service;
    private MediaBrowser browser;

    @Before public void connect() throws Exception {
        station = new LocalStation();
        service = station.startService();
        // The token names the service component, which is the route startService registered for
        // bindService.
        var future = new MediaBrowser.Builder(app, new SessionToken(app, new ComponentName(app, EvvaFenMediaService.class)))
                .setListener(new MediaBrowser.Listener() {
                    @Override public void onSearchResultChanged(MediaBrowser from, String query, int itemCount, MediaLibraryService.LibraryParams params) {
                        searches.add(query + "=" + itemCount);
                    }
                }).buildAsync();
        // The connection completes on the main looper, so the looper is idled first; Guava's
        // getDone throws if the future is still pending.
        shadowOf(getMainLooper()).idle();
        browser = getDone(future);
        // Preparing the stream does not finish on the calling thread, so each test starts only
        // after READY, with one stream request already made, as the first test asserts.
        waitFor(() -> browser.getPlaybackState() == Player.STATE_READY);
    }

    @After public void close() {
        service.onDestroy();
        station.close();
    }

    private static void advance(long millis) {
        // idleFor moves the main looper's clock forward and runs every task that falls due in that
        // span, so delayed retries and polls fire without real waiting.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test public void playsInTheBackgroundWithAudioFocusAndAWakeLock() {
        assertEquals(1, station.hits(STREAM));
        browser.play();
        assertTrue(browser.isPlaying());
        // The latest wake lock is held while playing and released once paused.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        AudioManager audio = app.getSystemService(AudioManager.class);
        // AUDIOFOCUS_GAIN as the duration hint is a request for focus with no expected end.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audio).getLastAudioFocusRequest().durationHint);
        browser.pause();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test public void browsesTheStationLibrary() throws Exception {
        MediaItem root = getDone(browser.getLibraryRoot(null)).value;
        assertEquals("TürkVox Radio", root.mediaMetadata.title.toString());
        // The root's only child is LIVE, and the station node has no children. getItem must return
        // the very LIVE instance, so identity is checked rather than equality.
        assertEquals(List.of(LIVE), getDone(browser.getChildren(ROOT_ID, 0, 20, null)).value);
        assertTrue(getDone(browser.getChildren(STATION_ID, 0, 20, null)).value.isEmpty());
        assertSame(LIVE, getDone(browser.getItem(STATION_ID)).value);
        // An unknown id fails with ERROR_BAD_VALUE instead of returning an empty item.
        assertEquals(SessionError.ERROR_BAD_VALUE, getDone(browser.getItem("other")).resultCode);
    }

    @Test public void searchFindsTheStationByItsNames() throws Exception {
        // Each search reports its count through onSearchResultChanged, recorded in order. Upper
        // case, surrounding spaces and "Turk" written without its ü still reach the station, while
        // "radio pop" and "türkçe mix 2" find nothing.
        for (String query : new String[] {"EVVAFEN hits", " Radyo ", "TÜRKVOX", "radio pop", "türkçe mix 2"}) browser.search(query, null);
        assertEquals(List.of("EVVAFEN hits=1", " Radyo =1", "TÜRKVOX=1", "radio pop=0", "türkçe mix 2=0"), searches);
        assertEquals(List.of(LIVE), getDone(browser.getSearchResult("Turk Pop", 0, 10, null)).value);
        // With a page size of 10, page 1 starts past the single result, so it is empty.
        assertTrue(getDone(browser.getSearchResult("Turk Pop", 1, 10, null)).value.isEmpty());
        assertTrue(getDone(browser.getSearchResult("jazz", 0, 10, null)).value.isEmpty());
    }

    @Test public void addedItemsResolveOnlyTheStationToTheLiveItem() {
        // An item carrying the station id is replaced by the shared LIVE item, and the URI it
        // carried is dropped.
        browser.setMediaItem(new MediaItem.Builder().setMediaId(STATION_ID).setUri("https://elsewhere.example/other.mp3").build());
        assertSame(LIVE, browser.getMediaItemAt(0));
        // Any other id resolves to nothing, so the playlist is left empty.
        browser.setMediaItem(new MediaItem.Builder().setMediaId("other").build());
        assertEquals(0, browser.getMediaItemCount());
    }

    @Test public void streamErrorsRetryWithGrowingDelaysUpToSixTimes() throws Exception {
        // From here on the stream answers 503 with no body, so every attempt to open it fails.
        station.answer(STREAM, 503, "");
        // play() comes first because, as the next test shows, an error while paused is not
        // retried. stop() followed by prepare() then forces a fresh request, which fails.
        browser.play();
        browser.stop();
        browser.prepare();
        // The delays double from 2 s and stop at 30 s: 2, 4, 8, 16, 30, 30, which makes six
        // retries. For each one, no new request has arrived 100 ms before the delay, and exactly
        // one has arrived at it.
        for (long delay : new long[] {2_000, 4_000, 8_000, 16_000, 30_000, 30_000}) {
            waitFor(() -> browser.getPlaybackState() == Player.STATE_IDLE);
            int tries = station.hits(STREAM);
            advance(delay - 100);
            assertEquals(tries, station.hits(STREAM));
            advance(100);
            waitFor(() -> station.hits(STREAM) == tries + 1);
        }
        waitFor(() -> browser.getPlaybackState() == Player.STATE_IDLE);
        // A seventh try would start preparing again.
        advance(120_000);
        assertEquals(Player.STATE_IDLE, browser.getPlaybackState());
        // Eight requests: one while connecting, the failing prepare, and six retries.
        assertEquals(8, station.hits(STREAM));
    }

    @Test public void readyCountsRetriesAgainAndPauseStopsThem() throws Exception {
        station.answer(STREAM, 503, "");
        browser.play();
        // Six stop-and-prepare failures in a row use up the tries, as the comment below states.
        for (int i = 0; i < 6; i++) {
            browser.stop();
            browser.prepare();
            waitFor(() -> browser.getPlaybackState() == Player.STATE_IDLE);
        }
        // The six tries are used up; a stream that reaches READY gets them back.
        station.answer(STREAM, 200, "ID3");
        browser.prepare();
        waitFor(() -> browser.getPlaybackState() == Player.STATE_READY);
        advance(120_000);
        station.answer(STREAM, 503, "");
        browser.stop();
        browser.prepare();
        waitFor(() -> browser.getPlaybackState() == Player.STATE_IDLE);
        // After READY, the first retry again comes after only 2 s, which shows that reaching READY
        // reset the count.
        int tries = station.hits(STREAM);
        advance(2_000);
        waitFor(() -> station.hits(STREAM) == tries + 1);
        // While paused an error is not retried.
        waitFor(() -> browser.getPlaybackState() == Player.STATE_IDLE);
        // Preparing while paused makes one more failing request, but with playWhenReady false no
        // retry follows, even after 120 s.
        browser.pause();
        browser.prepare();
        waitFor(() -> station.hits(STREAM) == tries + 2 && browser.getPlaybackState() == Player.STATE_IDLE);
        advance(120_000);
        assertEquals(Player.STATE_IDLE, browser.getPlaybackState());
    }

    /**
     * onTaskRemoved with a null intent must stop playback, leave the player idle and stop the
     * service itself. After onDestroy, onGetSession returns null.
     */
    @Test public void swipingAwayStopsAndDestroyReleases() {
        browser.play();
        service.onTaskRemoved(null);
        assertFalse(browser.getPlayWhenReady());
        assertEquals(Player.STATE_IDLE, browser.getPlaybackState());
        assertTrue(shadowOf(service).isStoppedBySelf());
        service.onDestroy();
        assertNull(service.onGetSession(null));
    }

    /**
     * Builds a minimal now-playing JSON body by concatenation, with no escaping; the arguments
     * passed here contain no quote characters.
     */
    private static String nowPlaying(String title, String artist, String art, int duration, String source) {
        return "{\"is_online\":true,\"now_playing\":{\"duration\":" + duration + ",\"playlist_source\":\"" + source
                + "\",\"song\":{\"title\":\"" + title + "\",\"artist\":\"" + artist + "\",\"art\":\"" + art + "\"}}}";
    }

    private MediaMetadata showsAfterNextPoll(String answer) throws Exception {
        return showsAfterNextPoll(200, answer);
    }

    private MediaMetadata showsAfterNextPoll(int status, String answer) throws Exception {
        // The count is read before the answer changes, so the wait below can tell the next poll
        // from earlier ones.
        int polls = station.hits(NOW_PLAYING);
        station.answer(NOW_PLAYING, status, answer);
        // The looper is moved 1.5 s before the first poll and 15 s before each later one, the
        // spacing these tests expect of the service's poll timer.
        advance(polls == 0 ? 1_500 : 15_000);
        waitFor(() -> station.hits(NOW_PLAYING) == polls + 1);
        // What the poll found reaches the player through the main looper.
        Thread.sleep(200);
        shadowOf(getMainLooper()).idle();
        // Returns the metadata of the first playlist item, the one the poll rewrote.
        return browser.getMediaItemAt(0).mediaMetadata;
    }

    @Test public void nowPlayingRewritesTheLiveItem() throws Exception {
        browser.play();
        MediaMetadata song = showsAfterNextPoll(nowPlaying("Gülümse", "Sezen Aksu", "http://station.example/art/1.jpg", 240, "songs"));
        assertEquals("Gülümse", song.title.toString());
        assertEquals("Sezen Aksu", song.artist.toString());
        // The http art URL comes back as https on the same host.
        assertEquals("https://station.example/art/1.jpg", song.artworkUri.toString());
    }

    @Test public void nowPlayingHidesJinglesAndForeignArtAndKeepsWhatItShowsOnErrors() throws Exception {
        browser.play();
        MediaMetadata jingle = showsAfterNextPoll(nowPlaying("Station Jingle", "", "https://station.example/art/j.jpg", 200, "songs"));
        // A jingle with no artist, and an item from the "ads" source, both show the station title
        // and the approved icon instead of their own.
        assertEquals("TÜRKVOX RADIO", jingle.title.toString());
        assertEquals("https://station.example/app/approved-icon-512.png", jingle.artworkUri.toString());
        MediaMetadata spot = showsAfterNextPoll(nowPlaying("Spring sale", "Shop", "https://station.example/art/s.jpg", 30, "ads"));
        assertEquals("TÜRKVOX RADIO", spot.title.toString());
        MediaMetadata foreign = showsAfterNextPoll(nowPlaying("Yalan", "Tarkan", "https://cdn.example/art.jpg", 200, "songs"));
        assertEquals("Yalan", foreign.title.toString());
        // Art on another host is replaced by the approved icon, while the song title is kept.
        assertEquals("https://station.example/app/approved-icon-512.png", foreign.artworkUri.toString());
        MediaItem shown = browser.getMediaItemAt(0);
        showsAfterNextPoll(nowPlaying("Yalan", "Tarkan", "https://cdn.example/art.jpg", 200, "songs"));
        // Repeating the same answer leaves the very same MediaItem in place.
        assertSame(shown, browser.getMediaItemAt(0));
        showsAfterNextPoll(500, nowPlaying("Other", "Other", "", 200, "songs"));
        // A 500 answer also keeps the item last shown.
        assertSame(shown, browser.getMediaItemAt(0));
    }
}
