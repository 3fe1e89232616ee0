/*
 * Checks TvActivity and DeviceMode on a television simulated through Robolectric's package manager
 * and UI mode. Every test first turns the touchscreen feature off, and television() sets the UI
 * mode type to television. The activity loads a TV page whose query carries the device language.
 * It keeps the screen on only while the page reports playing and the activity is resumed. It also
 * passes media keys into the page as keyboard events and keeps navigation on its TV pages.
 */
package fr.evvafen.radio;

import static android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static fr.evvafen.radio.MainActivityTest.request;
import static fr.evvafen.radio.MainActivityTest.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.UiModeManager;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/** The TV screen on a television that Robolectric plays. */
@RunWith(RobolectricTestRunner.class)
public class TvActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void noTouchscreen() {
        // A touchscreen makes isTelevision false, as the first test shows, so every test starts
        // without one.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false);
    }

    private void television() {
        shadowOf(app.getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
    }

    private static String tvPage(String language) {
        // The page URL the activity must build; only device_lang differs between cases.
        return "https://radio-host.example/tv/?brand=evvafen-mix-20261108&device_lang=" + language + "&sponsor_platform=tv_apk";
    }

    @Test public void deviceModeCountsTvSignalsUnlessTouchOrAnEmulatorSaysOtherwise() {
        assertFalse(DeviceMode.isTelevision(app));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        // Leanback alone is enough, but adding a touchscreen turns the answer back to false.
        assertTrue(DeviceMode.isTelevision(app));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
        assertFalse(DeviceMode.isTelevision(app));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, false);
        television();
        // The television UI mode alone is also enough, until the manufacturer value set next turns
        // it false.
        assertTrue(DeviceMode.isTelevision(app));
        ShadowBuild.setManufacturer("BlueStacks");
        assertFalse(DeviceMode.isTelevision(app));
    }

    @Test public void tvOpensTheFullScreenPageInTheDeviceLanguage() {
        television();
        Locale saved = Locale.getDefault();
        try {
            // The default locale is JVM-wide state, so the finally block restores it even if an
            // assertion fails.
            Locale.setDefault(Locale.FRANCE);
            TvActivity tv = Robolectric.buildActivity(TvActivity.class).setup().get();
            assertEquals(tvPage("fr"), shadowOf(webView(tv)).getLastLoadedUrl());
            // FLAG_FULLSCREEN must be set on the window.
            assertNotEquals(0, tv.getWindow().getAttributes().flags & FLAG_FULLSCREEN);
            Locale.setDefault(Locale.GERMANY);
            // A French locale gives device_lang=fr, but a German one gives tr.
            assertEquals(tvPage("tr"), shadowOf(webView(Robolectric.buildActivity(TvActivity.class).setup().get())).getLastLoadedUrl());
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test public void screenStaysOnOnlyWhilePlayingInTheForeground() throws Exception {
        television();
        ActivityController<TvActivity> screen = Robolectric.buildActivity(TvActivity.class).setup();
        WebView page = webView(screen.get());
        Object bridge = shadowOf(page).getJavascriptInterface("EvvaFenScreen");
        // The EvvaFenScreen bridge's setPlaying(boolean) is called by reflection, as the page
        // would call it.
        java.lang.reflect.Method setPlaying = bridge.getClass().getMethod("setPlaying", boolean.class);
        setPlaying.setAccessible(true);
        setPlaying.invoke(bridge, true);
        // Reporting playing while resumed sets FLAG_KEEP_SCREEN_ON.
        assertNotEquals(0, screen.get().getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON);
        screen.pause();
        setPlaying.invoke(bridge, true);
        // After pause, even a new setPlaying(true) leaves the flag clear, and pausing made the
        // page pause its tvAudio element.
        assertEquals(0, screen.get().getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON);
        assertEquals("var a=document.getElementById('tvAudio');if(a)a.pause();", shadowOf(page).getLastEvaluatedJavascript());
        screen.resume();
        assertEquals("window.EvvaFenAutoResume&&window.EvvaFenAutoResume()", shadowOf(page).getLastEvaluatedJavascript());
        // Resuming calls EvvaFenAutoResume on the page, if defined, and sets the flag again
        // because the last reported state was playing.
        assertNotEquals(0, screen.get().getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON);
    }

    @Test public void mediaKeysReachThePage() {
        television();
        TvActivity tv = Robolectric.buildActivity(TvActivity.class).setup().get();
        int[] codes = {KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE};
        String[] keys = {"MediaPlay", "MediaPause", "MediaPlayPause"};
        for (int i = 0; i < codes.length; i++) {
            // Each media key is consumed, since onKeyDown returns true, and is redispatched to the
            // document as a bubbling keydown with the matching key name.
            assertTrue(tv.onKeyDown(codes[i], new KeyEvent(KeyEvent.ACTION_DOWN, codes[i])));
            assertEquals("document.dispatchEvent(new KeyboardEvent('keydown',{key:'" + keys[i] + "',bubbles:true}))", shadowOf(webView(tv)).getLastEvaluatedJavascript());
        }
    }

    @Test public void navigationStaysOnTheTvPagesWhichResumeWhenLoaded() {
        television();
        WebView page = webView(Robolectric.buildActivity(TvActivity.class).setup().get());
        WebViewClient client = shadowOf(page).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(page, request(tvPage("tr"), true)));
        // The TV page loads in the WebView, while the app page on the same host is intercepted.
        assertTrue(client.shouldOverrideUrlLoading(page, request("https://radio-host.example/app/", true)));
        // Seeding the last script with "0" shows that finishing a non-TV page evaluates nothing.
        page.evaluateJavascript("0", null);
        client.onPageFinished(page, "https://radio-host.example/other/");
        assertEquals("0", shadowOf(page).getLastEvaluatedJavascript());
        client.onPageFinished(page, tvPage("tr"));
        assertEquals("window.EvvaFenAutoResume&&window.EvvaFenAutoResume()", shadowOf(page).getLastEvaluatedJavascript());
        client.onReceivedError(page, request(tvPage("tr"), true), null);
        // A main-frame error on the TV page shows the TV screen's own toast text.
        assertEquals("TürkVox Radio bağlantısı kurulamadı.", ShadowToast.getTextOfLatestToast());
    }
}
