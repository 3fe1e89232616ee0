// Stand-in for AndroidX Media3, which can't be had here: only the members that the app calls.
package androidx.media3.common;

import android.net.Uri;

import androidx.annotation.Nullable;

public final class MediaItem {
    public final String mediaId;
    public final MediaMetadata mediaMetadata;
    /** Where the player fetches the item from; null for an item without a URI, such as a folder. */
    @Nullable public final LocalConfiguration localConfiguration;

    private MediaItem(String mediaId, @Nullable Uri uri, MediaMetadata mediaMetadata) {
        this.mediaId = mediaId;
        this.mediaMetadata = mediaMetadata;
        localConfiguration = uri == null ? null : new LocalConfiguration(uri);
    }

    public static final class LocalConfiguration {
        public final Uri uri;

        private LocalConfiguration(Uri uri) { this.uri = uri; }
    }

    public static final class Builder {
        private String mediaId = "";
        private Uri uri;
        private MediaMetadata mediaMetadata = MediaMetadata.EMPTY;

        public Builder setMediaId(String mediaId) { this.mediaId = mediaId; return this; }
        public Builder setUri(@Nullable String uri) { this.uri = uri == null ? null : Uri.parse(uri); return this; }
        public Builder setMediaMetadata(MediaMetadata mediaMetadata) { this.mediaMetadata = mediaMetadata; return this; }
        public MediaItem build() { return new MediaItem(mediaId, uri, mediaMetadata); }
    }
}
