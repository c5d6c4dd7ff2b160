// Stand-in for the push plug-in module, which can't be had here: makes the notification channel.
package com.lanberix.funcell.sdk.push.api;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

public class ThirdPush {
    public static final String CHANNEL_ID = "push_messages";
    private static final ThirdPush INSTANCE = new ThirdPush();

    public static ThirdPush Instance() {
        return INSTANCE;
    }

    public void init(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationChannel channel =
                new NotificationChannel(CHANNEL_ID, "Push messages", NotificationManager.IMPORTANCE_DEFAULT);
        activity.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }
}
