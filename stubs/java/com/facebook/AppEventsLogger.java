package com.facebook;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Facebook SDK's app-events logger. No app-events service exists here, so the
 * activation (install) event is only written to the log, tagged with the app id.
 */
public class AppEventsLogger {

    /**
     * Reports that the app was activated (installed or first opened) for the Facebook app id.
     */
    public static void activateApp(Context context, String applicationId) {
        Log.i("AppEventsLogger", "activateApp " + applicationId + " by " + context.getPackageName());
    }
}
