// Stand-in for AndroidX Media3, which can't be had here: only the members that the app calls.
// Beside the app's own calls, it plays Android Auto's browser client for the host.
package androidx.media3.session;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.media3.common.MediaItem;
import androidx.media3.session.MediaLibraryService.LibraryParams;
import androidx.media3.session.MediaLibraryService.MediaLibrarySession;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;

/** A controller that browses the library; each call is answered by the session's callback. */
public final class MediaBrowser extends MediaController {
    private final Listener listener;

    private MediaBrowser(Context context, Listener listener) {
        super(context);
        this.listener = listener;
    }

    public interface Listener {
        default void onSearchResultChanged(MediaBrowser browser, String query, int itemCount, @Nullable LibraryParams params) {}
    }

    public static final class Builder {
        private final Context context;
        private final SessionToken token;
        private Listener listener = new Listener() {};

        public Builder(Context context, SessionToken token) {
            this.context = context;
            this.token = token;
        }

        public Builder setListener(Listener listener) { this.listener = listener; return this; }

        public ListenableFuture<MediaBrowser> buildAsync() { return new MediaBrowser(context, listener).connect(token); }
    }

    void onSearchResultChanged(String query, int itemCount, @Nullable LibraryParams params) {
        listener.onSearchResultChanged(this, query, itemCount, params);
    }

    /**
     * Each call runs the session's callback directly on the caller's thread, with no hand-over to
     * the session's thread as in Media3.
     */
    private MediaLibrarySession library() {
        if (!(session instanceof MediaLibrarySession)) throw new IllegalStateException("Not connected to a library");
        return (MediaLibrarySession) session;
    }

    public ListenableFuture<LibraryResult<MediaItem>> getLibraryRoot(@Nullable LibraryParams params) {
        return library().libraryCallback().onGetLibraryRoot(library(), controllerInfo, params);
    }

    /**
     * Page, page size and parent ID pass unchecked here, while Media3 rejects an empty parent ID,
     * a negative page or a page size below one.
     */
    public ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> getChildren(String parentId, int page, int pageSize, @Nullable LibraryParams params) {
        return library().libraryCallback().onGetChildren(library(), controllerInfo, parentId, page, pageSize, params);
    }

    public ListenableFuture<LibraryResult<MediaItem>> getItem(String mediaId) {
        return library().libraryCallback().onGetItem(library(), controllerInfo, mediaId);
    }

    public ListenableFuture<LibraryResult<Void>> search(String query, @Nullable LibraryParams params) {
        return library().libraryCallback().onSearch(library(), controllerInfo, query, params);
    }

    public ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> getSearchResult(String query, int page, int pageSize, @Nullable LibraryParams params) {
        return library().libraryCallback().onGetSearchResult(library(), controllerInfo, query, page, pageSize, params);
    }
}
