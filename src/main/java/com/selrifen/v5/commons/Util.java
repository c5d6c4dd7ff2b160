/*
 * Static helpers: the Facebook app id resource, a SHA-1 hex digest of a string, and a check for a
 * connected active network.
 */
package com.selrifen.v5.commons;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.selrifen.v5.R;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Util {

    public static String getFacebookAppId(Context context) {
        return context.getString(R.string.facebook_app_id);
    }

    /** The SHA-1 of the UTF-8 text, as lower-case hex. */
    public static String SHA1(String text) {
        try {
            // Hashes the string's UTF-8 bytes, so non-ASCII text hashes the same on every device.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Formatting a negative byte with %02x adds 256 first, so -1 becomes "ff". The
                // 20-byte digest therefore always gives 40 lower-case hex characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-1 is a digest every Java platform must support, so this wraps a checked
            // exception into an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns null when there is no active network, which counts as not connected.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
