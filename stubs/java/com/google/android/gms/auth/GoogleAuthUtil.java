// Stand-in for Google sign-in (Play services), which can't be had here: tokens.
// The stand-in server resolves "gg-" + email to the Google user with that email.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public class GoogleAuthUtil {
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (accountName == null || accountName.isEmpty()) {
            throw new GoogleAuthException("No account name");
        }
        return "gg-" + accountName;
    }
}
