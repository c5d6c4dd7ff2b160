// Stand-in for the TalkingData statistics plug-in module, which can't be had here: counts
// sessions and foreground time locally.
package com.lanberix.funcell.sdk.takingdata.api;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

public class ThirdStats {
    private static Context appContext;
    private static int sessionCount;
    private static long foregroundMillis;
    private static long resumedAt = -1;

    public static void init(Activity activity) {
        appContext = activity.getApplicationContext();
    }

    public static void onResume() {
        sessionCount++;
        resumedAt = SystemClock.elapsedRealtime();
    }

    public static void onPause() {
        if (resumedAt >= 0) {
            foregroundMillis += SystemClock.elapsedRealtime() - resumedAt;
            resumedAt = -1;
        }
    }

    public static int getSessionCount() {
        return sessionCount;
    }

    public static long getForegroundMillis() {
        return foregroundMillis;
    }
}
