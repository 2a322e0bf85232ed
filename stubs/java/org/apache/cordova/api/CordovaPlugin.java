package org.apache.cordova.api;

import android.content.Intent;

/**
 * Stand-in for the Cordova 2.x plug-in base class, with the one member the host calls.
 */
public class CordovaPlugin {

    /**
     * Receives the result of an activity the plug-in started through
     * CordovaInterface.startActivityForResult. Plug-ins override it; the base ignores the result.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }
}
