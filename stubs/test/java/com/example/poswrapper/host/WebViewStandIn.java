/*
 * The host's WebView (Robolectric's ShadowWebView) renders nothing and, by default, never tells
 * its WebViewClient that a page has loaded. Here an HTML document given as data finishes loading,
 * as on a device. Registered for every Robolectric run in robolectric.properties.
 */
package com.example.poswrapper.host;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class WebViewStandIn extends ShadowWebView {

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding,
                                       String historyUrl) {
        performSuccessfulPageLoadClientCallbacks();
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }
}
