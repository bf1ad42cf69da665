/*
 * Robolectric tests for offline licence checks and the free print trial. They sign keys with an
 * RSA pair made once per class, check LicenseValidator's date windows and refusals, then drive
 * PrintGatekeeper and the dialogs and toasts that MainActivity and SettingsActivity show. Each
 * test starts from cleared encrypted preferences and a reset PrintServiceStandIn, so the print
 * count starts at zero and no jobs are recorded. Tests that go through the activities set the
 * count with setPrintCount and idle the main looper before reading what appeared.
 */
package com.example.poswrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.poswrapper.LicenseValidator.LicenseStatus;
import com.example.poswrapper.PrintGatekeeper.PrintStatus;
import com.example.poswrapper.host.PrintServiceStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.LocalDate;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {

    /**
     * Built in a static block because KeyPairGenerator throws checked exceptions; a failure is
     * rethrown as AssertionError so the class fails to load.
     */
    private static final KeyPair TEST_PAIR;
    static {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            TEST_PAIR = generator.generateKeyPair();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
    private static final String TEST_PUBLIC_KEY = Base64.getEncoder().encodeToString(TEST_PAIR.getPublic().getEncoded());

    private final Application app = RuntimeEnvironment.getApplication();

    /** A key signed with the test's own pair: it unlocks nothing in the app. */
    private static String key(String payloadJson) throws Exception {
        byte[] payload = payloadJson.getBytes(StandardCharsets.UTF_8);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(TEST_PAIR.getPrivate());
        signature.update(payload);
        // Both halves are unpadded base64url; the URL decoder the validator uses accepts input
        // without padding.
        Base64.Encoder base64url = Base64.getUrlEncoder().withoutPadding();
        return base64url.encodeToString(payload) + "." + base64url.encodeToString(signature.sign());
    }

    private static String key(String email, LocalDate expiry) throws Exception {
        // The payload is built by concatenation, so the email must not contain quotes; LocalDate
        // prints as YYYY-MM-DD, the form the validator parses.
        return key("{\"email\":\"" + email + "\",\"expiry\":\"" + expiry + "\"}");
    }

    private static LicenseStatus verify(String key, String email) {
        return LicenseValidator.verify(key, email, TEST_PUBLIC_KEY).status;
    }

    @Before
    public void freshTrial() throws Exception {
        // commit writes synchronously, so the cleared state is in place before the test body runs.
        SecurityProvider.getEncryptedPrefs(app).edit().clear().commit();
        PrintServiceStandIn.reset();
        app.getSharedPreferences("pos_cfg", Context.MODE_PRIVATE).edit()
                .putString("base_url", "https://shop.example").commit();
    }

    private void setPrintCount(int count) throws Exception {
        // Writes the count directly instead of calling recordPrint; the gatekeeper assertions
        // below rely on checkPrint seeing it.
        SecurityProvider.getEncryptedPrefs(app).edit().putInt("print_count", count).commit();
    }

    private AlertDialog printFromPage() {
        // Calls the page bridge on a fully set-up MainActivity with OrderFormatterTest's sample
        // order; work posted to the main thread only runs once the looper is idled.
        Robolectric.buildActivity(MainActivity.class).setup().get().new PrinterBridge().print(OrderFormatterTest.ORDER);
        ShadowLooper.idleMainLooper();
        // The latest dialog, or null when the print went through without asking.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String title(AlertDialog dialog) {
        // Reads the title from AppCompat's alertTitle view.
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    @Test
    public void keyIsValidThroughExpiryDayThenInGraceFor14DaysThenExpired() throws Exception {
        LocalDate today = LocalDate.now();
        // Expiry today: today is not after it, so VALID, with the date returned unchanged.
        LicenseValidator.Result result = LicenseValidator.verify(key("jane@example.com", today), "jane@example.com", TEST_PUBLIC_KEY);
        assertEquals(LicenseStatus.VALID, result.status);
        assertEquals(today.toString(), result.expiryDate);
        // One through 14 days past expiry fall in grace; at 15 days today is after expiry plus 14,
        // so EXPIRED.
        assertEquals(LicenseStatus.GRACE_PERIOD, verify(key("jane@example.com", today.minusDays(1)), "jane@example.com"));
        assertEquals(LicenseStatus.GRACE_PERIOD, verify(key("jane@example.com", today.minusDays(14)), "jane@example.com"));
        assertEquals(LicenseStatus.EXPIRED, verify(key("jane@example.com", today.minusDays(15)), "jane@example.com"));
    }

    @Test
    public void keyIsInvalidForOtherEmailBadSignatureOrGarbage() throws Exception {
        String key = key("Jane@Example.com", LocalDate.now().plusYears(1));
        // The payload's mixed-case email still matches, because both sides are trimmed and
        // compared ignoring case.
        assertEquals(LicenseStatus.VALID, verify(key, "  jane@example.COM "));
        assertEquals(LicenseStatus.INVALID, verify(key, "john@example.com"));

        String otherPayload = key("john@example.com", LocalDate.now().plusYears(1)).split("\\.")[0];
        // Another payload under this key's signature fails verification, even with the matching
        // email.
        assertEquals(LicenseStatus.INVALID, verify(otherPayload + "." + key.split("\\.")[1], "john@example.com"));
        // Correctly signed but with no "expiry", so getString throws and the catch gives INVALID.
        assertEquals(LicenseStatus.INVALID, verify(key("{\"email\":\"jane@example.com\"}"), "jane@example.com"));
        // No dot, so split yields one part.
        assertEquals(LicenseStatus.INVALID, verify("not-a-key", "jane@example.com"));
        // A key from the test pair does not verify against the app's own public key.
        assertEquals(LicenseStatus.INVALID,
                LicenseValidator.verify(key, "jane@example.com", SecurityProvider.PUBLIC_KEY).status);
    }

    @Test
    public void gatekeeperCountsTheTrialAndTrustsOnlyAVerifiedLicence() throws Exception {
        // Fresh count: 100 left, well above the warning threshold.
        assertEquals(PrintStatus.ALLOWED_TRIAL, PrintGatekeeper.checkPrint(app));
        assertEquals(100, PrintGatekeeper.getRemainingPrints(app));
        // 89 used leaves 11, still above 10; 90 used leaves exactly 10, the first count that
        // warns.
        setPrintCount(89);
        assertEquals(PrintStatus.ALLOWED_TRIAL, PrintGatekeeper.checkPrint(app));
        setPrintCount(90);
        assertEquals(PrintStatus.TRIAL_WARNING, PrintGatekeeper.checkPrint(app));
        PrintGatekeeper.recordPrint(app);
        // recordPrint took the count from 90 to 91.
        assertEquals(9, PrintGatekeeper.getRemainingPrints(app));
        // A count past 100 is clamped to 0 remaining, not a negative number.
        setPrintCount(105);
        assertEquals(PrintStatus.BLOCKED, PrintGatekeeper.checkPrint(app));
        assertEquals(0, PrintGatekeeper.getRemainingPrints(app));

        String testKey = key("jane@example.com", LocalDate.now().plusYears(1));
        // Activation refuses the test-signed key, so premium stays off.
        assertEquals(LicenseStatus.INVALID, PrintGatekeeper.activateLicense(app, testKey, "jane@example.com").status);
        assertFalse(SecurityProvider.isPremium(app));
        SecurityProvider.setPremium(app, true);
        SecurityProvider.storeLicenseDetails(app, "jane@example.com", "2099-01-01", testKey);
        // Forcing the premium flag with that key still blocks, because checkPrint verifies the
        // stored key against the app's public key and then falls back to the exhausted trial.
        assertEquals(PrintStatus.BLOCKED, PrintGatekeeper.checkPrint(app));
    }

    @Test
    public void trialPrintIsCountedAndToastSaysWhatIsLeft() {
        // Count 0: no dialog, the job goes straight to print and is counted.
        assertEquals(null, printFromPage());
        assertEquals("Free trial: 99 prints remaining", ShadowToast.getTextOfLatestToast());
        assertEquals(1, PrintServiceStandIn.jobs().size());
    }

    @Test
    public void nearTheEndPrintAnywayPrintsAndCounts() throws Exception {
        setPrintCount(90);
        // At 10 left the warning dialog holds the job until a button is pressed.
        AlertDialog warning = printFromPage();
        assertEquals("Trial Almost Over", title(warning));
        assertEquals(0, PrintServiceStandIn.jobs().size());
        // Here the negative button is the one that prints anyway.
        warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, PrintServiceStandIn.jobs().size());
        // Printing anyway also counts: 90 becomes 91, leaving 9.
        assertEquals(9, PrintGatekeeper.getRemainingPrints(app));
    }

    @Test
    public void trialEndedHoldsTheJobAndRefusesABadKey() throws Exception {
        setPrintCount(100);
        AlertDialog ended = printFromPage();
        assertEquals("Free Trial Ended", title(ended));
        // Dismissing the ended dialog prints nothing.
        ended.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, PrintServiceStandIn.jobs().size());

        ended = printFromPage();
        // The positive button leads to activation, which is refused, so the count stays exhausted
        // and nothing prints.
        ended.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Invalid license key. Please check and try again.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, PrintServiceStandIn.jobs().size());
        assertEquals(PrintStatus.BLOCKED, PrintGatekeeper.checkPrint(app));
    }

    @Test
    public void settingsPanelShowsTrialAndRefusesMissingOrBadInput() throws Exception {
        setPrintCount(30);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // 30 used out of 100 shows as 70 remaining.
        assertEquals("Status: Free Trial (70 prints remaining)",
                ((TextView) settings.findViewById(R.id.tvLicenseStatus)).getText().toString());
        View activate = settings.findViewById(R.id.btnActivateLicense);

        // Empty fields are checked in order, email first, then key.
        activate.performClick();
        assertEquals("Please enter your license email", ShadowToast.getTextOfLatestToast());
        ((EditText) settings.findViewById(R.id.etLicenseEmail)).setText("jane@example.com");
        activate.performClick();
        assertEquals("Please enter a license key", ShadowToast.getTextOfLatestToast());
        ((EditText) settings.findViewById(R.id.etLicenseKey)).setText(key("jane@example.com", LocalDate.now()));
        activate.performClick();
        assertEquals("Invalid license key or email. Please check and try again.", ShadowToast.getTextOfLatestToast());
        assertTrue(activate.getVisibility() == View.VISIBLE);
        assertFalse(SecurityProvider.isPremium(app));
    }
}
