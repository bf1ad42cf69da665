package com.example.poswrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.poswrapper.host.PrintServiceStandIn;
import com.imin.printer.PrinterHelper;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.Charset;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class PrintingTest {

    private static final String PRINTER = "00:11:22:33:44:55";
    /**
     * ESC/POS output is decoded as windows-1252, so each byte maps to one char and control codes
     * can be matched inside strings.
     */
    private static final Charset TEXT = Charset.forName("windows-1252");

    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences cfg;

    /**
     * Clears the encrypted preferences so the remaining-print count starts from its initial value
     * in each test; one receipt then leaves 99. It also empties the recorded print jobs so that
     * jobs().get(0) is this test's job. base_url is set so that MainActivity stays open instead of
     * going to settings.
     */
    @Before
    public void freshTrial() throws Exception {
        SecurityProvider.getEncryptedPrefs(app).edit().clear().commit();
        PrintServiceStandIn.reset();
        cfg = app.getSharedPreferences("pos_cfg", Context.MODE_PRIVATE);
        cfg.edit().putString("base_url", "https://shop.example").commit();
    }

    /**
     * Builds a new activity on each call, after the test has set its preferences, so the activity
     * chooses its driver from them.
     */
    private MainActivity.PrinterBridge bridge() {
        return Robolectric.buildActivity(MainActivity.class).setup().get().new PrinterBridge();
    }

    /**
     * Counts ESC/POS cut commands (GS V). The -1 limit keeps a trailing empty piece, so a cut at
     * the very end still counts: "a", cut, "b", cut splits into three pieces, giving 2.
     */
    private static int cuts(String printed) {
        return printed.split("\u001dV", -1).length - 1;
    }

    @Test
    public void sunmiDevicePrintsReceiptOnBuiltInPrinter() {
        ShadowBuild.setManufacturer("SUNMI");
        bridge().print(OrderFormatterTest.ORDER);
        String printed = new String(SunmiPrinterService.BUILT_IN.takePrinted(), TEXT);
        assertTrue(printed.contains("2x Margherita Pizza"));
        assertEquals(1, cuts(printed));
        assertEquals(99, PrintGatekeeper.getRemainingPrints(app));
    }

    @Test
    public void iminDevicePrintsLabelsInLabelMode() {
        ShadowBuild.setManufacturer("iMin");
        cfg.edit().putString("device_mode", "label").commit();
        bridge().printLabel(OrderFormatterTest.ORDER);
        String printed = new String(PrinterHelper.getInstance().takePrinted(), TEXT);
        // Two items give two labels, each ending in a cut.
        assertEquals(2, cuts(printed));
        assertTrue(printed.contains("1x Tiramisu"));
    }

    @Test
    public void autoPrefersBluetoothPrinterThenGenericAndForcedDriverWins() {
        // The activity is constructed but not taken through its lifecycle before the manager is
        // made from it.
        PrinterManager manager = new PrinterManager(Robolectric.buildActivity(SettingsActivity.class).get());
        assertEquals("Generic Android device", manager.getActiveDriverName());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        cfg.edit().putString("bt_printer_address", PRINTER).commit();
        // refreshDriver chooses again after the preferences change. With Bluetooth on and a
        // printer address saved, the Bluetooth driver replaces the generic one.
        manager.refreshDriver();
        assertEquals("Bluetooth Printer (ESC/POS)", manager.getActiveDriverName());

        // A forced driver wins even though the Bluetooth printer is ready.
        cfg.edit().putString("forced_driver", "generic").commit();
        manager.refreshDriver();
        assertEquals("Generic Android device", manager.getActiveDriverName());
    }

    @Test
    public void bluetoothPrinterGetsReceiptOverSerialPort() throws Exception {
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bt).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        cfg.edit().putString("bt_printer_address", PRINTER).putInt("print_paper_width_mm", 80).commit();
        BluetoothSocket socket = bt.getRemoteDevice(PRINTER)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        PipedOutputStream sink = new PipedOutputStream();
        // A 64 KiB pipe buffer, so the receipt's bytes fit without the writing thread waiting for
        // a reader.
        PipedInputStream printed = new PipedInputStream(sink, 1 << 16);
        shadowOf(socket).setOutputStream(sink);

        bridge().print(OrderFormatterTest.ORDER);
        // Polls for up to 500 × 10 ms = 5 s, until bytes have arrived and the socket has been
        // closed again, because the receipt is written off the test thread.
        for (int i = 0; i < 500 && (printed.available() == 0 || socket.isConnected()); i++) Thread.sleep(10);
        byte[] data = new byte[printed.available()];
        printed.read(data);
        String receipt = new String(data, TEXT);
        // 80 mm paper gives 48 columns, so the separator is 48 dashes.
        assertTrue(receipt.contains("-".repeat(48) + "\n"));
        assertTrue(receipt.contains("Tiramisu"));
    }

    @Test
    public void bluetoothFailureReachesTheUser() throws Exception {
        // Forcing the Bluetooth driver with no printer address and Bluetooth not enabled makes the
        // print fail. The loop idles the main looper, for up to 5 s, so that a toast posted from
        // another thread gets shown.
        cfg.edit().putString("forced_driver", "escpos").commit();
        bridge().print(OrderFormatterTest.ORDER);
        for (int i = 0; i < 500 && !ShadowToast.getTextOfLatestToast().startsWith("Bluetooth"); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Bluetooth printer error: "));
    }

    @Test
    public void genericPrintsThroughAndroidPrintServiceOnPaperWidth() {
        cfg.edit().putInt("print_paper_width_mm", 80).commit();
        bridge().print(OrderFormatterTest.ORDER);
        ShadowLooper.idleMainLooper();
        PrintServiceStandIn.Job job = PrintServiceStandIn.jobs().get(0);
        // The job is named from the order id, 1042.
        assertEquals("Order 1042", job.name);
        // 80 mm is 80 / 25.4 × 1000 ≈ 3149.6 thousandths of an inch, which rounds to 3150 mils.
        assertEquals(3150, job.attributes.getMediaSize().getWidthMils());
    }

    @Test
    public void previewShowsOrderInDialog() {
        cfg.edit().putString("forced_driver", "preview").commit();
        bridge().print(OrderFormatterTest.ORDER);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals("Print Preview", title.getText().toString());
        // The positive button closes the preview.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void testPrintFromSettingsUsesSelectedDriverAndWidth() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.rbDriverGeneric).performClick();
        ((android.widget.Spinner) settings.findViewById(R.id.spnPaperWidth)).setSelection(2);
        // The test print uses the driver and width chosen on screen without pressing Save;
        // forced_driver reads generic afterwards.
        settings.findViewById(R.id.btnTestPrint).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("generic", cfg.getString("forced_driver", ""));
        PrintServiceStandIn.Job job = PrintServiceStandIn.jobs().get(0);
        assertEquals("Order 1042", job.name);
        // Spinner position 2 gives a 210 mm page: 210 / 25.4 × 1000 ≈ 8267.7, which rounds to 8268
        // mils.
        assertEquals(8268, job.attributes.getMediaSize().getWidthMils());
    }
}
