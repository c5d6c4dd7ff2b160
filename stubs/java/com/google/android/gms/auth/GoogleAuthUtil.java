// Stand-in for Google sign-in (Play services), which can't be had here: tokens.
// The stand-in server resolves "gg-" + email to the Google user with that email.
// An account that a test marks needs the user's consent, on the sign-in screen, before its token.
package com.google.android.gms.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInActivity;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class GoogleAuthUtil {
    private static final Set<String> needConsent = new HashSet<>();

    /** Only a test's own call: this account's next token needs the user's consent first. */
    public static void requireConsentForTesting(String accountName) {
        needConsent.add(accountName);
    }

    /** The user allowed this account's token on the consent screen. */
    public static void consent(String accountName) {
        needConsent.remove(accountName);
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (accountName == null || accountName.isEmpty()) {
            throw new GoogleAuthException("No account name");
        }
        if (needConsent.contains(accountName)) {
            throw new UserRecoverableAuthException("Consent required", new Intent(context, GoogleSignInActivity.class)
                    .putExtra(GoogleSignInActivity.EXTRA_CONSENT, accountName));
        }
        return "gg-" + accountName;
    }
}
