package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the Facebook SDK's session: the app id and the user's access token, and sign-in.
 * No sign-in service exists here, so authorize completes at once, on the caller's thread, with the
 * access token already set (the one the app stored); without one it fails.
 */
public class Facebook {

    /**
     * Told how a sign-in ended.
     */
    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);
    }

    private final String mAppId;
    private String mAccessToken;

    public Facebook(String appId) {
        mAppId = appId;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(String token) {
        mAccessToken = token;
    }

    public boolean isSessionValid() {
        // Ignores expiry, unlike the real SDK, which also rejects a token past its expiry time.
        return mAccessToken != null && mAccessToken.length() > 0;
    }

    /**
     * Signs the user in to the app; a sign-in activity would answer with activityCode. Here it
     * completes at once with the token held.
     */
    public void authorize(Activity activity, int activityCode, DialogListener listener) {
        if (isSessionValid()) {
            listener.onComplete(new Bundle());
        } else {
            listener.onFacebookError(new FacebookError("no access token for app " + mAppId));
        }
    }

    /**
     * Takes the result of the sign-in activity. authorize starts none here, so nothing is pending.
     */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }
}
