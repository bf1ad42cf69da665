package com.example.poswrapper;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDate;
import java.util.Base64;

/**
 * LicenseValidator
 * ────────────────
 * Checks a licence key offline. A key is base64url(payload) + "." + base64url(signature), the
 * payload UTF-8 JSON {"email": "...", "expiry": "YYYY-MM-DD"} signed with SHA256withRSA.
 */
public class LicenseValidator {

    /** Days after the expiry date during which a licence still prints. */
    static final int GRACE_DAYS = 14;

    public enum LicenseStatus { VALID, GRACE_PERIOD, EXPIRED, INVALID }

    public static class Result {
        public final LicenseStatus status;
        /** The key's expiry date, "YYYY-MM-DD"; empty for an INVALID key. */
        public final String expiryDate;

        Result(LicenseStatus status, String expiryDate) {
            this.status = status;
            this.expiryDate = expiryDate;
        }
    }

    /**
     * A key whose signature fails, whose payload can't be read or whose email differs (after trim,
     * ignoring case) is INVALID. Otherwise it is VALID up to and including the expiry day, in its
     * GRACE_PERIOD for the 14 days after, then EXPIRED.
     */
    public static Result verify(String key, String email, String publicKeyBase64) {
        try {
            String[] parts = key.trim().split("\\.");
            if (parts.length != 2) return new Result(LicenseStatus.INVALID, "");
            byte[] payload = Base64.getUrlDecoder().decode(parts[0]);

            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyBase64)));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(publicKey);
            signature.update(payload);
            if (!signature.verify(Base64.getUrlDecoder().decode(parts[1]))) {
                return new Result(LicenseStatus.INVALID, "");
            }

            JSONObject license = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            if (!license.getString("email").trim().equalsIgnoreCase(email.trim())) {
                return new Result(LicenseStatus.INVALID, "");
            }
            String expiry = license.getString("expiry");
            LocalDate expiryDay = LocalDate.parse(expiry);
            LocalDate today = LocalDate.now();
            if (!today.isAfter(expiryDay)) return new Result(LicenseStatus.VALID, expiry);
            if (!today.isAfter(expiryDay.plusDays(GRACE_DAYS))) {
                return new Result(LicenseStatus.GRACE_PERIOD, expiry);
            }
            return new Result(LicenseStatus.EXPIRED, expiry);
        } catch (Exception e) {
            return new Result(LicenseStatus.INVALID, "");
        }
    }
}
