/*
 * Plays one live stream in the background and exposes it to media controllers and browsing clients
 * through a Media3 library session. onCreate builds an ExoPlayer around LIVE, wraps it in a
 * session, and creates a LiveSongMetadata on that player and starts it. The session callback
 * answers browse, search, get-item and add requests with that same item. A player listener
 * schedules reconnects on the main-thread handler after stream errors, and both teardown paths
 * clear those pending reconnects first.
 */
package fr.evvafen.radio;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.LibraryResult;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.MediaSession;
import androidx.media3.session.SessionError;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class EvvaFenMediaService extends MediaLibraryService {

    public static final String ROOT_ID = "evvafen_root";
    public static final String STATION_ID = "evvafen_live";
    /**
     * The only playable item, so its URI and metadata decide what any controller plays.
     */
    public static final MediaItem LIVE = new MediaItem.Builder()
            .setMediaId(STATION_ID)
            .setUri("https://radio-host.example/stream/evvafen.mp3")
            .setMediaMetadata(new MediaMetadata.Builder()
                    .setTitle("TÜRKVOX RADIO")
                    .setArtist("7/24 Türkçe Mix")
                    .setAlbumTitle("TÜRKVOX RADIO")
                    .setIsPlayable(true)
                    .setArtworkUri(Uri.parse("https://radio-host.example/app/evvafen-approved-icon-512.png"))
                    .build())
            .build();

    private ExoPlayer player;
    private MediaLibrarySession mediaSession;
    private LiveSongMetadata songMetadata;

    /**
     * Both teardown paths call removeCallbacksAndMessages with a null token to drop every queued
     * retry.
     */
    private final Handler reconnectHandler = new Handler(Looper.getMainLooper());

    /**
     * Counts reconnects scheduled since the player last reached STATE_READY; it picks the backoff
     * delay.
     */
    private int retryCount = 0;

    private final Player.Listener streamListener = new Player.Listener() {
        // Reconnect with exponential backoff, capped at 30 s and 6 attempts.
        @Override
        public void onPlayerError(PlaybackException error) {
            // No retry after a deliberate pause or teardown, so an error never restarts audio the
            // user stopped.
            if (player == null || !player.getPlayWhenReady()) return;
            if (retryCount >= 6) return;
            // Doubles from 2 s: retryCount 0 to 3 gives 2000, 4000, 8000 and 16000 ms, while 4 and
            // 5 would give 32000 and 64000, both clipped to 30000.
            long delay = Math.min(30000L, (1L << retryCount) * 2000L);
            retryCount++;
            // The check repeats when the runnable fires because the user may pause during the
            // delay; prepare is needed because an error leaves the player idle.
            reconnectHandler.postDelayed(() -> {
                if (player != null && player.getPlayWhenReady()) {
                    player.prepare();
                    player.play();
                }
            }, delay);
        }
        @Override
        public void onPlaybackStateChanged(int state) {
            // Any recovery restores the full retry budget and the short first delay.
            if (state == Player.STATE_READY) retryCount = 0;
        }
    };

    private final MediaLibrarySession.Callback callback = new MediaLibrarySession.Callback() {
        @Override public ListenableFuture<LibraryResult<MediaItem>> onGetLibraryRoot(MediaLibrarySession session, MediaSession.ControllerInfo browser, LibraryParams params) {
            return Futures.immediateFuture(LibraryResult.ofItem(new MediaItem.Builder()
                    .setMediaId(ROOT_ID)
                    .setMediaMetadata(new MediaMetadata.Builder().setTitle("TürkVox Radio").setIsBrowsable(true).setIsPlayable(false).build())
                    .build(), params));
        }
        @Override public ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> onGetChildren(MediaLibrarySession session, MediaSession.ControllerInfo browser, String parentId, int page, int pageSize, LibraryParams params) {
            // Any other parent id, including the station id, gets an empty list rather than an
            // error.
            if (ROOT_ID.equals(parentId)) return Futures.immediateFuture(LibraryResult.ofItemList(ImmutableList.of(LIVE), params));
            return Futures.immediateFuture(LibraryResult.ofItemList(ImmutableList.of(), params));
        }
        @Override public ListenableFuture<LibraryResult<MediaItem>> onGetItem(MediaLibrarySession session, MediaSession.ControllerInfo browser, String mediaId) {
            // Unknown ids fail with ERROR_BAD_VALUE instead of returning an empty item.
            return Futures.immediateFuture(STATION_ID.equals(mediaId) ? LibraryResult.ofItem(LIVE, null) : LibraryResult.ofError(SessionError.ERROR_BAD_VALUE));
        }
        // Lowercases with Locale.ROOT and trims, then accepts the longer names anywhere in the
        // query but the short words only as the whole query: "radio" matches, "play radio" does
        // not; null never matches.
        private boolean stationMatches(String query) {
            if (query == null) return false;
            String q = query.toLowerCase(Locale.ROOT).trim();
            return q.contains("evvafen") || q.contains("türkvox") || q.contains("türk pop") || q.contains("turk pop") || q.equals("radio") || q.equals("radyo") || q.equals("türkçe mix");
        }
        @Override public ListenableFuture<LibraryResult<Void>> onSearch(MediaLibrarySession session, MediaSession.ControllerInfo browser, String query, LibraryParams params) {
            // Announces 1 or 0 results; the browser then fetches them through onGetSearchResult,
            // which applies the same test.
            session.notifySearchResultChanged(browser, query, stationMatches(query) ? 1 : 0, params);
            return Futures.immediateFuture(LibraryResult.ofVoid(params));
        }
        @Override public ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> onGetSearchResult(MediaLibrarySession session, MediaSession.ControllerInfo browser, String query, int page, int pageSize, LibraryParams params) {
            // Only page 0 holds the hit, so later pages are empty.
            if (page != 0 || !stationMatches(query)) return Futures.immediateFuture(LibraryResult.ofItemList(ImmutableList.of(), params));
            return Futures.immediateFuture(LibraryResult.ofItemList(ImmutableList.of(LIVE), params));
        }
        @Override public ListenableFuture<List<MediaItem>> onAddMediaItems(MediaSession session, MediaSession.ControllerInfo controller, List<MediaItem> items) {
            List<MediaItem> resolved = new ArrayList<>();
            // Requests with the station id become LIVE, so the URI comes from this service; other
            // ids are dropped, duplicates stay duplicated, and empty input gives an empty list.
            for (MediaItem item : items) if (STATION_ID.equals(item.mediaId)) resolved.add(LIVE);
            return Futures.immediateFuture(resolved);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        player = new ExoPlayer.Builder(this).build();
        // Passing true makes the player handle audio focus itself.
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), true);
        // Holds wake and Wi-Fi locks while playing so buffering continues with the screen off.
        player.setWakeMode(C.WAKE_MODE_NETWORK);
        player.setMediaItem(LIVE);
        player.addListener(streamListener);
        // Prepares without play, so the stream buffers but stays silent until a controller starts
        // it.
        player.prepare();
        mediaSession = new MediaLibrarySession.Builder(this, player, callback).build();
        songMetadata = new LiveSongMetadata(player);
        songMetadata.start();
    }

    @Nullable @Override public MediaLibrarySession onGetSession(MediaSession.ControllerInfo controllerInfo) { return mediaSession; }

    @Override public void onTaskRemoved(@Nullable Intent intent) {
        // Pending retries go first so none can prepare the stopped player again.
        reconnectHandler.removeCallbacksAndMessages(null);
        if (player != null) { player.pause(); player.stop(); }
        stopSelf();
        super.onTaskRemoved(intent);
    }

    @Override public void onDestroy() {
        reconnectHandler.removeCallbacksAndMessages(null);
        if (songMetadata != null) { songMetadata.stop(); songMetadata = null; }
        if (mediaSession != null) {
            // Runs only if onCreate built the session; the session's player is this same
            // ExoPlayer, released once here before the session.
            player.removeListener(streamListener);
            mediaSession.getPlayer().release();
            mediaSession.release();
            mediaSession = null;
        }
        player = null;
        super.onDestroy();
    }
}
