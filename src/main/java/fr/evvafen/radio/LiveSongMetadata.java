/*
 * Polls a now-playing JSON endpoint every 15 s on one background thread while the player wants to
 * play, then normalises the title and artist, hides non-song items behind fixed branding and picks
 * either feed artwork or a fixed icon. The result goes back to the main thread, where it replaces
 * the player's first item only if its title, artist and artwork key has changed. Call start()
 * once; stop() ends polling for good, because its executor cannot be restarted.
 */
package fr.evvafen.radio;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class LiveSongMetadata {
    private final ExoPlayer player;
    /**
     * The tick and each player update run on the main looper, so the player, stopped and
     * previousKey are only touched there.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread makes fetches run one at a time, in the order the ticks queue them.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private boolean stopped = false;
    /**
     * This holds the key of the last item applied, so an unchanged result does not replace the
     * item again.
     */
    private String previousKey = "";

    LiveSongMetadata(ExoPlayer player) {
        this.player = player;
    }

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (stopped) return;
            // A fetch happens only while playWhenReady is set, but the tick reschedules itself
            // regardless, so fetching resumes within 15 s of playback starting.
            if (player.getPlayWhenReady() && !executor.isShutdown()) {
                executor.execute(LiveSongMetadata.this::loadSong);
            }
            handler.postDelayed(this, 15_000L);
        }
    };

    void start() {
        // The first fetch comes 1.5 s after start(); each call posts its own self-rescheduling
        // chain.
        handler.postDelayed(tick, 1_500L);
    }

    void stop() {
        stopped = true;
        handler.removeCallbacks(tick);
        // shutdownNow interrupts an in-flight fetch and drops queued ones, and the stopped flag
        // also blocks any update that fetch had already posted.
        executor.shutdownNow();
    }

    private void loadSong() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL("https://station.example/api/azuracast-nowplaying").openConnection();
            connection.setConnectTimeout(4_500);
            connection.setReadTimeout(4_500);
            // A non-200 response leaves the metadata unchanged, and the finally block still
            // disconnects.
            if (connection.getResponseCode() != 200) return;
            byte[] raw = new byte[32_768];
            int length = 0;
            try (InputStream stream = connection.getInputStream()) {
                int read;
                // Reading stops at end of stream or at 32768 bytes; a longer body is cut there,
                // and if the cut text is not valid JSON the constructor throws and the catch keeps
                // the current metadata.
                while (length < raw.length && (read = stream.read(raw, length, raw.length - length)) >= 0) {
                    length += read;
                }
            }
            JSONObject payload = new JSONObject(new String(raw, 0, length, StandardCharsets.UTF_8));
            // A missing is_online reads as false, so the update is skipped.
            if (!payload.optBoolean("is_online")) return;
            JSONObject nowPlaying = payload.optJSONObject("now_playing");
            if (nowPlaying == null) return;
            JSONObject song = nowPlaying.optJSONObject("song");
            String title = nowPlaying.optString("title", "").trim();
            String artist = nowPlaying.optString("artist", "").trim();
            // Top-level title and artist take priority, and the nested song object only fills in
            // the fields that are empty.
            if (title.isEmpty() && song != null) title = song.optString("title", "").trim();
            if (artist.isEmpty() && song != null) artist = song.optString("artist", "").trim();
            if (title.isEmpty()) return;

            String playlistSource = nowPlaying.optString("playlist_source", "songs");
            // With these defaults, a missing duration or a missing playlist_source never triggers
            // the short-item rule.
            int duration = nowPlaying.optInt("duration", 180);
            String lowerText = (title + " " + artist).toLowerCase(Locale.ROOT);
            // Jingles, ads and short non-song items show the station branding instead.
            boolean hideMetadata = lowerText.contains("jingle") || lowerText.contains("anons") || lowerText.contains("reklam") || lowerText.contains("publicité") || lowerText.contains("petitannonces") || lowerText.contains("club dj") || lowerText.contains("evvafen radio") || lowerText.contains("türkvox radio") || (duration < 70 && !"songs".equalsIgnoreCase(playlistSource));
            // Worked example: a duration of 45 from source "jingles" is hidden, while a duration
            // of 45 from "songs" is hidden only if its text matches one of the keywords.
            if (hideMetadata) {
                title = "TÜRKVOX RADIO";
                artist = "Avrupa’nın En Yeni Türkçe Radyosu";
            }
            if (artist.isEmpty()) artist = "7/24 Türkçe Mix";
            // Both fields are cut to 100 UTF-16 chars.
            if (title.length() > 100) title = title.substring(0, 100);
            if (artist.length() > 100) artist = artist.substring(0, 100);

            Uri officialArtwork = Uri.parse("https://station.example/app/approved-icon-512.png");
            // Hidden items, missing art and art that fails the checks all fall back to the fixed
            // icon.
            Uri selectedArtwork = officialArtwork;
            if (!hideMetadata && song != null) {
                try {
                    Uri serverArtwork = Uri.parse(song.optString("art", "").trim());
                    String scheme = serverArtwork.getScheme();
                    String host = serverArtwork.getHost();
                    // getPort() returns -1 when the URL has no port, so only default-port
                    // addresses pass; a null host or scheme fails the case-insensitive compare.
                    if ("station.example".equalsIgnoreCase(host) && ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)) && serverArtwork.getPort() <= 0) {
                        selectedArtwork = "http".equalsIgnoreCase(scheme) ? serverArtwork.buildUpon().scheme("https").build() : serverArtwork;
                    }
                } catch (Exception ignored) {}
            }
            // These effectively final copies let the lambda capture the final values.
            Uri artwork = selectedArtwork;
            String logicalTitle = title;
            String logicalArtist = artist;
            // The artwork is part of the key, so a change of art alone also updates the item.
            String key = logicalTitle + '|' + logicalArtist + '|' + artwork;
            handler.post(() -> {
                // These checks run after the fetch, on the main thread: a stop that happened
                // meanwhile, an empty playlist with nothing to replace, or an unchanged key all
                // skip the update.
                if (stopped || player.getMediaItemCount() == 0 || key.equals(previousKey)) return;
                MediaItem item = new MediaItem.Builder()
                    .setMediaId(EvvaFenMediaService.STATION_ID)
                    .setUri("https://station.example/stream/live.mp3")
                    .setMediaMetadata(new MediaMetadata.Builder()
                        .setTitle(logicalTitle)
                        .setArtist(logicalArtist)
                        .setAlbumTitle("TÜRKVOX RADIO")
                        .setArtworkUri(artwork)
                        .setIsPlayable(true)
                        .build())
                    .build();
                // The item is replaced at index 0 with the same station media id and stream
                // address, so only its metadata differs.
                player.replaceMediaItem(0, item);
                // The key is recorded only once the item has actually been replaced.
                previousKey = key;
            });
        } catch (Exception ignored) {
            // Keep the stable broadcast metadata if the metadata endpoint is unavailable.
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
