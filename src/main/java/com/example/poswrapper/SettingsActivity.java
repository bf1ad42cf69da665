/*
 * Runs a settings screen that reads and writes the "pos_cfg" shared preferences: server URL,
 * endpoint path, token, print driver, auto-print flag, paper width, margin, receipt template,
 * custom CSS and a paired Bluetooth printer address. onCreate loads the stored values into the
 * views, wires listeners and fills three spinners, and the driver radio group decides which option
 * panels are visible. Save requires a URL, writes every key in one editor and closes the screen.
 * Test Print writes only the printing keys and prints a built-in sample order through
 * PrinterManager. A license section shows either the licensed state or the remaining trial prints,
 * and is refreshed on create, after a successful activation and on every resume.
 */
package com.example.poswrapper;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Views that helper methods read after onCreate are kept in fields; views used only by click
 * handlers stay as locals captured by the lambdas.
 */
public class SettingsActivity extends AppCompatActivity {
    private SharedPreferences prefs;
    private SwitchCompat swAutoPrint;
    private Spinner spnPaperWidth, spnTemplate, spnBtDevice;
    private TextInputLayout tilPaperWidth, tilCustomCss;
    private EditText etPaperWidth, etPrintMargin, etCustomCss;
    private LinearLayout genericPrintOptions;
    private LinearLayout btPrinterOptions;

    /**
     * Lets onRequestPermissionsResult tell the Bluetooth permission reply apart from any other
     * permission request.
     */
    private static final int REQUEST_BT_PERMISSION = 1001;

    /**
     * Matches the manufacturer case-insensitively, so "sunmi" and "Sunmi" both count, and the null
     * check returns false rather than throwing. Being static, it can be called without an
     * instance.
     */
    static boolean isSunmiDevice() {
        return Build.MANUFACTURER != null && 
               Build.MANUFACTURER.equalsIgnoreCase("SUNMI");
    }

    static boolean isIminDevice() {
        return Build.MANUFACTURER != null && 
               Build.MANUFACTURER.equalsIgnoreCase("IMIN");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Every key this screen reads or writes lives in this one file, and the spinner and save
        // helpers use this field, so it must be assigned before any of them run.
        prefs = getSharedPreferences("pos_cfg", MODE_PRIVATE);

        EditText etBaseUrl = findViewById(R.id.etBaseUrl);
        EditText etPath = findViewById(R.id.etPath);
        EditText etToken = findViewById(R.id.etToken);
        RadioGroup rgDriver = findViewById(R.id.rgDriver);

        RadioButton rbDriverAuto = findViewById(R.id.rbDriverAuto);
        RadioButton rbDriverSunmi = findViewById(R.id.rbDriverSunmi);
        RadioButton rbDriverImin = findViewById(R.id.rbDriverImin);
        RadioButton rbDriverEscpos = findViewById(R.id.rbDriverEscpos);
        RadioButton rbDriverGeneric = findViewById(R.id.rbDriverGeneric);
        RadioButton rbDriverPreview = findViewById(R.id.rbDriverPreview);

        // Enable/disable SUNMI radio button based on device manufacturer
        boolean isSunmi = isSunmiDevice();
        // On other hardware the vendor radio button is disabled and relabelled, so the vendor
        // driver cannot be picked by hand.
        rbDriverSunmi.setEnabled(isSunmi);
        if (!isSunmi) {
            rbDriverSunmi.setText("📠 SUNMI device (not detected)");
        }

        // Enable/disable IMIN radio button based on device manufacturer
        boolean isImin = isIminDevice();
        rbDriverImin.setEnabled(isImin);
        if (!isImin) {
            rbDriverImin.setText("📠 iMin device (not detected)");
        }

        // These fields must be assigned before updateDriverDependentOptions and the spinner setup
        // below, which read them.
        swAutoPrint = findViewById(R.id.swAutoPrint);
        spnPaperWidth = findViewById(R.id.spnPaperWidth);
        tilPaperWidth = findViewById(R.id.tilPaperWidth);
        etPaperWidth = findViewById(R.id.etPaperWidth);
        etPrintMargin = findViewById(R.id.etPrintMargin);
        spnTemplate = findViewById(R.id.spnTemplate);
        tilCustomCss = findViewById(R.id.tilCustomCss);
        etCustomCss = findViewById(R.id.etCustomCss);
        genericPrintOptions = findViewById(R.id.genericPrintOptions);
        btPrinterOptions = findViewById(R.id.btPrinterOptions);
        spnBtDevice = findViewById(R.id.spnBtDevice);
        Button btnSave = findViewById(R.id.btnSave);

        // Load existing
        etBaseUrl.setText(prefs.getString("base_url", ""));
        etPath.setText(prefs.getString("endpoint_path", "/pos"));
        etToken.setText(prefs.getString("token", ""));
        etPrintMargin.setText(String.valueOf(prefs.getInt("print_margin_mm", 2)));
        swAutoPrint.setChecked(prefs.getBoolean("auto_print_enabled", true));

        // Set driver selection with fallback for unavailable drivers
        String currentDriver = prefs.getString("forced_driver", "auto");
        // A stored "sunmi" or "imin" on hardware from another maker shows Auto as checked, and so
        // does any unknown string. The stored value stays as it is until Save writes whatever is
        // checked, which is then "auto".
        switch (currentDriver) {
            case "sunmi":
                if (isSunmi) {
                    rbDriverSunmi.setChecked(true);
                } else {
                    rbDriverAuto.setChecked(true);
                }
                break;
            case "imin":
                if (isImin) {
                    rbDriverImin.setChecked(true);
                } else {
                    rbDriverAuto.setChecked(true);
                }
                break;
            case "escpos":
                rbDriverEscpos.setChecked(true);
                break;
            case "generic":
                rbDriverGeneric.setChecked(true);
                break;
            case "preview":
                rbDriverPreview.setChecked(true);
                break;
            default:
                rbDriverAuto.setChecked(true);
                break;
        }

        // Called once before the listener is attached, so the panels already match the restored
        // driver; after that the listener keeps them in sync with each change.
        updateDriverDependentOptions(rgDriver);
        rgDriver.setOnCheckedChangeListener((group, checkedId) -> updateDriverDependentOptions(group));

        // Setup spinners
        setupBluetoothDeviceSpinner();
        setupPaperWidthSpinner();
        setupTemplateSpinner();

        // The text fields and the radio group are locals, so the lambda captures them and passes
        // them to saveSettings.
        btnSave.setOnClickListener(v -> saveSettings(etBaseUrl, etPath, etToken, rgDriver));

        Button btnTestPrint = findViewById(R.id.btnTestPrint);
        // The test uses the driver checked right now, even if it has not been saved.
        btnTestPrint.setOnClickListener(v -> testPrint(rgDriver));

        // --- License section ---
        TextView tvLicenseStatus = findViewById(R.id.tvLicenseStatus);
        TextView tvLicenseExpiry = findViewById(R.id.tvLicenseExpiry);
        TextInputLayout tilLicenseEmail = findViewById(R.id.tilLicenseEmail);
        EditText etLicenseEmail = findViewById(R.id.etLicenseEmail);
        TextInputLayout tilLicenseKey = findViewById(R.id.tilLicenseKey);
        EditText etLicenseKey = findViewById(R.id.etLicenseKey);
        Button btnActivateLicense = findViewById(R.id.btnActivateLicense);

        // Shows the license state as soon as the screen is built; onResume runs it again
        // afterwards.
        updateLicenseUI(tvLicenseStatus, tvLicenseExpiry, tilLicenseEmail, tilLicenseKey, btnActivateLicense);

        // Email and key are trimmed and must both be non-empty. Only VALID and GRACE_PERIOD
        // refresh the section, which then hides the inputs; EXPIRED and INVALID leave the form in
        // place for another try.
        btnActivateLicense.setOnClickListener(v -> {
            String email = etLicenseEmail.getText().toString().trim();
            String key = etLicenseKey.getText().toString().trim();

            if (email.isEmpty()) {
                Toast.makeText(this, "Please enter your license email", Toast.LENGTH_SHORT).show();
                return;
            }
            if (key.isEmpty()) {
                Toast.makeText(this, "Please enter a license key", Toast.LENGTH_SHORT).show();
                return;
            }

            // Activation runs synchronously on the UI thread, and result.status alone picks the
            // toast text.
            LicenseValidator.Result result = PrintGatekeeper.activateLicense(this, key, email);
            switch (result.status) {
                case VALID:
                    Toast.makeText(this, "License activated — unlimited printing!", Toast.LENGTH_LONG).show();
                    updateLicenseUI(tvLicenseStatus, tvLicenseExpiry, tilLicenseEmail, tilLicenseKey, btnActivateLicense);
                    break;
                case GRACE_PERIOD:
                    Toast.makeText(this, "License activated (expires " + result.expiryDate + " — please renew)", Toast.LENGTH_LONG).show();
                    updateLicenseUI(tvLicenseStatus, tvLicenseExpiry, tilLicenseEmail, tilLicenseKey, btnActivateLicense);
                    break;
                case EXPIRED:
                    Toast.makeText(this, "This license has expired. Please renew.", Toast.LENGTH_LONG).show();
                    break;
                case INVALID:
                    Toast.makeText(this, "Invalid license key or email. Please check and try again.", Toast.LENGTH_LONG).show();
                    break;
            }
        });
    }

    /**
     * The premium branch shows the licensed status and, when an expiry is stored, re-verifies the
     * stored key and email against the public key to detect a grace period. The other branch shows
     * the trial count and the activation inputs.
     */
    private void updateLicenseUI(TextView tvStatus, TextView tvExpiry,
                                 TextInputLayout tilEmail, TextInputLayout tilKey,
                                 Button btnActivate) {
        if (SecurityProvider.isPremium(this)) {
            String email = PrintGatekeeper.getLicenseEmail(this);
            String expiry = PrintGatekeeper.getLicenseExpiry(this);
            tvStatus.setText("Status: Licensed — unlimited printing ✓");
            tvStatus.setTextColor(0xFF2E7D32);

            // When the stored expiry is empty, tvExpiry keeps whatever visibility and text it had
            // before.
            if (!expiry.isEmpty()) {
                tvExpiry.setVisibility(View.VISIBLE);
                // Check if in grace period
                LicenseValidator.Result cachedResult = LicenseValidator.verify(
                        SecurityProvider.getLicenseKey(this),
                        email,
                        new SecurityProvider().getPublicKey());
                // A grace period replaces the text and colour of both lines; any other result
                // shows the expiry date followed by the license email.
                if (cachedResult.status == LicenseValidator.LicenseStatus.GRACE_PERIOD) {
                    tvExpiry.setText("⚠ Expired " + expiry + " — renew within 14 days");
                    tvExpiry.setTextColor(0xFFE65100);
                    tvStatus.setText("Status: Licensed (grace period) ⚠");
                    tvStatus.setTextColor(0xFFE65100);
                } else {
                    tvExpiry.setText("Expires: " + expiry + " • " + email);
                    tvExpiry.setTextColor(0xFF666666);
                }
            }

            // Once licensed, the email, key and activate controls are hidden, so activation cannot
            // be repeated from here.
            tilEmail.setVisibility(View.GONE);
            tilKey.setVisibility(View.GONE);
            btnActivate.setVisibility(View.GONE);
        } else {
            // Trial mode shows the remaining print count, for example "Status: Free Trial (3
            // prints remaining)", and makes the activation inputs visible again.
            int remaining = PrintGatekeeper.getRemainingPrints(this);
            tvStatus.setText("Status: Free Trial (" + remaining + " prints remaining)");
            tvStatus.setTextColor(0xFF333333);
            tvExpiry.setVisibility(View.GONE);
            tilEmail.setVisibility(View.VISIBLE);
            tilKey.setVisibility(View.VISIBLE);
            btnActivate.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refresh license UI when returning from background
        TextView tvLicenseStatus = findViewById(R.id.tvLicenseStatus);
        TextView tvLicenseExpiry = findViewById(R.id.tvLicenseExpiry);
        TextInputLayout tilLicenseEmail = findViewById(R.id.tilLicenseEmail);
        TextInputLayout tilLicenseKey = findViewById(R.id.tilLicenseKey);
        Button btnActivateLicense = findViewById(R.id.btnActivateLicense);
        updateLicenseUI(tvLicenseStatus, tvLicenseExpiry, tilLicenseEmail, tilLicenseKey, btnActivateLicense);
    }

    /**
     * Spinner positions map to widths as 0=58, 1=80, 2=210 and 3=custom, and getSelectedPaperWidth
     * relies on the same order. A saved width of 100 selects position 3 and puts "100" in the
     * custom field.
     */
    private void setupPaperWidthSpinner() {
        List<String> options = new ArrayList<>();
        options.add("58mm (Standard Thermal)");
        options.add("80mm (Wide Thermal)");
        options.add("210mm (A4 Desktop)");
        options.add("Custom Width...");

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, options);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnPaperWidth.setAdapter(adapter);

        int savedWidth = prefs.getInt("print_paper_width_mm", 58);
        if (savedWidth == 58) spnPaperWidth.setSelection(0);
        else if (savedWidth == 80) spnPaperWidth.setSelection(1);
        else if (savedWidth == 210) spnPaperWidth.setSelection(2);
        else {
            spnPaperWidth.setSelection(3);
            tilPaperWidth.setVisibility(View.VISIBLE);
            etPaperWidth.setText(String.valueOf(savedWidth));
        }

        // Shows the custom width field only at position 3 and hides it for any preset.
        spnPaperWidth.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                tilPaperWidth.setVisibility(position == 3 ? View.VISIBLE : View.GONE);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    /**
     * The template positions 0 to 3 map to "classic", "modern", "contrast" and "custom", and
     * saveSettings uses the same order to write the preset key.
     */
    private void setupTemplateSpinner() {
        List<String> options = new ArrayList<>();
        options.add("Classic Thermal (Mono)");
        options.add("Modern Sans (Large)");
        options.add("High Contrast (Kitchen)");
        options.add("Custom CSS...");

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, options);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnTemplate.setAdapter(adapter);

        String savedTemplate = prefs.getString("print_template_preset", "classic");
        // Unknown or missing preset names fall back to "Classic". Stored custom CSS is always loaded,
        // so Save keeps it while another preset is selected.
        etCustomCss.setText(prefs.getString("print_custom_css", ""));
        switch (savedTemplate) {
            case "modern": spnTemplate.setSelection(1); break;
            case "contrast": spnTemplate.setSelection(2); break;
            case "custom":
                spnTemplate.setSelection(3);
                tilCustomCss.setVisibility(View.VISIBLE);
                break;
            default: spnTemplate.setSelection(0); break;
        }

        spnTemplate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The custom CSS field is visible only while "Custom CSS..." is selected; its text
                // is kept while hidden.
                tilCustomCss.setVisibility(position == 3 ? View.VISIBLE : View.GONE);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    // Stored Bluetooth addresses aligned with spinner items (index 0 = empty / no printer)
    private final List<String> btAddresses = new ArrayList<>();

    /**
     * requestPermissions returns at once and the answer arrives later, so on Android 12 and above
     * without permission the first fill holds only the placeholder until
     * onRequestPermissionsResult fills the list again.
     */
    private void setupBluetoothDeviceSpinner() {
        if (!hasBtPermission()) {
            requestBtPermission();
        }
        populateBtDevices();
    }

    private boolean hasBtPermission() {
        // BLUETOOTH_CONNECT is a runtime permission only from API 31 (S); earlier versions treat
        // access as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return true; // pre-Android 12
    }

    private void requestBtPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.BLUETOOTH_CONNECT },
                    REQUEST_BT_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_BT_PERMISSION) {
            // A denial, or an empty result when the dialog is dismissed, leaves the
            // placeholder-only list from the first fill.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                populateBtDevices();
            }
        }
    }

    /**
     * Builds the labels and btAddresses in lockstep, so spinner position i always maps to
     * btAddresses.get(i). The list is cleared first because this runs again after a permission
     * grant.
     */
    private void populateBtDevices() {
        List<String> names = new ArrayList<>();
        btAddresses.clear();

        // Always show option to deselect
        names.add("(No printer selected)");
        btAddresses.add("");

        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        if (bt != null && hasBtPermission()) {
            // A SecurityException from the bonded-device query is swallowed; the spinner keeps the
            // placeholder plus any devices added before the throw.
            try {
                Set<BluetoothDevice> paired = bt.getBondedDevices();
                for (BluetoothDevice device : paired) {
                    String name = device.getName();
                    // Devices without a name fall back to their address, so the label becomes the
                    // address followed by the same address in brackets.
                    if (name == null) name = device.getAddress();
                    names.add(name + "  [" + device.getAddress() + "]");
                    btAddresses.add(device.getAddress());
                }
            } catch (SecurityException e) {
                // Permission denied — leave spinner with placeholder
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnBtDevice.setAdapter(adapter);

        // Pre-select the previously saved address
        String savedAddress = prefs.getString("bt_printer_address", "");
        // A saved "" matches the placeholder at index 0. An address that is no longer paired gives
        // -1, so the selection stays at position 0 and a later Save would store "".
        int idx = btAddresses.indexOf(savedAddress);
        if (idx >= 0) spnBtDevice.setSelection(idx);
    }

    /**
     * Generic shows its own print options and forces auto-print off and disabled. ESC/POS and Auto
     * show the Bluetooth printer panel. Moving away from Generic enables the switch again but does
     * not restore its earlier checked state.
     */
    private void updateDriverDependentOptions(RadioGroup rgDriver) {
        int checkedId = rgDriver.getCheckedRadioButtonId();
        boolean isGeneric = checkedId == R.id.rbDriverGeneric;
        boolean isEscpos = (checkedId == R.id.rbDriverEscpos || checkedId == R.id.rbDriverAuto);

        genericPrintOptions.setVisibility(isGeneric ? View.VISIBLE : View.GONE);
        btPrinterOptions.setVisibility(isEscpos ? View.VISIBLE : View.GONE);

        swAutoPrint.setEnabled(!isGeneric);
        if (isGeneric) swAutoPrint.setChecked(false);
    }

    /**
     * Only the URL is required and it is trimmed. Path and token are stored exactly as typed,
     * including an empty string.
     */
    private void saveSettings(EditText etUrl, EditText etPath, EditText etToken, RadioGroup rgDriver) {
        String url = etUrl.getText().toString().trim();
        if (url.isEmpty()) {
            Toast.makeText(this, "URL is required", Toast.LENGTH_SHORT).show();
            return;
        }

        String driver = resolveSelectedDriver(rgDriver);
        int width = getSelectedPaperWidth();

        // Any spinner position other than 1 to 3 keeps "classic".
        String template = "classic";
        switch (spnTemplate.getSelectedItemPosition()) {
            case 1: template = "modern"; break;
            case 2: template = "contrast"; break;
            case 3: template = "custom"; break;
        }

        int margin = 2;
        // An empty or non-numeric margin keeps the default of 2; "5" is stored as 5.
        try { margin = Integer.parseInt(etPrintMargin.getText().toString()); } catch (Exception ignored) {}

        // Save selected printer address
        int btIdx = spnBtDevice.getSelectedItemPosition();
        // The bounds check turns an invalid position such as -1 (no selection) into an empty
        // address instead of an index error.
        String btAddress = (btIdx >= 0 && btIdx < btAddresses.size()) ? btAddresses.get(btIdx) : "";

        // apply updates the in-memory preferences at once and writes to disk in the background.
        // Custom CSS is saved even when another template is selected, so switching back to Custom
        // restores it.
        prefs.edit()
                .putString("base_url", url)
                .putString("endpoint_path", etPath.getText().toString())
                .putString("token", etToken.getText().toString())
                .putString("forced_driver", driver)
                .putBoolean("auto_print_enabled", swAutoPrint.isChecked())
                .putInt("print_paper_width_mm", width)
                .putInt("print_margin_mm", margin)
                .putString("print_template_preset", template)
                .putString("print_custom_css", etCustomCss.getText().toString())
                .putString("bt_printer_address", btAddress)
                .apply();

        Toast.makeText(this, "Settings Saved", Toast.LENGTH_SHORT).show();
        // Closing the screen after a successful save returns to the previous activity; a missing
        // URL returns before this point and keeps the screen open.
        finish();
    }

    /**
     * Inverse of the switch in onCreate: each radio id maps to its stored driver string, and no
     * selection (-1) or an unknown id falls back to "auto".
     */
    private String resolveSelectedDriver(RadioGroup rgDriver) {
        int checkedId = rgDriver.getCheckedRadioButtonId();

        if (checkedId == R.id.rbDriverAuto) {
            return "auto";
        } else if (checkedId == R.id.rbDriverSunmi) {
            return "sunmi";
        } else if (checkedId == R.id.rbDriverImin) {
            return "imin";
        } else if (checkedId == R.id.rbDriverEscpos) {
            return "escpos";
        } else if (checkedId == R.id.rbDriverGeneric) {
            return "generic";
        } else if (checkedId == R.id.rbDriverPreview) {
            return "preview";
        } else {
            return "auto";
        }
    }

    /**
     * Only the driver, margin, paper width and Bluetooth address are written, so the test uses the
     * stored template, CSS, URL and token. The margin parse falls back to 2 exactly as in
     * saveSettings.
     */
    private void testPrint(RadioGroup rgDriver) {
        // Save current print settings so the test uses them
        String driver = resolveSelectedDriver(rgDriver);
        int margin = 2;
        try { margin = Integer.parseInt(etPrintMargin.getText().toString()); } catch (Exception ignored) {}
        int btIdx = spnBtDevice.getSelectedItemPosition();
        String btAddress = (btIdx >= 0 && btIdx < btAddresses.size()) ? btAddresses.get(btIdx) : "";
        prefs.edit()
             .putString("forced_driver", driver)
             .putInt("print_margin_mm", margin)
             .putInt("print_paper_width_mm", getSelectedPaperWidth())
             .putString("bt_printer_address", btAddress)
             .apply();

        // Each test creates its own PrinterManager. Its destroy is posted to the main looper to
        // run 5000 ms after printOrder returns, and the Handler holds the reference until then.
        PrinterManager pm = new PrinterManager(this);
        pm.printOrder(getTestOrderJson());
        new Handler(Looper.getMainLooper()).postDelayed(pm::destroy, 5000);
    }

    /**
     * Custom width is parsed from the text field with 58 as the fallback: "72" gives 72 and "" or
     * "abc" gives 58. Any position outside 0 to 3 also gives 58.
     */
    private int getSelectedPaperWidth() {
        switch (spnPaperWidth.getSelectedItemPosition()) {
            case 0: return 58;
            case 1: return 80;
            case 2: return 210;
            case 3: 
                try {
                    return Integer.parseInt(etPaperWidth.getText().toString());
                } catch (Exception e) {
                    return 58;
                }
            default: return 58;
        }
    }

    /**
     * Builds the sample order JSON by hand: site_name and id at the top, then a _sections array
     * with five objects, each having a key and a label. Four of them carry fields of
     * key/label/value strings, and the items section carries entries with qty, name, a numeric
     * total, optional extras and an optional sku.
     */
    private String getTestOrderJson() {
        // The sample figures agree with each other: the item totals 18.50 + 9.95 + 8.85 + 7.50
        // make the 44.80 subtotal, and adding 3.58 tax and 2.00 tip gives the 50.38 total.
        return "{" +
                "\"site_name\": \"Bella Cucina\"," +
                "\"id\": \"1042\"," +
                "\"_sections\": [" +

                // ── Order information ──────────────────────────────
                "{" +
                "  \"key\": \"core\"," +
                "  \"label\": \"Order\"," +
                "  \"fields\": [" +
                "    {\"key\": \"id\", \"label\": \"Order Number\", \"value\": \"1042\"}," +
                "    {\"key\": \"status\", \"label\": \"Order Status\", \"value\": \"processing\"}," +
                "    {\"key\": \"date\", \"label\": \"Date / Time\", \"value\": \"08.04.2026, 12:30\"}," +
                "    {\"key\": \"payment_method\", \"label\": \"Payment Method\", \"value\": \"Cash on pickup\"}," +
                "    {\"key\": \"delivery_method\", \"label\": \"Method\", \"value\": \"dine-in\"}" +
                "  ]" +
                "}," +

                // ── Order items ────────────────────────────────────
                "{" +
                "  \"key\": \"items\"," +
                "  \"label\": \"Items\"," +
                "  \"items\": [" +
                "    {\"qty\": 2, \"name\": \"Margherita Pizza\", \"total\": 18.50," +
                "      \"extras\": [\"Extra cheese\", \"Thin crust\"], \"sku\": \"PIZ-MARG-001\"}," +
                "    {\"qty\": 1, \"name\": \"Caesar Salad\", \"total\": 9.95," +
                "      \"extras\": [\"No croutons\"]}," +
                "    {\"qty\": 3, \"name\": \"Sparkling Water\", \"total\": 8.85," +
                "      \"extras\": [\"Lemon slice\"]}," +
                "    {\"qty\": 1, \"name\": \"Tiramisu\", \"total\": 7.50}" +
                "  ]" +
                "}," +

                // ── Totals ─────────────────────────────────────────
                "{" +
                "  \"key\": \"totals\"," +
                "  \"label\": \"Totals\"," +
                "  \"fields\": [" +
                "    {\"key\": \"subtotal\", \"label\": \"Subtotal\", \"value\": \"44.80\"}," +
                "    {\"key\": \"discount\", \"label\": \"Discount\", \"value\": \"0\"}," +
                "    {\"key\": \"fees\", \"label\": \"Fees\", \"value\": \"0\"}," +
                "    {\"key\": \"tax\", \"label\": \"Tax / VAT\", \"value\": \"3.58\"}," +
                "    {\"key\": \"tip\", \"label\": \"Tip\", \"value\": \"2.00\"}," +
                "    {\"key\": \"total\", \"label\": \"Total\", \"value\": \"50.38\"}" +
                "  ]" +
                "}," +

                // ── Customer details ───────────────────────────────
                "{" +
                "  \"key\": \"customer\"," +
                "  \"label\": \"Customer\"," +
                "  \"fields\": [" +
                "    {\"key\": \"customer_name\", \"label\": \"Customer Name\", \"value\": \"Jane Doe\"}," +
                "    {\"key\": \"customer_email\", \"label\": \"Customer Email\", \"value\": \"jane.doe@example.com\"}," +
                "    {\"key\": \"customer_phone\", \"label\": \"Customer Phone\", \"value\": \"+1 555 0100\"}" +
                "  ]" +
                "}," +

                // ── Additional information ─────────────────────────
                "{" +
                "  \"key\": \"additional\"," +
                "  \"label\": \"Additional Information\"," +
                "  \"fields\": [" +
                "    {\"key\": \"table_number\", \"label\": \"Table Number\", \"value\": \"14\"}," +
                "    {\"key\": \"guest_count\", \"label\": \"Guests\", \"value\": \"4\"}" +
                "  ]" +
                "}" +

                "]" +  // end _sections
                "}";
    }
}
