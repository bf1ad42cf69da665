/*
 * Stand-in for SUNMI's printer SDK (no registry here serves it): binds the printer service of the
 * device. The stand-in's device has its printer built in, so a bind connects at once.
 */
package com.sunmi.peripheral.printer;

import android.content.Context;

public class InnerPrinterManager {

    private static final InnerPrinterManager INSTANCE = new InnerPrinterManager();

    public static InnerPrinterManager getInstance() {
        return INSTANCE;
    }

    public boolean bindService(Context context, InnerPrinterCallback callback) {
        callback.onConnected(SunmiPrinterService.BUILT_IN);
        return true;
    }

    public void unBindService(Context context, InnerPrinterCallback callback) {
        callback.onDisconnected();
    }
}
