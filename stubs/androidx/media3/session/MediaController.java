// Stand-in for AndroidX Media3, which can't be had here: only the members that the app calls.
package androidx.media3.session;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

/** Plays through the session's player of the service it is bound to. */
public class MediaController implements Player {
    private final Context context;
    /**
     * This ControllerInfo only points back to its controller, while Media3's carries the caller's
     * package name, UID and controller version.
     */
    final MediaSession.ControllerInfo controllerInfo = new MediaSession.ControllerInfo(this);
    @Nullable MediaSession session;
    private boolean bound;
    private final ServiceConnection connection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) { connected(binder); }
        @Override public void onServiceDisconnected(ComponentName name) { session = null; }
    };
    private final SettableFuture<MediaController> future = SettableFuture.create();

    MediaController(Context context) {
        this.context = context;
    }

    public static final class Builder {
        private final Context context;
        private final SessionToken token;

        public Builder(Context context, SessionToken token) {
            this.context = context;
            this.token = token;
        }

        public ListenableFuture<MediaController> buildAsync() { return new MediaController(context).connect(token); }
    }

    /** Binds the token's service; the future completes with this controller once it has a session. */
    @SuppressWarnings("unchecked")
    <T extends MediaController> ListenableFuture<T> connect(SessionToken token) {
        // The service is reached only as an object in the same process through its binder, so a
        // service in another process gives no session here, unlike Media3, which connects across
        // processes.
        Intent intent = new Intent(MediaLibraryService.SERVICE_INTERFACE).setComponent(token.componentName);
        bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        if (!bound) future.setException(new IllegalStateException("Cannot bind " + token.componentName));
        return (ListenableFuture<T>) future;
    }

    private void connected(@Nullable IBinder binder) {
        if (binder instanceof MediaLibraryService.LocalBinder) session = ((MediaLibraryService.LocalBinder) binder).service().onGetSession(controllerInfo);
        if (session == null) {
            release();
            future.setException(new IllegalStateException("The service gave no session"));
        } else if (!future.set(this)) {
            release();
        }
    }

    /** Releases a connected controller, or cancels one that is still connecting. */
    public static void releaseFuture(java.util.concurrent.Future<? extends MediaController> controllerFuture) {
        if (controllerFuture.cancel(true)) return;
        try {
            controllerFuture.get().release();
        } catch (ExecutionException | InterruptedException | java.util.concurrent.CancellationException ignored) {
            // Nothing was connected.
        }
    }

    private Player player() {
        if (session == null) throw new IllegalStateException("The controller is not connected");
        return session.getPlayer();
    }

    @Override public boolean getPlayWhenReady() { return session != null && player().getPlayWhenReady(); }
    @Override public boolean isPlaying() { return session != null && player().isPlaying(); }
    @Override public int getPlaybackState() { return session == null ? STATE_IDLE : player().getPlaybackState(); }
    @Override public int getMediaItemCount() { return session == null ? 0 : player().getMediaItemCount(); }
    /**
     * From here to addListener the calls throw while no session is connected, whereas Media3
     * ignores a command sent to a controller that is not connected.
     */
    @Override public MediaItem getMediaItemAt(int index) { return player().getMediaItemAt(index); }
    @Override public void setMediaItem(MediaItem mediaItem) { setMediaItems(Collections.singletonList(mediaItem)); }
    @Override public void replaceMediaItem(int index, MediaItem mediaItem) { player().replaceMediaItem(index, mediaItem); }
    @Override public void prepare() { player().prepare(); }
    @Override public void play() { player().play(); }
    @Override public void pause() { player().pause(); }
    @Override public void stop() { player().stop(); }
    @Override public void addListener(Listener listener) { player().addListener(listener); }
    @Override public void removeListener(Listener listener) { if (session != null) player().removeListener(listener); }

    /** The items pass through the session callback's onAddMediaItems, and what it gives is set. */
    @Override public void setMediaItems(List<MediaItem> mediaItems) {
        MediaSession current = session;
        if (current == null) throw new IllegalStateException("The controller is not connected");
        ListenableFuture<List<MediaItem>> resolved = current.callback.onAddMediaItems(current, controllerInfo, mediaItems);
        resolved.addListener(() -> {
            try {
                if (session == current) current.getPlayer().setMediaItems(Futures.getDone(resolved));
            } catch (ExecutionException ignored) {
                // The session refused the items; the list stays as it was.
            }
        }, MoreExecutors.directExecutor());
    }

    /** Unbinds from the service. */
    @Override public void release() {
        session = null;
        if (bound) context.unbindService(connection);
        bound = false;
    }
}
