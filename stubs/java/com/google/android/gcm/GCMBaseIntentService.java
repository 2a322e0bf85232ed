package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the GCM client library's base push service. The push cloud is not rebuilt here:
 * whatever delivers a push intent (the broadcast receiver below, or a test) starts the app's
 * subclass with it, and this base hands it on, on the service's worker thread: REGISTRATION to
 * onRegistered ("registration_id"), onUnregistered ("unregistered") or onError ("error"); any
 * other (RECEIVE, or a push given as bare extras) to onMessage.
 */
public abstract class GCMBaseIntentService extends IntentService {

    private static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

    /**
     * @param senderIds the sender ids the app registers for; the first also names the worker thread
     */
    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService-" + (senderIds.length > 0 ? senderIds[0] : ""));
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        if (ACTION_REGISTRATION.equals(intent.getAction())) {
            if (intent.getStringExtra("registration_id") != null) {
                onRegistered(context, intent.getStringExtra("registration_id"));
            } else if (intent.getStringExtra("unregistered") != null) {
                onUnregistered(context, intent.getStringExtra("unregistered"));
            } else {
                onError(context, intent.getStringExtra("error"));
            }
        } else {
            // Every other action lands in onMessage here; the real library passes only RECEIVE
            // there.
            onMessage(context, intent);
        }
    }

    protected abstract void onError(Context context, String errorId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);
}
