package com.lenovo.smartpan.utils.mediaplayer;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

/**
 * Whether the user allows this app's notifications (the player's controls live in one).
 */
public class NotificationUtil {

    /**
     * Any failure while reading the setting counts as disabled.
     */
    public static boolean isNotifyEnabled(Context context) {
        try {
            return NotificationManagerCompat.from(context).areNotificationsEnabled();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
