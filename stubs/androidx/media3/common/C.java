// Stand-in for AndroidX Media3, which can't be had here: only the members that the app calls.
package androidx.media3.common;

/** The values are the platform's, as in Media3. */
public final class C {
    public static final int USAGE_MEDIA = 1;
    public static final int AUDIO_CONTENT_TYPE_MUSIC = 2;
    public static final int WAKE_MODE_NETWORK = 2;

    private C() {}
}
