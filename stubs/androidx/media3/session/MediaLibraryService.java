// Stand-in for AndroidX Media3, which can't be had here: only the members that the app calls.
package androidx.media3.session;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;

public abstract class MediaLibraryService extends Service {
    public static final String SERVICE_INTERFACE = "androidx.media3.session.MediaLibraryService";

    @Nullable public abstract MediaLibrarySession onGetSession(MediaSession.ControllerInfo controllerInfo);

    /** Hands a bound controller this service, so that it asks onGetSession for its session. */
    @Nullable @Override public IBinder onBind(@Nullable Intent intent) {
        // Binds only for this action and returns null for any other, where Media3 also answers the
        // session service's action and the legacy browser service's action.
        return intent != null && SERVICE_INTERFACE.equals(intent.getAction()) ? new LocalBinder() : null;
    }

    final class LocalBinder extends Binder {
        MediaLibraryService service() { return MediaLibraryService.this; }
    }

    public static final class LibraryParams {}

    public static final class MediaLibrarySession extends MediaSession {
        private MediaLibrarySession(Player player, Callback callback) {
            super(player, callback);
        }

        Callback libraryCallback() { return (Callback) callback; }

        /** Tells the browser behind controller that a search for query found itemCount items. */
        public void notifySearchResultChanged(MediaSession.ControllerInfo browser, String query, int itemCount, @Nullable LibraryParams params) {
            if (browser.controller instanceof MediaBrowser) ((MediaBrowser) browser.controller).onSearchResultChanged(query, itemCount, params);
        }

        public static final class Builder {
            private final Player player;
            private final Callback callback;

            /**
             * The service argument is ignored here, while Media3 takes it as the session's
             * context.
             */
            public Builder(MediaLibraryService service, Player player, Callback callback) {
                this.player = player;
                this.callback = callback;
            }

            /**
             * Nothing is checked here, while Media3 throws when a session with the same ID already
             * exists in the process.
             */
            public MediaLibrarySession build() { return new MediaLibrarySession(player, callback); }
        }

        public interface Callback extends MediaSession.Callback {
            ListenableFuture<LibraryResult<MediaItem>> onGetLibraryRoot(MediaLibrarySession session, MediaSession.ControllerInfo browser, @Nullable LibraryParams params);
            ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> onGetChildren(MediaLibrarySession session, MediaSession.ControllerInfo browser, String parentId, int page, int pageSize, @Nullable LibraryParams params);
            ListenableFuture<LibraryResult<MediaItem>> onGetItem(MediaLibrarySession session, MediaSession.ControllerInfo browser, String mediaId);
            ListenableFuture<LibraryResult<Void>> onSearch(MediaLibrarySession session, MediaSession.ControllerInfo browser, String query, @Nullable LibraryParams params);
            ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> onGetSearchResult(MediaLibrarySession session, MediaSession.ControllerInfo browser, String query, int page, int pageSize, @Nullable LibraryParams params);
        }
    }
}
