/*
 * Fingerprints the app's signing certificate with SHA-256 and returns it as hex, or null when any
 * step fails.
 */
package com.fendenia.ursasdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import java.security.MessageDigest;

public class SignatureUtils {

    /**
     * The SHA-256 of the app's signing certificate as lower-case hex, or null when it can't be read.
     */
    public static String getSha256(Context context) {
        try {
            Signature[] signatures = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            // Only the first signature is hashed; SHA-256 gives 32 bytes, so the result is 64 hex
            // characters.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking keeps each byte in 0 to 255, e.g. -1 prints as ff, so every byte gives
                // exactly two digits.
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            Log.e("SignatureUtils", e.toString());
            return null;
        }
    }
}
