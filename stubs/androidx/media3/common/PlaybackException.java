// Stand-in for AndroidX Media3, which can't be had here: only the members that the app calls.
package androidx.media3.common;

import androidx.annotation.Nullable;

public class PlaybackException extends Exception {
    public PlaybackException(@Nullable String message, @Nullable Throwable cause) {
        super(message, cause);
    }
}
