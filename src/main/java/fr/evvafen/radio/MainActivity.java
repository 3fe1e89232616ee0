/*
 * In onCreate, the page load and the asynchronous controller connection start together, and either
 * may finish first. A play request that arrives before the controller is kept in pendingPlay and
 * replayed once the controller connects, while state events are held back until pageLoaded marks a
 * finished app page. All controller and flag access happens on the main thread, because bridge
 * calls are posted there and the future is observed on the main executor. Navigation stays on the
 * app's https path; other web links open outside the app and non-web schemes are blocked.
 */
package fr.evvafen.radio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Shows the web UI in a WebView and drives playback through a MediaController bound to
 * EvvaFenMediaService. The page calls in through the EvvaFenAndroid bridge and gets state back as
 * evvafen:native-state events.
 */
public final class MainActivity extends Activity {
    private static final String APP_URL = "https://station.example/app/?native_android=1";
    private WebView browser;
    private ListenableFuture<MediaController> controllerFuture;
    private MediaController controller;
    /**
     * Cleared by pause() and by a finishing destroy, so a stale request is not replayed later.
     */
    private boolean pendingPlay = false;
    /**
     * This is true only after a main-page finish under the app path; until then, and after
     * navigating elsewhere or destroying, sendPlaybackState dispatches nothing.
     */
    private boolean pageLoaded = false;

    /**
     * Both callbacks resend the state, so the page also reflects changes it did not request
     * itself.
     */
    private final Player.Listener playerListener = new Player.Listener() {
        @Override public void onIsPlayingChanged(boolean isPlaying) {
            sendPlaybackState();
        }

        @Override public void onPlaybackStateChanged(int state) {
            sendPlaybackState();
        }
    };

    @SuppressLint("SetJavaScriptEnabled")
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.rgb(28, 8, 12));
        getWindow().setNavigationBarColor(Color.rgb(28, 8, 12));
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        browser = new WebView(this);
        browser.setBackgroundColor(Color.rgb(34, 12, 17));
        browser.setVerticalScrollBarEnabled(false);
        browser.setHorizontalScrollBarEnabled(false);

        WebSettings settings = browser.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        // The page must call this exact bridge name; onDestroy removes it before the WebView is
        // torn down.
        browser.addJavascriptInterface(new NativeRadioBridge(), "EvvaFenAndroid");

        browser.setWebChromeClient(new WebChromeClient());
        browser.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Only main-frame navigations are filtered; subframe loads go ahead inside the
                // WebView.
                return request.isForMainFrame() && externalNavigation(request.getUrl());
            }

            @SuppressWarnings("deprecation")
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // This older overload has no frame information, so it filters every URL.
                return externalNavigation(Uri.parse(url));
            }

            @Override public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Any other URL, such as about:blank, sets the flag back to false.
                pageLoaded = url != null && url.startsWith("https://station.example/app/");
                sendPlaybackState();
            }

            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Errors on subresources are ignored; only a failed main page shows the message.
                if (request.isForMainFrame()) Toast.makeText(MainActivity.this, "TürkVox bağlantısı kurulamadı. Yeniden deneyin.", Toast.LENGTH_LONG).show();
            }
        });

        setContentView(browser);
        browser.loadUrl(APP_URL);

        SessionToken token = new SessionToken(this, new ComponentName(this, EvvaFenMediaService.class));
        controllerFuture = new MediaController.Builder(this, token).buildAsync();
        // Running on the main executor keeps the controller assignment and the pendingPlay check
        // on the same thread as the bridge's posted work.
        controllerFuture.addListener(() -> {
            try {
                controller = controllerFuture.get();
                controller.addListener(playerListener);
                if (pendingPlay) playNative();
                sendPlaybackState();
            } catch (ExecutionException | InterruptedException error) {
                if (error instanceof InterruptedException) Thread.currentThread().interrupt();
                Toast.makeText(this, "TürkVox medya bağlantısı kurulamadı.", Toast.LENGTH_LONG).show();
            } catch (CancellationException ignored) {
                // onDestroy cancelled the connection before it finished.
            }
        }, getMainExecutor());
    }

    /**
     * Returns false, letting the WebView load the URL, only for https on the station host with a
     * path under /app/. Other http or https links go to an outside browser, while null or any
     * other scheme is consumed with nothing opened. An http link to /app/ therefore leaves the app
     * as well.
     */
    private boolean externalNavigation(Uri uri) {
        if (uri == null) return true;
        String scheme = uri.getScheme();
        String host = uri.getHost();
        String path = uri.getPath();
        if ("https".equalsIgnoreCase(scheme) && "station.example".equalsIgnoreCase(host) && path != null && path.startsWith("/app/")) return false;
        if ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)) {
            // CATEGORY_BROWSABLE limits the match to activities that accept browsable links; when
            // none is found, a short toast is shown instead.
            try { startActivity(new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE)); }
            catch (Exception ignored) { Toast.makeText(this, "Bağlantı açılamadı.", Toast.LENGTH_SHORT).show(); }
            return true;
        }
        return true;
    }

    private void playNative() {
        if (controller == null) return;
        // The live item is set only when the queue is empty, and prepare() runs only from IDLE
        // (for example after stop or an error), so repeated calls just resume playback.
        if (controller.getMediaItemCount() == 0) controller.setMediaItem(EvvaFenMediaService.LIVE);
        if (controller.getPlaybackState() == Player.STATE_IDLE) controller.prepare();
        controller.play();
        sendPlaybackState();
    }

    private void sendPlaybackState() {
        if (browser == null || !pageLoaded || isFinishing()) return;
        // Playback reads as false until a controller exists.
        boolean playing = controller != null && controller.isPlaying();
        // Only a boolean literal is inserted into the script, so no text from the page or player
        // reaches it.
        String script = "window.dispatchEvent(new CustomEvent('evvafen:native-state',{detail:{playing:" + (playing ? "true" : "false") + "}}))";
        browser.evaluateJavascript(script, null);
    }

    private final class NativeRadioBridge {
        @JavascriptInterface public void play() {
            // JavascriptInterface methods run on a WebView background thread, so the work is
            // posted to the UI thread, where the controller and flags are used.
            runOnUiThread(() -> {
                pendingPlay = true;
                // Without a controller yet, the flag alone makes the connection listener start
                // playback.
                if (controller != null) playNative();
            });
        }

        @JavascriptInterface public void pause() {
            runOnUiThread(() -> {
                pendingPlay = false;
                if (controller != null) controller.pause();
                sendPlaybackState();
            });
        }

        @JavascriptInterface public String version() {
            return "1.3.1";
        }
    }

    @Override public void onBackPressed() {
        if (browser != null && browser.canGoBack()) {
            browser.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override protected void onResume() {
        super.onResume();
        if (browser != null) {
            browser.onResume();
            sendPlaybackState();
        }
    }

    @Override protected void onPause() {
        if (browser != null) browser.onPause();
        super.onPause();
    }

    @Override protected void onDestroy() {
        // Playback is paused and stopped only when the activity is finishing; a destroy without
        // finishing, such as a configuration change, just releases the controller.
        if (isFinishing()) {
            pendingPlay = false;
            if (controller != null) {
                controller.pause();
                controller.stop();
            }
        }
        pageLoaded = false;
        if (controller != null) controller.removeListener(playerListener);
        // releaseFuture cancels a connection that is still pending, which the listener treats as a
        // CancellationException, or releases one that is already connected.
        if (controllerFuture != null) MediaController.releaseFuture(controllerFuture);
        controller = null;
        if (browser != null) {
            browser.removeJavascriptInterface("EvvaFenAndroid");
            // The bridge is removed and the page blanked before loading stops and the WebView is
            // destroyed, so no page script can reach the activity during teardown.
            browser.loadUrl("about:blank");
            browser.stopLoading();
            browser.destroy();
            browser = null;
        }
        super.onDestroy();
    }
}
