// Stand-in for AndroidX Media3, which can't be had here: only the members that the app calls.
package androidx.media3.session;

import androidx.annotation.Nullable;
import androidx.media3.common.MediaItem;
import androidx.media3.session.MediaLibraryService.LibraryParams;

import com.google.common.collect.ImmutableList;

import java.util.List;

public final class LibraryResult<V> {
    public static final int RESULT_SUCCESS = 0;

    public final int resultCode;
    @Nullable public final V value;
    @Nullable public final LibraryParams params;

    private LibraryResult(int resultCode, @Nullable V value, @Nullable LibraryParams params) {
        this.resultCode = resultCode;
        this.value = value;
        this.params = params;
    }

    /**
     * Here and in ofItemList any item passes, while Media3 rejects an item with an empty media ID
     * or with isBrowsable or isPlayable unset.
     */
    public static LibraryResult<MediaItem> ofItem(MediaItem item, @Nullable LibraryParams params) {
        return new LibraryResult<>(RESULT_SUCCESS, item, params);
    }

    public static LibraryResult<ImmutableList<MediaItem>> ofItemList(List<MediaItem> items, @Nullable LibraryParams params) {
        return new LibraryResult<>(RESULT_SUCCESS, ImmutableList.copyOf(items), params);
    }

    public static LibraryResult<Void> ofVoid(@Nullable LibraryParams params) {
        return new LibraryResult<>(RESULT_SUCCESS, null, params);
    }

    public static <V> LibraryResult<V> ofError(int errorCode) {
        return new LibraryResult<>(errorCode, null, null);
    }
}
