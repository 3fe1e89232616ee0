// Stand-in for AndroidX Media3, which can't be had here: only the members that the app calls.
package androidx.media3.common;

import android.net.Uri;

import androidx.annotation.Nullable;

/**
 * Two instances built with the same values are unequal in this stub, which keeps Object's identity
 * equals and hashCode, unlike Media3, whose MediaMetadata compares its fields.
 */
public final class MediaMetadata {
    public static final MediaMetadata EMPTY = new Builder().build();

    @Nullable public final CharSequence title;
    @Nullable public final CharSequence artist;
    @Nullable public final CharSequence albumTitle;
    @Nullable public final Uri artworkUri;
    @Nullable public final Boolean isPlayable;
    @Nullable public final Boolean isBrowsable;

    private MediaMetadata(Builder builder) {
        title = builder.title;
        artist = builder.artist;
        albumTitle = builder.albumTitle;
        artworkUri = builder.artworkUri;
        isPlayable = builder.isPlayable;
        isBrowsable = builder.isBrowsable;
    }

    public static final class Builder {
        private CharSequence title;
        private CharSequence artist;
        private CharSequence albumTitle;
        private Uri artworkUri;
        private Boolean isPlayable;
        private Boolean isBrowsable;

        public Builder setTitle(@Nullable CharSequence title) { this.title = title; return this; }
        public Builder setArtist(@Nullable CharSequence artist) { this.artist = artist; return this; }
        public Builder setAlbumTitle(@Nullable CharSequence albumTitle) { this.albumTitle = albumTitle; return this; }
        public Builder setArtworkUri(@Nullable Uri artworkUri) { this.artworkUri = artworkUri; return this; }
        public Builder setIsPlayable(@Nullable Boolean isPlayable) { this.isPlayable = isPlayable; return this; }
        public Builder setIsBrowsable(@Nullable Boolean isBrowsable) { this.isBrowsable = isBrowsable; return this; }
        public MediaMetadata build() { return new MediaMetadata(this); }
    }
}
