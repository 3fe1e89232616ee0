/*
 * Follows the app from the launcher intent to the loaded station page on a device that is not a
 * television. The launcher intent must name TvActivity, and that activity must start MainActivity.
 * MainActivity's WebView must then load the app URL with JavaScript and DOM storage on, and the
 * other listed settings off.
 */
package fr.evvafen.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as Android's launcher does, on a phone. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test public void launcherOpensTvActivityWhichSendsPhonesToTheStationPage() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(TvActivity.class.getName(), launch.getComponent().getClassName());

        // The class is loaded from the launch intent's own component name, so the test starts
        // whatever the launcher entry points at. setup() then drives create, start and resume.
        Activity tv = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        Intent next = shadowOf(tv).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // MainActivity is built from the exact intent TvActivity started, so any extras TvActivity
        // put on that intent reach it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        WebView page = MainActivityTest.webView(main);
        assertEquals("https://station.example/app/?native_android=1", shadowOf(page).getLastLoadedUrl());
        WebSettings settings = page.getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
        // A single assertion over an OR fails if zoom, file access or content access is on.
        assertFalse(settings.getAllowFileAccess() || settings.getAllowContentAccess() || settings.supportZoom());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
    }
}
