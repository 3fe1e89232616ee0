// Stand-in for AndroidX Media3, which can't be had here: only the members that the app calls.
package androidx.media3.common;

import java.util.List;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    interface Listener {
        default void onIsPlayingChanged(boolean isPlaying) {}
        default void onPlaybackStateChanged(int playbackState) {}
        default void onPlayerError(PlaybackException error) {}
    }

    boolean getPlayWhenReady();
    boolean isPlaying();
    int getPlaybackState();
    int getMediaItemCount();
    MediaItem getMediaItemAt(int index);
    void setMediaItem(MediaItem mediaItem);
    void setMediaItems(List<MediaItem> mediaItems);
    void replaceMediaItem(int index, MediaItem mediaItem);
    void prepare();
    void play();
    void pause();
    void stop();
    void release();
    void addListener(Listener listener);
    void removeListener(Listener listener);
}
