/*
 * Stand-in for SUNMI's printer SDK (no registry here serves it): told when the printer service
 * connects and disconnects.
 */
package com.sunmi.peripheral.printer;

public abstract class InnerPrinterCallback {

    protected abstract void onConnected(SunmiPrinterService service);

    protected abstract void onDisconnected();
}
