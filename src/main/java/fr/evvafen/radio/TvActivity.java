/*
 * Shows a full-screen web player on television devices and sends any other device to MainActivity.
 * The page reports playback through the EvvaFenScreen bridge, and applyKeepScreenOn keeps the
 * display awake only while the activity is in the foreground and that state is playing. Remote
 * media keys are forwarded to the page as synthetic keydown events. The lifecycle methods pause
 * the page's audio on pause and call its optional EvvaFenAutoResume function on load and resume.
 */
package fr.evvafen.radio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.Locale;

public final class TvActivity extends Activity {
    private static final String RADIO_URL = "https://radio-host.example/tv/";
    /**
     * Null on non-television devices and after onDestroy, so every use checks it.
     */
    private WebView player;
    private boolean isForeground = false;
    /**
     * Last state the page reported; cleared on pause so the screen can sleep until the page
     * reports again.
     */
    private boolean livePlayback = false;

    private final class ScreenBridge {
        @JavascriptInterface public void setPlaying(boolean value) {
            // Bridge calls arrive on a WebView background thread, while window flags must change
            // on the UI thread.
            runOnUiThread(() -> {
                livePlayback = value;
                applyKeepScreenOn();
            });
        }
    }

    private void applyKeepScreenOn() {
        // Window flag and view property are set or cleared together.
        boolean keep = isForeground && livePlayback;
        if (keep) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (player != null) player.setKeepScreenOn(keep);
    }

    private String deviceLanguage() {
        // Only a French default locale gives "fr"; any other, such as English, gives "tr".
        return "fr".equalsIgnoreCase(Locale.getDefault().getLanguage()) ? "fr" : "tr";
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns before any WebView exists when the device is not a television.
        if (!DeviceMode.isTelevision(this)) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        player = new WebView(this);
        player.setBackgroundColor(Color.rgb(8, 10, 28));
        player.setFocusable(true);
        player.setFocusableInTouchMode(true);
        player.setVerticalScrollBarEnabled(false);
        player.setHorizontalScrollBarEnabled(false);
        player.addJavascriptInterface(new ScreenBridge(), "EvvaFenScreen");
        WebSettings settings = player.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Lets the page start audio without a tap, which auto-resume needs on a remote-driven
        // screen.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        player.setWebChromeClient(new WebChromeClient());
        player.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The && guard makes this a no-op on pages without the resume function.
                if (url != null && url.startsWith(RADIO_URL)) view.evaluateJavascript("window.EvvaFenAutoResume&&window.EvvaFenAutoResume()", null);
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels navigation, so links outside RADIO_URL are neither shown
                // here nor opened elsewhere.
                return !request.getUrl().toString().startsWith(RADIO_URL);
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures show the message; failed images or scripts stay silent.
                if (request.isForMainFrame()) Toast.makeText(TvActivity.this, "TürkVox Radio bağlantısı kurulamadı.", Toast.LENGTH_LONG).show();
            }
        });
        setContentView(player);
        // Set before loading so an early playing report already keeps the screen on.
        isForeground = true;
        applyKeepScreenOn();
        player.loadUrl(RADIO_URL + "?brand=evvafen-mix-20261108&device_lang=" + deviceLanguage() + "&sponsor_platform=tv_apk");
        player.requestFocus();
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            // The key name is one of three fixed strings, so the script below carries no outside
            // text.
            String key = keyCode == KeyEvent.KEYCODE_MEDIA_PLAY ? "MediaPlay" : keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE ? "MediaPause" : "MediaPlayPause";
            if (player != null) {
                player.evaluateJavascript("document.dispatchEvent(new KeyboardEvent('keydown',{key:'" + key + "',bubbles:true}))", null);
                // The key is consumed only when a page exists; otherwise default handling applies.
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override protected void onPause() {
        isForeground = false;
        livePlayback = false;
        applyKeepScreenOn();
        if (player != null) {
            // Pauses the page's tvAudio element, if present, before the WebView itself is paused.
            player.evaluateJavascript("var a=document.getElementById('tvAudio');if(a)a.pause();", null);
            player.onPause();
        }
        super.onPause();
    }

    @Override protected void onResume() {
        super.onResume();
        isForeground = true;
        applyKeepScreenOn();
        if (player != null) {
            player.onResume();
            // The WebView resumes first so the page can run its resume function.
            player.evaluateJavascript("window.EvvaFenAutoResume&&window.EvvaFenAutoResume()", null);
        }
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) applyKeepScreenOn();
    }

    @Override protected void onDestroy() {
        if (player != null) {
            // Loading a blank page and stopping before destroy unloads the page and its audio
            // first.
            player.loadUrl("about:blank");
            player.stopLoading();
            player.destroy();
            player = null;
        }
        super.onDestroy();
    }
}
