/*
 * Routes print jobs from the web page to one of five printer drivers after a trial or license
 * check. The constructor builds every driver once and calls refreshDriver, which stores one of
 * them in activeDriver. The choice comes from the forced_driver preference, or in auto mode from
 * probing availability. MainActivity calls refreshDriver again on each resume and destroy on
 * teardown. printOrder asks PrintGatekeeper for a status, then prints at once, prints and records
 * the print, or shows a dialog whose buttons may print later. All printing goes through
 * executePrint, which picks label or thermal output from device_mode on each call.
 */
package com.example.poswrapper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

/**
 * PrinterManager
 * ──────────────
 * Central hub that routes print jobs to the correct PrinterDriver.
 *
 * Routing priority:
 *   1. Sunmi built-in printer
 *   2. iMin built-in printer
 *   3. Bluetooth ESC/POS
 *   4. Generic Android print
 *
 * Reads user preference for forced driver from SharedPreferences.
 * Print jobs pass a PrintGatekeeper check for trial limits
 * and license key activation.
 */
public class PrinterManager {

    private static final String TAG = "PrinterManager";

    /**
     * context and activity hold the same object: context serves preferences, toasts and gatekeeper
     * calls, while activity is needed for runOnUiThread, dialogs and starting activities.
     */
    private final Context           context;
    private final AppCompatActivity activity;
    private final SharedPreferences prefs;

    /**
     * Once the constructor has run this is always one of the five driver fields, because every
     * branch of refreshDriver assigns a constructed driver.
     */
    private PrinterDriver activeDriver;
    private SunmiDriver   sunmiDriver;
    private IminDriver    iminDriver;
    private EscPosDriver  escposDriver;
    private GenericAndroidDriver genericDriver;
    private PreviewDriver previewDriver;

    public PrinterManager(AppCompatActivity activity) {
        this.context  = activity;
        this.activity = activity;
        this.prefs    = activity.getSharedPreferences("pos_cfg", Context.MODE_PRIVATE);
        
        // All drivers are built up front, so refreshDriver only switches references and destroy
        // can release each one whether or not it was ever active.
        sunmiDriver   = new SunmiDriver(activity);
        iminDriver    = new IminDriver(activity);
        escposDriver  = new EscPosDriver(activity);
        genericDriver = new GenericAndroidDriver(activity);
        previewDriver = new PreviewDriver(activity);

        // Runs last so activeDriver is set before the bridge can reach printOrder.
        refreshDriver();
    }

    // ── Driver selection ──────────────────────────────────────────────────────

    /**
     * Picks the active driver.
     * Called on every resume so settings changes take effect immediately.
     */
    public void refreshDriver() {
        // Read on every refresh, so a choice saved in settings applies at the next resume.
        String prefDriver = prefs.getString("forced_driver", "auto");

        if (prefDriver.equals("auto")) {
            // Auto mode probes in a fixed order and takes the first driver that reports available.
            // The generic driver is the fallback without a probe, and the preview driver is never
            // picked here.
            if      (sunmiDriver.isAvailable())   activeDriver = sunmiDriver;
            else if (iminDriver.isAvailable())    activeDriver = iminDriver;
            else if (escposDriver.isAvailable())  activeDriver = escposDriver;
            else                                  activeDriver = genericDriver;
        } else if (prefDriver.equals("sunmi")) {
            // A forced choice skips isAvailable, so that driver is used even when its hardware is
            // absent.
            activeDriver = sunmiDriver;
        } else if (prefDriver.equals("imin")) {
            activeDriver = iminDriver;
        } else if (prefDriver.equals("escpos")) {
            activeDriver = escposDriver;
        } else if (prefDriver.equals("generic")) {
            activeDriver = genericDriver;
        } else if (prefDriver.equals("preview")) {
            activeDriver = previewDriver;
        } else {
            // Any unrecognised preference value falls back to the generic driver.
            activeDriver = genericDriver;
        }
    }

    // ── Print entry point ─────────────────────────────────────────────────────

    /**
     * Called from the JavaScript bridge.
     * Wraps the actual print job in a gatekeeper check for trial limits.
     */
    public void printOrder(String orderJson) {
        // ── GATEKEEPER CHECK ──
        PrintGatekeeper.PrintStatus status = PrintGatekeeper.checkPrint(context);

        // printOrder is reached from the JavaScript bridge thread, so every UI step below is
        // posted with runOnUiThread. Only BLOCKED and TRIAL_WARNING hand the job to a dialog
        // button instead of printing right away.
        switch (status) {
            case BLOCKED:
                showUpgradeDialog(orderJson);
                return;

            case TRIAL_WARNING:
                // The remaining count is read before the dialog opens, so the dialog shows the
                // figure as of this request.
                int remaining = PrintGatekeeper.getRemainingPrints(context);
                // The job is captured in this callback. It prints and is recorded only if the user
                // taps Print Anyway; Buy License or dismissing the dialog drops it.
                showTrialWarningDialog(remaining, () -> {
                    executePrint(orderJson);
                    PrintGatekeeper.recordPrint(context);
                });
                return;

            case ALLOWED_TRIAL:
                executePrint(orderJson);
                // The print is recorded before getRemainingPrints is read, so the toast already
                // reflects this job.
                PrintGatekeeper.recordPrint(context);
                int left = PrintGatekeeper.getRemainingPrints(context);
                showTrialToast(left);
                return;

            case ALLOWED_GRACE:
                // Unlike trial prints, grace-period prints are not recorded, and a toast naming
                // the stored expiry is shown on each job.
                executePrint(orderJson);
                String expiry = PrintGatekeeper.getLicenseExpiry(context);
                activity.runOnUiThread(() ->
                    Toast.makeText(context,
                        "⚠ License expired " + expiry + " — please renew",
                        Toast.LENGTH_LONG).show());
                return;

            case ALLOWED:
                executePrint(orderJson);
                return;

            // Any other status prints nothing.
            default:
                return;
        }
    }

    // ── Internal print execution ──────────────────────────────────────────────

    private void executePrint(String orderJson) {
        // Read on each call rather than cached, so a mode change takes effect on the next job
        // without refreshDriver. "label" selects printLabel and every other value, including the
        // default "kitchen", selects printThermal. That is why the bridge's print and printLabel
        // end up the same.
        String deviceMode = prefs.getString("device_mode", "kitchen");
        if (deviceMode.equals("label")) {
            activeDriver.printLabel(orderJson);
        } else {
            activeDriver.printThermal(orderJson);
        }
    }

    // ── Trial UI ──────────────────────────────────────────────────────────────

    private void showTrialToast(int remaining) {
        activity.runOnUiThread(() ->
            Toast.makeText(context,
                "Free trial: " + remaining + " prints remaining",
                Toast.LENGTH_SHORT).show());
    }

    /**
     * onPrintAnyway runs from the button on the UI thread, so a print started here happens on that
     * thread rather than on the bridge thread.
     */
    private void showTrialWarningDialog(int remaining, Runnable onPrintAnyway) {
        activity.runOnUiThread(() -> {
            new AlertDialog.Builder(activity)
                .setTitle("Trial Almost Over")
                .setMessage(
                    "You have " + remaining + " prints remaining on your free trial.\n\n" +
                    "Please purchase a license key to continue printing after the trial ends."
                )
                .setPositiveButton("Buy License", (d, w) -> {
                    // The purchase page comes from the license_purchase_url preference, with a
                    // built-in default when it is unset.
                    String url = prefs.getString("license_purchase_url",
                        "https://pos-vendor.example/purchase/");
                    activity.startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                })
                .setNegativeButton("Print Anyway", (d, w) -> onPrintAnyway.run())
                .show();
        });
    }

    private void showUpgradeDialog(String pendingJson) {
        activity.runOnUiThread(() -> {
            // Create a dialog with key + email inputs
            EditText keyInput = new EditText(activity);
            keyInput.setHint("Paste license key here");
            keyInput.setInputType(EditorInfo.TYPE_CLASS_TEXT);
            
            EditText emailInput = new EditText(activity);
            emailInput.setHint("Your email address");
            emailInput.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

            LinearLayout container = new LinearLayout(activity);
            container.setOrientation(LinearLayout.VERTICAL);
            // Converts 8dp to pixels. At density 2.0, pad is 16, which gives 32px on the sides and
            // 16px at top and bottom.
            int pad = (int)(8 * activity.getResources().getDisplayMetrics().density);
            container.setPadding(pad * 2, pad, pad * 2, pad);
            // The email field is added first so it sits above the key field.
            container.addView(emailInput);
            container.addView(keyInput);

            // Cancel has no handler, so dismissing drops the pending job; only Activate can still
            // print it.
            new AlertDialog.Builder(activity)
                .setTitle("Free Trial Ended")
                .setMessage("You've used all 100 free prints.\n" +
                            "Enter your email and license key to unlock unlimited printing.")
                .setView(container)
                .setPositiveButton("Activate", (d, w) -> {
                    // Both inputs are trimmed, so stray spaces around a pasted key or email do not
                    // reach activateLicense.
                    String key = keyInput.getText().toString().trim();
                    String email = emailInput.getText().toString().trim();
                    LicenseValidator.Result result =
                        PrintGatekeeper.activateLicense(context, key, email);

                    // VALID and GRACE_PERIOD both count as success and print the held job once,
                    // without recordPrint. Any other status discards the job, so the page must
                    // send it again.
                    if (result.status == LicenseValidator.LicenseStatus.VALID ||
                        result.status == LicenseValidator.LicenseStatus.GRACE_PERIOD) {
                        Toast.makeText(context,
                            "License activated — unlimited printing enabled!",
                            Toast.LENGTH_LONG).show();
                        executePrint(pendingJson);
                    } else {
                        Toast.makeText(context,
                            "Invalid license key. Please check and try again.",
                            Toast.LENGTH_LONG).show();
                    }
                })
                .setNeutralButton("Buy License", (d, w) -> {
                    String url = prefs.getString("license_purchase_url",
                        "https://pos-vendor.example/purchase/");
                    activity.startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                })
                .setNegativeButton("Cancel", null)
                .show();
        });
    }

    // ── Status helpers ────────────────────────────────────────────────────────

    public boolean isPrinterReady() {
        // Reports the current driver's own availability, so a forced driver whose hardware is
        // missing reads as not ready.
        return activeDriver != null && activeDriver.isAvailable();
    }

    /**
     * Maps the active driver's class to a display label; "None" comes back only if it matches none
     * of the five types.
     */
    public String getActiveDriverName() {
        if (activeDriver instanceof SunmiDriver)   return "SUNMI device";
        if (activeDriver instanceof IminDriver)    return "iMin device";
        if (activeDriver instanceof EscPosDriver)  return "Bluetooth Printer (ESC/POS)";
        if (activeDriver instanceof GenericAndroidDriver) return "Generic Android device";
        if (activeDriver instanceof PreviewDriver) return "Print Preview";
        return "None";
    }

    public void destroy() {
        // Every driver is released, not only the active one, because all five were constructed
        // together.
        sunmiDriver.destroy();
        iminDriver.destroy();
        escposDriver.destroy();
        genericDriver.destroy();
        previewDriver.destroy();
    }
}
