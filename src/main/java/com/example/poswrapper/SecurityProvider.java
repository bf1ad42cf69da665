/*
 * Keeps license state and the print counter in an encrypted preferences file, which is opened once
 * and shared through the volatile sPrefs. Every static accessor goes through getEncryptedPrefs and
 * swallows any exception. Callers therefore see false, an empty string or zero when the file or
 * its key cannot be opened, and writes are silently skipped. Writes use apply, which updates
 * in-memory values at once and saves to disk in the background.
 */
package com.example.poswrapper;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Locale;

/**
 * SecurityProvider
 * ────────────────
 * Manages encrypted shared preferences using AndroidX Security.
 * Used to store license keys, verification status and the print count securely.
 */
public class SecurityProvider {

    // Server public key (Base64 encoded X.509)
    public static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAxvvCktKRdJWwo3fPBrYlji+eEwtthh6xWd+w9kqaS+q2jzZ2tkZ8tMmgiDZ1PXAEkAwnn6pr/RjMOhbCcwz6muBNbLDisyapOVglfzM711pe7B0HFthp/VCrKt+/jXnsmLw5j2O6oItCN+ImwtRUhnm7/7lky3M2ub40peJqFl0j4lRIcr/m14gZqVVqc+E1w2XW5WUcsrwi5TYdClT0szKctiK7OD1aLRNBJoeS3T7LM2e4HK8I/nVPTVagLwoIDjhrbjk+D8Cn5mEcljb+poGeUNt5aZ5NC9NlUe44BLbPALDePljZ+AjnV3K29Log8wG/og8SNr3FUp2hNIPfTQIDAQAB";

    /**
     * Name of the encrypted file, kept apart from the plain pos_cfg preferences used by the other
     * classes.
     */
    private static final String PREFS_FILE = "secure_prefs";
    private static final String KEY_PREMIUM = "is_premium";
    private static final String KEY_LICENSE_EMAIL = "license_email";
    private static final String KEY_LICENSE_EXPIRY = "license_expiry";
    private static final String KEY_LICENSE_KEY = "license_key_stored";
    private static final String KEY_PRINT_COUNT = "print_count";

    /**
     * volatile so that a thread seeing a non-null value from the unsynchronised first check also
     * sees the fully built instance.
     */
    private static volatile SharedPreferences sPrefs;

    /**
     * Gets the EncryptedSharedPreferences instance (creates if needed)
     */
    public static SharedPreferences getEncryptedPrefs(Context context) throws GeneralSecurityException, IOException {
        // Double-checked locking: the outer check skips the lock once the instance exists, and the
        // inner one stops two threads that both saw null from creating it twice.
        if (sPrefs == null) {
            synchronized (SecurityProvider.class) {
                if (sPrefs == null) {
                    // The application context is used instead of the caller's, so the shared
                    // instance does not hold on to an activity.
                    Context appCtx = context.getApplicationContext();
                    // The master key lives in the Android Keystore. If building it or the
                    // preferences throws, sPrefs stays null and the next call tries again.
                    MasterKey masterKey = new MasterKey.Builder(appCtx)
                            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                            .build();
                    
                    // Preference names use AES256_SIV, which is deterministic, so the same name
                    // always maps to the same stored entry; values use AES256_GCM.
                    sPrefs = EncryptedSharedPreferences.create(
                            appCtx,
                            PREFS_FILE,
                            masterKey,
                            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                    );
                }
            }
        }
        return sPrefs;
    }

    /**
     * Instance accessor for the same constant that static callers read as PUBLIC_KEY.
     */
    public String getPublicKey() { return PUBLIC_KEY; }

    // ── Premium Status ────────────────────────────────────────────────────────

    /** Returns true if the stored premium flag is set */
    public static boolean isPremium(Context context) {
        try {
            SharedPreferences prefs = getEncryptedPrefs(context);
            return prefs.getBoolean(KEY_PREMIUM, false);
        } catch (Exception e) {
            // If encrypted prefs fail (e.g., Keystore error), default to false
            return false;
        }
    }

    /** Sets the premium status */
    public static void setPremium(Context context, boolean premium) {
        try {
            SharedPreferences prefs = getEncryptedPrefs(context);
            // If the file cannot be opened, the flag is left unchanged and the caller is not told.
            prefs.edit().putBoolean(KEY_PREMIUM, premium).apply();
        } catch (Exception e) {
            // Ignore
        }
    }

    // ── License Metadata ──────────────────────────────────────────────────────

    /** Store the full license details */
    public static void storeLicenseDetails(Context context, String email, String expiryDate, String licenseKey) {
        try {
            SharedPreferences prefs = getEncryptedPrefs(context);
            prefs.edit()
                    .putString(KEY_LICENSE_EMAIL, email.toLowerCase(Locale.ROOT).trim())
                    .putString(KEY_LICENSE_EXPIRY, expiryDate)
                    .putString(KEY_LICENSE_KEY, licenseKey)
                    .apply();
        } catch (Exception e) {
            // Ignore
        }
    }

    /** Get the stored license email */
    public static String getLicenseEmail(Context context) {
        try {
            // The same empty result is returned whether no email was ever stored or the file could
            // not be opened.
            return getEncryptedPrefs(context).getString(KEY_LICENSE_EMAIL, "");
        } catch (Exception e) {
            return "";
        }
    }

    /** Get the stored license expiry date */
    public static String getLicenseExpiry(Context context) {
        try {
            return getEncryptedPrefs(context).getString(KEY_LICENSE_EXPIRY, "");
        } catch (Exception e) {
            return "";
        }
    }

    /** Get the stored license key */
    public static String getLicenseKey(Context context) {
        try {
            return getEncryptedPrefs(context).getString(KEY_LICENSE_KEY, "");
        } catch (Exception e) {
            return "";
        }
    }

    /** Clear license and premium status */
    public static void clearLicense(Context context) {
        try {
            SharedPreferences prefs = getEncryptedPrefs(context);
            // premium is written as false rather than removed, and print_count is left alone, so
            // trial usage survives clearing a license.
            prefs.edit()
                    .putBoolean(KEY_PREMIUM, false)
                    .remove(KEY_LICENSE_EMAIL)
                    .remove(KEY_LICENSE_EXPIRY)
                    .remove(KEY_LICENSE_KEY)
                    .apply();
        } catch (Exception e) {
            // Ignore
        }
    }

    // ── Print Count Tracking ──────────────────────────────────────────────────

    /** Get total number of prints recorded on this device */
    public static int getPrintCount(Context context) {
        try {
            SharedPreferences prefs = getEncryptedPrefs(context);
            // Zero when the count was never written or when the file cannot be opened.
            return prefs.getInt(KEY_PRINT_COUNT, 0);
        } catch (Exception e) {
            return 0;
        }
    }

    /** Increment the print counter */
    public static void incrementPrintCount(Context context) {
        try {
            SharedPreferences prefs = getEncryptedPrefs(context);
            // For example, a stored 41 is written back as 42, and an absent count starts at 0 and
            // becomes 1.
            int current = prefs.getInt(KEY_PRINT_COUNT, 0);
            prefs.edit().putInt(KEY_PRINT_COUNT, current + 1).apply();
        } catch (Exception e) {
            // Ignore
        }
    }
}
