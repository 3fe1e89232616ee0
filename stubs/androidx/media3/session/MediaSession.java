// Stand-in for AndroidX Media3, which can't be had here: only the members that the app calls.
package androidx.media3.session;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;

public class MediaSession {
    private final Player player;
    final Callback callback;

    MediaSession(Player player, Callback callback) {
        this.player = player;
        this.callback = callback;
    }

    /** One connected controller, as the session's callback sees it. */
    public static final class ControllerInfo {
        final MediaController controller;

        ControllerInfo(MediaController controller) { this.controller = controller; }
    }

    public interface Callback {
        ListenableFuture<List<MediaItem>> onAddMediaItems(MediaSession mediaSession, ControllerInfo controller, List<MediaItem> mediaItems);
    }

    public Player getPlayer() { return player; }

    /** The service owns the player and releases it itself. */
    public void release() {}
}
