package com.example.poswrapper;

import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GenericAndroidDriver
 * ────────────────────
 * Prints the order's HTML through Android's print service: the page is laid out in a WebView and
 * handed to the PrintManager once it has loaded, on paper of the stored width.
 */
public class GenericAndroidDriver implements PrinterDriver {

    private final AppCompatActivity activity;
    /** The page being laid out, kept until the print service has it, or it could be collected first. */
    private WebView pendingPage;

    public GenericAndroidDriver(AppCompatActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public void printThermal(String orderJson) {
        print(orderJson);
    }

    @Override
    public void printLabel(String orderJson) {
        print(orderJson);
    }

    private void print(String orderJson) {
        activity.runOnUiThread(() -> {
            try {
                String html = OrderFormatter.html(activity, orderJson);
                String jobName = "Order " + new JSONObject(orderJson).optString("id");
                int widthMm = OrderFormatter.prefs(activity).getInt("print_paper_width_mm", 58);
                WebView page = new WebView(activity);
                page.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        PrintAttributes attributes = new PrintAttributes.Builder()
                                .setMediaSize(new PrintAttributes.MediaSize("pos_" + widthMm + "mm",
                                        widthMm + " mm", mils(widthMm), mils(297)))
                                .build();
                        PrintManager printManager =
                                (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
                        printManager.print(jobName, view.createPrintDocumentAdapter(jobName), attributes);
                        pendingPage = null;
                    }
                });
                page.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                pendingPage = page;
            } catch (JSONException e) {
                Toast.makeText(activity, "Print failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private static int mils(int mm) {
        return Math.round(mm * 1000 / 25.4f);
    }

    /** A page handed to the print service stays with it until its job is done. */
    @Override
    public void destroy() {
        pendingPage = null;
    }
}
