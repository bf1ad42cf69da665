package com.example.poswrapper;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    WebView webView;
    PrinterManager printerManager;
    SoundBridge soundBridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Wire settings button
        findViewById(R.id.btnSettings).setOnClickListener(v ->
                startActivity(new Intent(this, SettingsActivity.class)));

        // Every setting comes from the "pos_cfg" file that PrinterManager also reads. Only a
        // missing "base_url" triggers the Settings redirect below; an empty string does not.
        SharedPreferences prefs = getSharedPreferences("pos_cfg", MODE_PRIVATE);
        String baseUrl = prefs.getString("base_url", null);
        String path    = prefs.getString("endpoint_path", "/pos");
        String token   = prefs.getString("token", "");

        // Without a configured base URL, skip WebView and go straight to Settings
        if (baseUrl == null) {
            startActivity(new Intent(this, SettingsActivity.class));
            // Finishing stops Back from returning to an empty activity. webView, printerManager and
            // soundBridge stay null on this path, which is why onResume and onDestroy null-check
            // them.
            finish();
            return;
        }

        webView = findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        printerManager = new PrinterManager(this);

        // Expose native printer API to the web page as window.AndroidPrinter
        webView.addJavascriptInterface(new PrinterBridge(), "AndroidPrinter");

        // Expose local sound API
        webView.addJavascriptInterface(soundBridge = new SoundBridge(), "AndroidSound");

        // If baseUrl has no scheme or host, allowedHost is null, and every in-page navigation is
        // then intercepted below.
        final String allowedHost = Uri.parse(baseUrl).getHost();

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri target = request.getUrl();
                if (allowedHost != null && allowedHost.equalsIgnoreCase(target.getHost())) {
                    // Returning false lets the WebView load the same-host URL itself. The host
                    // comparison ignores case.
                    return false;
                }
                // Pages outside the configured site open in the system browser
                if (request.isForMainFrame()) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, target));
                    } catch (ActivityNotFoundException e) {
                        // No app available to open the link
                    }
                }
                // Returning true cancels the load in the WebView. Off-site sub-frame navigations
                // are dropped without opening anything.
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a failed page load is retried; failed sub-resources must not replace the page
                if (!request.isForMainFrame()) {
                    return;
                }
                final String failedUrl = request.getUrl().toString();
                // Wait 3 seconds before attempting to reload
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Each failed main-frame load schedules one retry, so an unreachable site
                        // is retried every 3 seconds for as long as it keeps failing.
                        view.loadUrl(failedUrl);
                    }
                }, 3000);
                Toast.makeText(MainActivity.this, "Waiting for network...", Toast.LENGTH_SHORT).show();
            }
        });

        // Append the token as a URL query parameter.
        String url = baseUrl + path + "?device_token=" + token;
        webView.loadUrl(url);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-detect printer driver
        if (printerManager != null) printerManager.refreshDriver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (printerManager != null) printerManager.destroy();
        // The page stops first, so no later ding() reaches the released tone generator
        if (webView != null) webView.destroy();
        if (soundBridge != null) soundBridge.tg.release();
    }

    // ── Bridge to JavaScript ──────────────────────────────────────────────────
    public class PrinterBridge {

        @JavascriptInterface
        public void print(String jsonOrder) {
            // Bridge methods run on a WebView background thread, not the UI thread, so
            // PrinterManager posts its dialogs and toasts through runOnUiThread.
            printerManager.printOrder(jsonOrder);
        }

        @JavascriptInterface
        public void printLabel(String jsonOrder) {
            printerManager.printOrder(jsonOrder); // Same handler — PrinterManager decides by device mode
        }

        /** Return the configured device mode */
        @JavascriptInterface
        public String getDeviceMode() {
            SharedPreferences p = getSharedPreferences("pos_cfg", MODE_PRIVATE);
            // The "kitchen" default matches PrinterManager.executePrint; only "label" selects
            // label printing there.
            return p.getString("device_mode", "kitchen");
        }

        /** Return whether auto-print is enabled */
        @JavascriptInterface
        public boolean getAutoPrint() {
            SharedPreferences p = getSharedPreferences("pos_cfg", MODE_PRIVATE);
            return p.getBoolean("auto_print_enabled", true);
        }
    }

    // ── Local Audio Bridge ────────────────────────────────────────────────────
    public class SoundBridge {
        /**
         * One tone generator lives per bridge instance, at volume 100 on the 0–100 scale.
         */
        private final ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
        @JavascriptInterface
        public void ding() {
            // The beep lasts 200 ms.
            tg.startTone(ToneGenerator.TONE_PROP_BEEP, 200);
        }
    }
}
