// Stand-in for AndroidX Media3, which can't be had here: only the members that the app calls. It is
// a device that decodes and sounds nothing; its network part is real: prepare() opens the item's URI.
package androidx.media3.exoplayer;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import androidx.annotation.Nullable;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ExoPlayer implements Player {
    private final Context context;
    private final Handler handler;
    private final List<MediaItem> items = new ArrayList<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    /** Counts prepare, stop and release, so that an older prepare's result is dropped. */
    private int generation;
    @Nullable private AudioFocusRequest focusRequest;
    @Nullable private PowerManager.WakeLock wakeLock;

    private ExoPlayer(Context context, Looper looper) {
        this.context = context;
        handler = new Handler(looper);
    }

    public static final class Builder {
        private final Context context;

        public Builder(Context context) { this.context = context; }

        public ExoPlayer build() {
            Looper looper = Looper.myLooper();
            return new ExoPlayer(context, looper != null ? looper : Looper.getMainLooper());
        }
    }

    public void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) {
        // Media3's usage and content type values are the platform's.
        focusRequest = !handleAudioFocus ? null : new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(new android.media.AudioAttributes.Builder().setUsage(audioAttributes.usage).setContentType(audioAttributes.contentType).build())
                .build();
    }

    /**
     * Any nonzero mode takes only a partial wake lock here, while Media3's network wake mode also
     * holds a Wi-Fi lock.
     */
    public void setWakeMode(int wakeMode) {
        PowerManager power = context.getSystemService(PowerManager.class);
        wakeLock = wakeMode == 0 ? null : power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ExoPlayer:WakeLock");
    }

    @Override public boolean getPlayWhenReady() { return playWhenReady; }
    @Override public boolean isPlaying() { return playWhenReady && state == STATE_READY; }
    @Override public int getPlaybackState() { return state; }
    @Override public int getMediaItemCount() { return items.size(); }
    @Override public MediaItem getMediaItemAt(int index) { return items.get(index); }
    @Override public void setMediaItem(MediaItem mediaItem) { setMediaItems(Collections.singletonList(mediaItem)); }
    @Override public void replaceMediaItem(int index, MediaItem mediaItem) { items.set(index, mediaItem); }
    @Override public void addListener(Listener listener) { listeners.add(listener); }
    @Override public void removeListener(Listener listener) { listeners.remove(listener); }

    /**
     * Only swaps the list: the state stays as it was and nothing is reloaded, unlike Media3, which
     * loads the new items into a prepared player.
     */
    @Override public void setMediaItems(List<MediaItem> mediaItems) {
        items.clear();
        items.addAll(mediaItems);
    }

    /**
     * Only opens the first item's URI and reads one buffer to reach READY: no item is decoded or
     * sounded, later items are never loaded, and READY lasts until stop(), where Media3 plays
     * through the list to ENDED.
     */
    @Override public void prepare() {
        if (state != STATE_IDLE) return;
        int prepared = ++generation;
        if (items.isEmpty() || items.get(0).localConfiguration == null) {
            setState(STATE_ENDED);
            return;
        }
        String uri = items.get(0).localConfiguration.uri.toString();
        setState(STATE_BUFFERING);
        new Thread(() -> {
            PlaybackException error = open(uri);
            handler.post(() -> {
                if (prepared != generation) return;
                if (error == null) {
                    setState(STATE_READY);
                    return;
                }
                setState(STATE_IDLE);
                for (Listener listener : listeners) listener.onPlayerError(error);
            });
        }, "ExoPlayer:Loader").start();
    }

    /** Opens the stream: a 2xx answer and its first bytes, or the error that stopped it. */
    @Nullable private static PlaybackException open(String uri) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(5_000);
            connection.setReadTimeout(5_000);
            int code = connection.getResponseCode();
            if (code / 100 != 2) return new PlaybackException("HTTP " + code + " from " + uri, null);
            try (InputStream stream = connection.getInputStream()) {
                if (stream.read(new byte[4096]) < 0) return new PlaybackException("Empty stream " + uri, null);
            }
            return null;
        } catch (IOException | RuntimeException failure) {
            return new PlaybackException("Source error " + uri, failure);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    @Override public void play() { setPlayWhenReady(true); }
    @Override public void pause() { setPlayWhenReady(false); }

    @Override public void stop() {
        generation++;
        setState(STATE_IDLE);
    }

    @Override public void release() {
        stop();
        setPlayWhenReady(false);
        listeners.clear();
    }

    private void setPlayWhenReady(boolean value) {
        if (playWhenReady == value) return;
        AudioManager audio = context.getSystemService(AudioManager.class);
        if (focusRequest != null && value) audio.requestAudioFocus(focusRequest);
        else if (focusRequest != null) audio.abandonAudioFocusRequest(focusRequest);
        change(() -> playWhenReady = value);
    }

    private void setState(int value) {
        if (state == value) return;
        change(() -> state = value);
        for (Listener listener : listeners) listener.onPlaybackStateChanged(value);
    }

    /** Applies a change and tells the listeners, and the wake lock, when isPlaying flips. */
    private void change(Runnable update) {
        boolean wasPlaying = isPlaying();
        update.run();
        boolean playing = isPlaying();
        if (playing == wasPlaying) return;
        if (wakeLock != null && playing) wakeLock.acquire();
        else if (wakeLock != null) wakeLock.release();
        for (Listener listener : listeners) listener.onIsPlayingChanged(playing);
    }
}
