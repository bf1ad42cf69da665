/*
 * Sends an order, formatted as ESC/POS bytes by OrderFormatter, to the Bluetooth printer whose
 * address is read from the pos_cfg settings on each job. printThermal and printLabel both queue
 * send on a single worker thread, so jobs print one after another in call order and never block
 * the caller. Each job opens, writes to and closes its own socket. Errors from formatting,
 * connecting or writing show as a toast posted back to the UI thread, and destroy stops the worker
 * taking new jobs.
 */
package com.example.poswrapper;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * EscPosDriver
 * ────────────
 * Prints ESC/POS over Bluetooth to the printer saved as "bt_printer_address", through an RFCOMM
 * socket on the serial-port profile. The socket I/O blocks, so it runs on a thread of its own.
 */
public class EscPosDriver implements PrinterDriver {

    /**
     * The service record that send's RFCOMM socket is created for.
     */
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final AppCompatActivity activity;
    /**
     * One worker thread, so queued jobs run strictly in turn and two sockets to the printer are
     * never open from here at once.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    public EscPosDriver(AppCompatActivity activity) {
        this.activity = activity;
    }

    private String address() {
        // Read anew on each call, so a changed address applies to the next job; empty means no
        // printer was chosen.
        return OrderFormatter.prefs(activity).getString("bt_printer_address", "");
    }

    @Override
    public boolean isAvailable() {
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        return bt != null && bt.isEnabled() && !address().isEmpty();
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
        io.execute(() -> {
            try {
                // Formatting runs on the worker too, so a JSONException lands in the catch below
                // and becomes a toast.
                byte[] data = OrderFormatter.escPos(activity, orderJson, labels);
                BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
                // try-with-resources closes the socket after the flush or on any failure; an
                // address getRemoteDevice rejects, such as an empty one, throws and is caught the
                // same way.
                try (BluetoothSocket socket = bt.getRemoteDevice(address())
                        .createRfcommSocketToServiceRecord(SERIAL_PORT_UUID)) {
                    socket.connect();
                    OutputStream out = socket.getOutputStream();
                    out.write(data);
                    out.flush();
                }
            } catch (Exception e) {
                // Toasts must be shown from the UI thread, so the message is posted there from the
                // worker.
                activity.runOnUiThread(() -> Toast.makeText(activity,
                        "Bluetooth printer error: " + e.getMessage(), Toast.LENGTH_LONG).show());
            }
        });
    }

    /** Jobs already handed over still print; the thread ends after them. */
    @Override
    public void destroy() {
        io.shutdown();
    }
}
