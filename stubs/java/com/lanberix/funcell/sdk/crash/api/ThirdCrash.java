// Stand-in for the crash-report plug-in module, which can't be had here: writes uncaught
// exceptions to <filesDir>/crash/crash-<millis>.txt, then passes them on.
package com.lanberix.funcell.sdk.crash.api;

import android.app.Activity;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

public class ThirdCrash {
    private static final ThirdCrash INSTANCE = new ThirdCrash();

    public static ThirdCrash Instance() {
        return INSTANCE;
    }

    public void init(Activity activity) {
        File dir = new File(activity.getFilesDir(), "crash");
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            dir.mkdirs();
            File file = new File(dir, "crash-" + System.currentTimeMillis() + ".txt");
            try (PrintWriter out = new PrintWriter(file, "UTF-8")) {
                out.println(thread.getName());
                error.printStackTrace(out);
            } catch (IOException ignored) {
            }
            if (previous != null) {
                previous.uncaughtException(thread, error);
            }
        });
    }
}
