/*
 * Static helpers that build a Bundle and log one standard Firebase Analytics event through the
 * analytics instance the caller passes in.
 */
package com.selrifen.v5;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Login and sign-up events sent to Firebase Analytics.
 */
public class GMOFBEventTracking {

    public static void trackEventLogin(FirebaseAnalytics analytics, String method, String userId) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.METHOD, method);
        // Uses a custom key, not a FirebaseAnalytics.Param constant as the method parameter does.
        bundle.putString("user_id", userId);
        analytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
    }

    public static void trackSignUp(FirebaseAnalytics analytics) {
        analytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, new Bundle());
    }
}
