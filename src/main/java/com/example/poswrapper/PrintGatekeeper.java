package com.example.poswrapper;

import android.content.Context;

/**
 * PrintGatekeeper
 * ───────────────
 * Decides whether a print may run: a stored licence that still verifies, or else the free trial
 * of 100 prints, counted in SecurityProvider's encrypted preferences.
 */
public class PrintGatekeeper {

    static final int FREE_PRINTS = 100;
    /** At this many prints left or fewer, the user is warned before each print. */
    static final int WARNING_THRESHOLD = 10;

    public enum PrintStatus { ALLOWED, ALLOWED_GRACE, ALLOWED_TRIAL, TRIAL_WARNING, BLOCKED }

    /** The premium flag counts only while the stored key still verifies for the stored email. */
    public static PrintStatus checkPrint(Context context) {
        if (SecurityProvider.isPremium(context)) {
            LicenseValidator.Result result = LicenseValidator.verify(
                    SecurityProvider.getLicenseKey(context),
                    SecurityProvider.getLicenseEmail(context),
                    SecurityProvider.PUBLIC_KEY);
            if (result.status == LicenseValidator.LicenseStatus.VALID) return PrintStatus.ALLOWED;
            if (result.status == LicenseValidator.LicenseStatus.GRACE_PERIOD) return PrintStatus.ALLOWED_GRACE;
        }
        int remaining = getRemainingPrints(context);
        if (remaining == 0) return PrintStatus.BLOCKED;
        if (remaining <= WARNING_THRESHOLD) return PrintStatus.TRIAL_WARNING;
        return PrintStatus.ALLOWED_TRIAL;
    }

    public static int getRemainingPrints(Context context) {
        return Math.max(0, FREE_PRINTS - SecurityProvider.getPrintCount(context));
    }

    public static void recordPrint(Context context) {
        SecurityProvider.incrementPrintCount(context);
    }

    public static String getLicenseExpiry(Context context) {
        return SecurityProvider.getLicenseExpiry(context);
    }

    public static String getLicenseEmail(Context context) {
        return SecurityProvider.getLicenseEmail(context);
    }

    /** Only a VALID or GRACE_PERIOD key sets premium and stores the licence details. */
    public static LicenseValidator.Result activateLicense(Context context, String key, String email) {
        LicenseValidator.Result result = LicenseValidator.verify(key, email, SecurityProvider.PUBLIC_KEY);
        if (result.status == LicenseValidator.LicenseStatus.VALID
                || result.status == LicenseValidator.LicenseStatus.GRACE_PERIOD) {
            SecurityProvider.storeLicenseDetails(context, email, result.expiryDate, key);
            SecurityProvider.setPremium(context, true);
        }
        return result;
    }
}
