/*
 * Prints ESC/POS bytes from OrderFormatter on a SUNMI device's built-in printer by binding to the
 * SDK's printer service in the constructor. The callback stores the service when it connects and
 * clears it on disconnect, so isAvailable and send see null until binding completes. A print asked
 * for before then shows a "not connected" toast rather than waiting. Receipts and labels differ
 * only in the flag passed to escPos.
 */
package com.example.poswrapper;

import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.sunmi.peripheral.printer.InnerPrinterCallback;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.SunmiPrinterService;

/**
 * SunmiDriver
 * ───────────
 * Prints ESC/POS on the built-in printer of a SUNMI device, through the printer service of
 * SUNMI's SDK, bound while the driver lives.
 */
public class SunmiDriver implements PrinterDriver {

    private final AppCompatActivity activity;
    /**
     * volatile because the SDK callback writes it and print calls read it, possibly on different
     * threads.
     */
    private volatile SunmiPrinterService service;

    private final InnerPrinterCallback callback = new InnerPrinterCallback() {
        @Override
        protected void onConnected(SunmiPrinterService printerService) {
            service = printerService;
        }

        @Override
        protected void onDisconnected() {
            service = null;
        }
    };

    public SunmiDriver(AppCompatActivity activity) {
        this.activity = activity;
        if (SettingsActivity.isSunmiDevice()) {
            InnerPrinterManager.getInstance().bindService(activity, callback);
        }
    }

    /** Only a SUNMI device binds the service, so this is false on any other. */
    @Override
    public boolean isAvailable() {
        return service != null;
    }

    @Override
    public void printThermal(String orderJson) {
        send(orderJson, false);
    }

    @Override
    public void printLabel(String orderJson) {
        send(orderJson, true);
    }

    private void send(String orderJson, boolean labels) {
        try {
            // Read once into a local, so a disconnect between the check and the call cannot leave
            // send calling through null.
            SunmiPrinterService printer = service;
            if (printer == null) throw new IllegalStateException("not connected");
            printer.sendRAWData(OrderFormatter.escPos(activity, orderJson, labels));
        } catch (Exception e) {
            activity.runOnUiThread(() -> Toast.makeText(activity,
                    "SUNMI printer error: " + e.getMessage(), Toast.LENGTH_LONG).show());
        }
    }

    @Override
    public void destroy() {
        // Unbinds only while connected; after a disconnect, or on a device that never bound,
        // nothing is released.
        if (service != null) {
            InnerPrinterManager.getInstance().unBindService(activity, callback);
        }
    }
}
