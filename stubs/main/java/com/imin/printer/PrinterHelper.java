/*
 * Stand-in for iMin's printer SDK (no registry here serves it): the printer service of the device
 * and its built-in printer, which keeps the raw bytes it is sent so that a run can read what was
 * printed. The stand-in's device has its printer built in, so initialising connects at once.
 */
package com.imin.printer;

import android.content.Context;

import java.io.ByteArrayOutputStream;

public class PrinterHelper {

    private static final PrinterHelper INSTANCE = new PrinterHelper();

    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /** Clients bound to the printer service. */
    private int clients;

    public static PrinterHelper getInstance() {
        return INSTANCE;
    }

    public synchronized void initPrinterService(Context context) {
        clients++;
    }

    public synchronized void deInitPrinterService(Context context) {
        clients = Math.max(0, clients - 1);
    }

    /** 0 when the printer is connected and ready, -1 when the service is not. */
    public synchronized int getPrinterStatus() {
        return clients > 0 ? 0 : -1;
    }

    public synchronized void sendRAWData(byte[] data) {
        if (clients == 0) throw new IllegalStateException("printer service not connected");
        printed.write(data, 0, data.length);
    }

    /** Everything printed so far; the paper is then taken off. */
    public synchronized byte[] takePrinted() {
        byte[] data = printed.toByteArray();
        printed.reset();
        return data;
    }
}
