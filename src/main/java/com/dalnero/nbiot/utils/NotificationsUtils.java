package com.dalnero.nbiot.utils;

import android.content.Context;
import android.content.res.Configuration;

public class NotificationsUtils {

    /**
     * Whether the notification shade is dark, i.e. the system is in night mode, so a custom
     * notification layout uses light text.
     */
    public static boolean isDarkNotiFicationBar(Context context) {
        int nightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightMode == Configuration.UI_MODE_NIGHT_YES;
    }
}
