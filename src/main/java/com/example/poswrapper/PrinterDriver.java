package com.example.poswrapper;

/**
 * A way to print: PrinterManager picks one and hands it the order JSON from the web page.
 */
public interface PrinterDriver {

    /** Whether this driver can print on this device right now. */
    boolean isAvailable();

    /** Prints the order as a receipt. */
    void printThermal(String orderJson);

    /** Prints the order as labels, one per item. */
    void printLabel(String orderJson);

    /** Releases whatever the driver holds. */
    void destroy();
}
