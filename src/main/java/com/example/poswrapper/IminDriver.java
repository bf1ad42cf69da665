package com.example.poswrapper;

import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.imin.printer.PrinterHelper;

/**
 * IminDriver
 * ──────────
 * Prints ESC/POS on the built-in printer of an iMin device, through the printer service of
 * iMin's SDK, bound while the driver lives.
 */
public class IminDriver implements PrinterDriver {

    private final AppCompatActivity activity;
    private final boolean bound;

    public IminDriver(AppCompatActivity activity) {
        this.activity = activity;
        bound = SettingsActivity.isIminDevice();
        if (bound) PrinterHelper.getInstance().initPrinterService(activity);
    }

    /** Status 0 is a connected printer that is ready. */
    @Override
    public boolean isAvailable() {
        return bound && PrinterHelper.getInstance().getPrinterStatus() == 0;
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
            if (!bound) throw new IllegalStateException("not an iMin device");
            PrinterHelper.getInstance().sendRAWData(OrderFormatter.escPos(activity, orderJson, labels));
        } catch (Exception e) {
            activity.runOnUiThread(() -> Toast.makeText(activity,
                    "iMin printer error: " + e.getMessage(), Toast.LENGTH_LONG).show());
        }
    }

    @Override
    public void destroy() {
        if (bound) PrinterHelper.getInstance().deInitPrinterService(activity);
    }
}
