package org.apache.cordova.api;

import android.app.Activity;
import android.content.Intent;

import java.util.concurrent.ExecutorService;

/**
 * Stand-in for the Cordova 2.x plug-in API: what the activity hosting the Cordova web view offers
 * its plug-ins.
 */
public interface CordovaInterface {

    /** Starts an activity whose result goes to the plug-in's onActivityResult. */
    void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode);

    /** Sets the plug-in that receives the next activity result. */
    void setActivityResultCallback(CordovaPlugin plugin);

    /** The hosting activity. */
    Activity getActivity();

    /** Sends a message to the plug-ins; returns what one of them answers, or null. */
    Object onMessage(String id, Object data);

    /** The pool plug-ins run their background work on. */
    ExecutorService getThreadPool();
}
