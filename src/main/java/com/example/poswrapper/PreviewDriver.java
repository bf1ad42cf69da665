/*
 * Renders the HTML that OrderFormatter builds for the Android print service into a WebView and
 * shows it in a dialog instead of printing, so receipts and labels look the same, both going
 * through show. The work is posted to the UI thread because views and dialogs must be created
 * there, and a JSON error becomes a toast.
 */
package com.example.poswrapper;

import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;

/**
 * PreviewDriver
 * ─────────────
 * Shows on screen the HTML that the Android print service would print, in a dialog.
 */
public class PreviewDriver implements PrinterDriver {

    private final AppCompatActivity activity;

    public PreviewDriver(AppCompatActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public void printThermal(String orderJson) {
        show(orderJson);
    }

    @Override
    public void printLabel(String orderJson) {
        show(orderJson);
    }

    private void show(String orderJson) {
        activity.runOnUiThread(() -> {
            try {
                WebView page = new WebView(activity);
                // With no base URL the page loads as about:blank, which is enough here because all
                // styles are inline.
                page.loadDataWithBaseURL(null, OrderFormatter.html(activity, orderJson), "text/html", "UTF-8", null);
                new AlertDialog.Builder(activity)
                        .setTitle("Print Preview")
                        .setView(page)
                        .setPositiveButton("Close", null)
                        .show();
            } catch (JSONException e) {
                Toast.makeText(activity, "Print failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /** An open preview stays until the user closes it. */
    @Override
    public void destroy() {
    }
}
