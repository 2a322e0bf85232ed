package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the GCM client library's broadcast receiver: a push broadcast (RECEIVE or
 * REGISTRATION) starts the app's gcm.GCMIntentService with the broadcast's action and extras.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent.getAction());
        // Always {package}.gcm.GCMIntentService here; the real receiver defaults to
        // {package}.GCMIntentService and lets a subclass name another class.
        service.setClassName(context, context.getPackageName() + ".gcm.GCMIntentService");
        if (intent.getExtras() != null) {
            service.putExtras(intent.getExtras());
        }
        context.startService(service);
    }
}
