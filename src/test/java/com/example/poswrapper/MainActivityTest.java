/*
 * Robolectric tests for MainActivity, the screen that shows the shop's POS page in a WebView. Each
 * test writes the "pos_cfg" preferences the activity reads, either before or while it runs. It
 * then checks what the activity loaded, started or showed: the switch to SettingsActivity when no
 * site is set, the WebView setup and its two JavaScript bridges, which links stay in the WebView,
 * the delayed reload after a failed page, and the printer driver being chosen again on resume.
 */
package com.example.poswrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private ActivityController<MainActivity> startWithSite() {
        app.getSharedPreferences("pos_cfg", Context.MODE_PRIVATE).edit()
                .putString("base_url", "https://shop.example").putString("token", "t1").commit();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Only the URL and the main-frame flag vary between calls; every other getter returns a fixed
     * value.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void firstStartOpensSettingsAndFinishes() {
        // No preferences are written here, so the activity starts without a base URL.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void posPageLoadsWithTokenAndBridges() {
        WebView page = startWithSite().get().findViewById(R.id.webview);
        assertEquals("https://shop.example/pos?device_token=t1", shadowOf(page).getLastLoadedUrl());
        assertTrue(page.getSettings().getJavaScriptEnabled());
        assertTrue(page.getSettings().getDomStorageEnabled());
        assertNotNull(shadowOf(page).getJavascriptInterface("AndroidPrinter"));
        assertNotNull(shadowOf(page).getJavascriptInterface("AndroidSound"));
    }

    @Test
    public void sameHostStaysOtherHostsLeaveOrDrop() {
        WebView page = startWithSite().get().findViewById(R.id.webview);
        WebViewClient client = shadowOf(page).getWebViewClient();

        // Hosts compare case-insensitively, so SHOP.example matches shop.example. The false result
        // lets the WebView load the page itself, and no other app is started.
        assertFalse(client.shouldOverrideUrlLoading(page, request("https://SHOP.example/orders", true)));
        assertNull(shadowOf(app).getNextStartedActivity());

        // A subframe from another host is blocked (true) and nothing is started.
        assertTrue(client.shouldOverrideUrlLoading(page, request("https://ads.example/frame", false)));
        assertNull(shadowOf(app).getNextStartedActivity());

        // A main-frame link to another host is also kept out of the WebView, but it is handed to
        // an ACTION_VIEW intent carrying the same URL.
        assertTrue(client.shouldOverrideUrlLoading(page, request("https://help.example/", true)));
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://help.example/", browser.getDataString());
    }

    @Test
    public void failedPageLoadWaitsAndRetries() {
        WebView page = startWithSite().get().findViewById(R.id.webview);
        WebViewClient client = shadowOf(page).getWebViewClient();

        // A failed subresource shows no toast; the error argument is null, so the handler must not
        // read it.
        client.onReceivedError(page, request("https://shop.example/img.png", false), null);
        assertNull(ShadowToast.getLatestToast());

        // Loading about:blank makes the later reload visible as a change of the last loaded URL.
        page.loadUrl("about:blank");
        client.onReceivedError(page, request("https://shop.example/pos?device_token=t1", true), null);
        assertEquals("Waiting for network...", ShadowToast.getTextOfLatestToast());
        // After 2999 ms the page is unchanged; one more millisecond reaches the 3000 ms delay, and
        // the POS URL is loaded again.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
        assertEquals("about:blank", shadowOf(page).getLastLoadedUrl());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("https://shop.example/pos?device_token=t1", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void settingsButtonOpensSettingsAndResumeRechoosesDriver() {
        ActivityController<MainActivity> controller = startWithSite();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.btnSettings).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // With no Bluetooth printer and no maker's printer, the automatic choice is the generic
        // driver.
        assertEquals("Generic Android device", activity.printerManager.getActiveDriverName());

        app.getSharedPreferences("pos_cfg", Context.MODE_PRIVATE).edit().putString("forced_driver", "preview").commit();
        // Pause and resume make the activity choose its driver again from the preferences, and the
        // forced preview driver then replaces the automatic one.
        controller.pause().resume();
        assertEquals("Print Preview", activity.printerManager.getActiveDriverName());
    }

    @Test
    public void bridgesAnswerSettingsAndBeep() {
        MainActivity activity = startWithSite().get();
        // The bridges are inner classes, so they are built on an activity instance. With no
        // device_mode or auto_print_enabled stored, they answer kitchen and true.
        MainActivity.PrinterBridge printer = activity.new PrinterBridge();
        assertEquals("kitchen", printer.getDeviceMode());
        assertTrue(printer.getAutoPrint());

        // The same bridge object reflects the changed values, so it reads the preferences on each
        // call rather than once.
        app.getSharedPreferences("pos_cfg", Context.MODE_PRIVATE).edit()
                .putString("device_mode", "label").putBoolean("auto_print_enabled", false).commit();
        assertEquals("label", printer.getDeviceMode());
        assertFalse(printer.getAutoPrint());

        activity.new SoundBridge().ding();
        // ding plays exactly one tone through ToneGenerator, as recorded by the Robolectric
        // shadow.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
    }
}
