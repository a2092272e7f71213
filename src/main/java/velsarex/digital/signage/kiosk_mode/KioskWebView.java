/*
 * Full-screen activity that shows a web page and closes itself after TIMEOUT milliseconds without
 * interaction. onCreate loads the page and posts the idle callback. Touches and user interaction
 * remove and repost it, onStop removes it, and onStart reposts a full delay, so at most one
 * callback is pending.
 */
package velsarex.digital.signage.kiosk_mode;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import velsarex.digital.signage.R;

public class KioskWebView extends AppCompatActivity {

    WebView webView;
    String webUrl = "https://www.kiosk-home.example/";
    /**
     * Idle delay in milliseconds: 30 seconds unless the launching intent supplies one.
     */
    long TIMEOUT = 30000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_kisok_webview);

        // When extras are present, both keys override the defaults. A missing duration reads as 0
        // and a missing webUrl as null.
        if (getIntent().getExtras() != null) {
            webUrl = getIntent().getExtras().getString("webUrl");
            TIMEOUT = getIntent().getExtras().getInt("duration");
        }
        webView = findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setDefaultFontSize(11);
        // Cached copies are used before the network, so a page seen earlier can load without a
        // connection.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.loadUrl(webUrl);
        runTimer();
    }

    @Override
    protected void onStart() {
        super.onStart();
        resetHandler();
    }

    private Handler mHandler;
    private Runnable mRunnable;

    /**
     * Creates the single handler and runnable that resetHandler and removeHandler reuse later. It
     * must run before them, which onCreate does ahead of onStart.
     */
    private void runTimer() {
        try {
            mRunnable = new Runnable() {
                @Override
                public void run() {
                    reactToIdleState();
                }
            };
            mHandler = new Handler();
            mHandler.postDelayed(mRunnable, TIMEOUT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void reactToIdleState() {
        finish();
    }

    private static class WebViewClientImpl extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        resetHandler(); // reset the background task if interaction is detected
        return super.onTouchEvent(event);
    }

    @Override
    public void onUserInteraction() {
        resetHandler();
        super.onUserInteraction();
    }

    @Override
    protected void onStop() {
        removeHandler();
        super.onStop();
    }

    /**
     * Removing first leaves only one pending callback, so each interaction restarts the full
     * TIMEOUT.
     */
    private void resetHandler() {
        try {
            mHandler.removeCallbacks(mRunnable); // stop the background task
            mHandler.postDelayed(mRunnable, TIMEOUT); // restart background task
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void removeHandler() {
        try {
            mHandler.removeCallbacks(mRunnable); // stop the background task
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
