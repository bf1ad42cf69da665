/*
 * Stand-in for SUNMI's printer SDK (no registry here serves it): the device's built-in printer,
 * which keeps the raw bytes it is sent so that a run can read what was printed.
 */
package com.sunmi.peripheral.printer;

import java.io.ByteArrayOutputStream;

public class SunmiPrinterService {

    public static final SunmiPrinterService BUILT_IN = new SunmiPrinterService();

    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    public synchronized void sendRAWData(byte[] data) {
        printed.write(data, 0, data.length);
    }

    /** Everything printed so far; the paper is then taken off. */
    public synchronized byte[] takePrinted() {
        byte[] data = printed.toByteArray();
        printed.reset();
        return data;
    }
}
