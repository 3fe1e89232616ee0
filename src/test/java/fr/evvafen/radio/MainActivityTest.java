/*
 * Runs MainActivity against a real EvvaFenMediaService, registered by LocalStation so that the
 * activity's bindService reaches it. Tests read the service's player directly to see what the
 * screen's actions did. They call the page's EvvaFenAndroid JavaScript bridge by reflection and
 * feed the WebViewClient hand-built requests. They then read back the last script the page
 * evaluated, the last started intent and the last toast. The tests cover play and pause with the
 * state event sent to the page, link routing, back navigation, load errors, and which kinds of
 * closing stop playback.
 */
package fr.evvafen.radio;

import static fr.evvafen.radio.LocalStation.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.media3.common.Player;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The phone screen, with EvvaFenMediaService bound as Android binds it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String APP_URL = "https://station.example/app/?native_android=1";
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalStation station;
    private EvvaFenMediaService service;
    private Player player;

    @Before public void bindService() throws Exception {
        station = new LocalStation();
        service = station.startService();
        // This is the session whose player the activity's controller drives, so tests assert on it
        // directly.
        player = service.onGetSession(null).getPlayer();
    }

    @After public void close() {
        service.onDestroy();
        station.close();
    }

    static WebView webView(Activity activity) {
        // Takes the WebView to be the first child of android.R.id.content.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Finds the bridge object registered as EvvaFenAndroid and invokes a public no-argument method
     * on it by name. setAccessible lets the call through even when the bridge's class is not
     * public.
     */
    private static Object call(WebView page, String method) throws Exception {
        Object bridge = shadowOf(page).getJavascriptInterface("EvvaFenAndroid");
        java.lang.reflect.Method callable = bridge.getClass().getMethod(method);
        callable.setAccessible(true);
        return callable.invoke(bridge);
    }

    /**
     * Only the URL and the main-frame flag vary; the request always reports a GET with a user
     * gesture, no redirect and no headers.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test public void bridgePlaysPausesAndTellsTheFinishedPage() throws Exception {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).create();
        WebView page = webView(screen.get());
        assertEquals("1.3.1", call(page, "version"));
        // This play() comes before the controller connects and is replayed once it does.
        call(page, "play");
        assertFalse(player.getPlayWhenReady());
        // Finishing the app page sends the current state, still not playing, as an
        // evvafen:native-state event.
        shadowOf(page).getWebViewClient().onPageFinished(page, APP_URL);
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("'evvafen:native-state',{detail:{playing:false}}"));
        // Starting and resuming lets the controller connect. The play() held back earlier then
        // runs, and a new event reports playing:true.
        screen.start().resume();
        waitFor(player::isPlaying);
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("playing:true"));
        call(page, "pause");
        assertFalse(player.getPlayWhenReady());
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("playing:false"));
        // A page outside the app gets no event.
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://station.example/other/");
        call(page, "play");
        waitFor(player::isPlaying);
        // The last script is still the pause event, because a page outside the app received no new
        // event when playback started.
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("playing:false"));
    }

    @Test public void linksStayInTheAppOpenInABrowserOrAreBlocked() {
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView page = webView(screen);
        WebViewClient client = shadowOf(page).getWebViewClient();
        // Same-site app links and subframe loads stay in the WebView (false). An intent: URL is
        // refused, and a foreign site goes to an ACTION_VIEW intent (true).
        assertFalse(client.shouldOverrideUrlLoading(page, request("https://station.example/app/requests", true)));
        assertFalse(client.shouldOverrideUrlLoading(page, request("https://ads.example/frame", false)));
        assertTrue(client.shouldOverrideUrlLoading(page, request("intent://station.example/app/#Intent;end", true)));
        assertTrue(client.shouldOverrideUrlLoading(page, request("https://news.example/", true)));
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://news.example/", browser.getDataString());
        // Only one activity was started, so the intent: URL launched nothing.
        assertNull(shadowOf(screen).getNextStartedActivity());
        // With no browser installed a toast says so.
        shadowOf(app).checkActivities(true);
        // With checkActivities(true), startActivity fails when nothing resolves the intent, so
        // this link ends in the failure toast. This call uses the String overload.
        assertTrue(client.shouldOverrideUrlLoading(page, "http://station.example/app/"));
        assertEquals("Bağlantı açılamadı.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void backGoesBackInTheHistoryThenCloses() {
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(webView(screen)).pushEntryToHistory(APP_URL);
        shadowOf(webView(screen)).pushEntryToHistory("https://station.example/app/requests");
        // With two history entries, the first press goes back once and keeps the screen; the
        // second press finishes it.
        screen.onBackPressed();
        assertEquals(1, shadowOf(webView(screen)).getGoBackInvocations());
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test public void failedLoadsShowAToast() {
        WebView page = webView(Robolectric.buildActivity(MainActivity.class).setup().get());
        // A failed subresource load shows no toast; only a main-frame failure does.
        shadowOf(page).getWebViewClient().onReceivedError(page, request("https://station.example/app/logo.png", false), null);
        assertNull(ShadowToast.getLatestToast());
        shadowOf(page).getWebViewClient().onReceivedError(page, request(APP_URL, true), null);
        assertEquals("TürkVox bağlantısı kurulamadı. Yeniden deneyin.", ShadowToast.getTextOfLatestToast());
        // Registering a null binder for the service makes the new activity's media connection
        // fail, and idling delivers that failure as a toast.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, EvvaFenMediaService.class), null);
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("TürkVox medya bağlantısı kurulamadı.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void onlyClosingForGoodStopsPlayback() throws Exception {
        // A screen closed before its controller connects cancels the connection quietly.
        Robolectric.buildActivity(MainActivity.class).create().destroy();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ActivityController<MainActivity> rotated = Robolectric.buildActivity(MainActivity.class).setup();
        call(webView(rotated.get()), "play");
        waitFor(player::isPlaying);
        // A destroy without finish(), as when the screen rotates, leaves playback running.
        rotated.pause().stop().destroy();
        assertTrue(player.isPlaying());
        ActivityController<MainActivity> closed = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Calling finish() before destroy marks the screen as closed for good, which stops the
        // player and returns it to idle.
        closed.get().finish();
        closed.pause().stop().destroy();
        assertFalse(player.getPlayWhenReady());
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        // The next screen prepares the stopped player again.
        call(webView(Robolectric.buildActivity(MainActivity.class).setup().get()), "play");
        waitFor(player::isPlaying);
    }
}
