/*
 * Robolectric tests of SettingsActivity, the screen that edits the "pos_cfg" preferences. They
 * check four things: Save needs a URL, then stores each field and closes; a reopened screen shows
 * the stored values; the driver choice shows or hides the Bluetooth and generic options and
 * disables other makers' drivers; and the Bluetooth picker asks for BLUETOOTH_CONNECT before
 * listing bonded devices. Each open() builds a fresh activity, so the values seen there come back
 * from the preferences.
 */
package com.example.poswrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences cfg = app.getSharedPreferences("pos_cfg", Context.MODE_PRIVATE);

    private SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static void type(SettingsActivity settings, int id, String text) {
        ((EditText) settings.findViewById(id)).setText(text);
    }

    @Test
    public void saveRequiresUrlThenStoresEveryField() {
        SettingsActivity settings = open();
        // With the URL field empty, Save only shows a toast and leaves the screen open.
        settings.findViewById(R.id.btnSave).performClick();
        assertEquals("URL is required", ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());

        // Surrounding spaces are trimmed before saving, as the stored value shows.
        type(settings, R.id.etBaseUrl, "  https://shop.example ");
        type(settings, R.id.etPath, "/kitchen");
        type(settings, R.id.etToken, "abc");
        settings.findViewById(R.id.rbDriverPreview).performClick();
        ((CompoundButton) settings.findViewById(R.id.swAutoPrint)).setChecked(false);
        ((Spinner) settings.findViewById(R.id.spnPaperWidth)).setSelection(3);
        // Paper spinner position 3 shows a free width field, so the typed 72 is the width that
        // gets saved.
        type(settings, R.id.etPaperWidth, "72");
        type(settings, R.id.etPrintMargin, "4");
        ((Spinner) settings.findViewById(R.id.spnTemplate)).setSelection(3);
        // Template position 3 is stored as custom, together with the CSS typed here.
        type(settings, R.id.etCustomCss, "h1{color:red}");
        settings.findViewById(R.id.btnSave).performClick();

        // Once the URL is present, Save closes the screen.
        assertTrue(settings.isFinishing());
        assertEquals("https://shop.example", cfg.getString("base_url", null));
        assertEquals("/kitchen", cfg.getString("endpoint_path", null));
        assertEquals("abc", cfg.getString("token", null));
        assertEquals("preview", cfg.getString("forced_driver", null));
        assertFalse(cfg.getBoolean("auto_print_enabled", true));
        assertEquals(72, cfg.getInt("print_paper_width_mm", 0));
        assertEquals(4, cfg.getInt("print_margin_mm", 0));
        assertEquals("custom", cfg.getString("print_template_preset", null));
        assertEquals("h1{color:red}", cfg.getString("print_custom_css", null));

        // Reopening restores the fields, and the width and CSS fields are shown again for the
        // stored choices.
        settings = open();
        assertEquals("https://shop.example", ((EditText) settings.findViewById(R.id.etBaseUrl)).getText().toString());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.tilPaperWidth).getVisibility());
        assertEquals("72", ((EditText) settings.findViewById(R.id.etPaperWidth)).getText().toString());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.tilCustomCss).getVisibility());
        assertTrue(((CompoundButton) settings.findViewById(R.id.rbDriverPreview)).isChecked());
    }

    @Test
    public void optionsFollowTheDriverAndMakersDrivers() {
        // A stored sunmi choice on a device not made by SUNMI is not shown: the SUNMI and iMin
        // options are disabled and Auto is checked. Auto shows the Bluetooth options and hides the
        // generic ones.
        cfg.edit().putString("forced_driver", "sunmi").commit();
        SettingsActivity settings = open();
        assertTrue(((CompoundButton) settings.findViewById(R.id.rbDriverAuto)).isChecked());
        assertFalse(settings.findViewById(R.id.rbDriverSunmi).isEnabled());
        assertFalse(settings.findViewById(R.id.rbDriverImin).isEnabled());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.btPrinterOptions).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.genericPrintOptions).getVisibility());

        // Generic hides the Bluetooth options, shows the generic ones, and turns auto print off
        // and disables it.
        settings.findViewById(R.id.rbDriverGeneric).performClick();
        assertEquals(View.GONE, settings.findViewById(R.id.btPrinterOptions).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.genericPrintOptions).getVisibility());
        CompoundButton autoPrint = settings.findViewById(R.id.swAutoPrint);
        assertFalse(autoPrint.isEnabled() || autoPrint.isChecked());

        // On a SUNMI device, the same stored choice is enabled and checked.
        ShadowBuild.setManufacturer("SUNMI");
        settings = open();
        assertTrue(settings.findViewById(R.id.rbDriverSunmi).isEnabled());
        assertTrue(((CompoundButton) settings.findViewById(R.id.rbDriverSunmi)).isChecked());
    }

    @Test
    public void bluetoothPickerAsksPermissionThenListsBondedPrinters() {
        // Two bonded devices, of which only the first is named; its address is also the saved
        // printer.
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("Kitchen printer");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(
                Set.of(printer, ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB")));
        cfg.edit().putString("bt_printer_address", "00:11:22:33:44:55").commit();

        SettingsActivity settings = open();
        Spinner picker = settings.findViewById(R.id.spnBtDevice);
        // Opening the screen asks for BLUETOOTH_CONNECT first. Until it is granted, the picker
        // holds a single entry rather than the bonded devices.
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT,
                shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(1, picker.getCount());

        // The permission is granted in the shadow before the result arrives, so the activity's own
        // check passes. 1001 is the request code the activity is expected to use.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        settings.onRequestPermissionsResult(1001, new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Three entries: the first one plus the two bonded devices. The saved printer is selected,
        // shown as its name, two spaces, then its address in brackets.
        assertEquals(3, picker.getCount());
        assertEquals("Kitchen printer  [00:11:22:33:44:55]", picker.getSelectedItem());

        type(settings, R.id.etBaseUrl, "https://shop.example");
        settings.findViewById(R.id.btnSave).performClick();
        // Save stores the address of the selected device.
        assertEquals("00:11:22:33:44:55", cfg.getString("bt_printer_address", null));
    }
}
