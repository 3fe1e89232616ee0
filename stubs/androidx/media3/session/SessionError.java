// Stand-in for AndroidX Media3, which can't be had here: only the members that the app calls.
package androidx.media3.session;

public final class SessionError {
    public static final int ERROR_BAD_VALUE = -3;

    private SessionError() {}
}
