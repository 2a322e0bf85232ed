package com.zalnovio.app.pages.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.pages.inbox.InputBoxFrag.InputBoxListener;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

/**
 * The Facebook actions of the pages, as the signed-in user: like, unlike and comment on a Graph
 * object. Each answers through the caller's RequestListener (off the UI thread) with the caller's
 * RequestEntry as state. The user is signed in, with the stored access token, before the first
 * action; the sign-in answers with ConduitFragAct.FACEBOOK_ACTIVITY_CODE.
 */
public class FacebookRequest {

	/**
	 * Null until init runs; getInstance returns null before that.
	 */
	private static FacebookRequest sInstance;

	private Facebook mFacebook;
	private AsyncFacebookRunner mRunner;

	/**
	 * One request the user made, handed back as the listener's state.
	 */
	public static class RequestEntry {

		/** Names of the request types, by type. */
		public static String[] POST_ACTIONS_TEXT = {"Like", "Comment", "Unlike"};

		private final String mObjectId;
		private final int mRequestType;

		/**
		 * @param type 0 like, 1 comment, 2 unlike
		 */
		public RequestEntry(String objectId, int type) {
			// Type indexes POST_ACTIONS_TEXT: 0 Like, 1 Comment, 2 Unlike.
			mObjectId = objectId;
			mRequestType = type;
		}

		public String getObjectId() {
			return mObjectId;
		}

		public int getRequestType() {
			return mRequestType;
		}
	}

	/**
	 * Creates the instance once; the session itself is made on first use, once the app's Facebook
	 * id and token are stored.
	 */
	public static void init(Activity activity) {
		if (sInstance == null) {
			sInstance = new FacebookRequest();
		}
	}

	public static FacebookRequest getInstance() {
		return sInstance;
	}

	/**
	 * Synchronized so concurrent first uses create one session and runner.
	 */
	private synchronized AsyncFacebookRunner getRunner() {
		if (mFacebook == null) {
			// The app id is read only when the session is first made; a later change is not seen.
			mFacebook = new Facebook(PreferencesWrapper.getStringValue("facebook_app_id", ""));
			mRunner = new AsyncFacebookRunner(mFacebook);
		}
		// Whenever the session is not valid, the stored token is read again.
		if (!mFacebook.isSessionValid()) {
			mFacebook.setAccessToken(PreferencesWrapper.getStringValue("access_token", null));
		}
		return mRunner;
	}

	/**
	 * Runs action once the user is signed in, signing in first when needed; a failed sign-in goes
	 * to the listener.
	 */
	private void signedIn(Activity activity, final RequestListener listener, final Object state, final Runnable action) {
		// Makes sure mFacebook and mRunner exist before authorize and before the action uses
		// mRunner.
		getRunner();
		mFacebook.authorize(activity, ConduitFragAct.FACEBOOK_ACTIVITY_CODE, new Facebook.DialogListener() {
			@Override
			public void onComplete(Bundle values) {
				// The action runs only here, after a completed sign-in.
				action.run();
			}

			@Override
			public void onFacebookError(FacebookError e) {
				listener.onFacebookError(e, state);
			}
		});
	}

	/**
	 * Result of the sign-in activity (request code ConduitFragAct.FACEBOOK_ACTIVITY_CODE).
	 */
	public void onAuthrizationDone(int requestCode, int resultCode, Intent data) {
		// Ignores other request codes and any result before a session exists.
		if (requestCode == ConduitFragAct.FACEBOOK_ACTIVITY_CODE && mFacebook != null) {
			mFacebook.authorizeCallback(requestCode, resultCode, data);
		}
	}

	/**
	 * Reads a Graph path (GET) with the stored token; reading needs no sign-in.
	 */
	public void readGraph(String graphPath, Bundle params, RequestListener listener) {
		// No state: readers get null as the listener's state.
		getRunner().request(graphPath, params, "GET", listener, null);
	}

	public void likeItem(final String objectId, final RequestListener listener, final RequestEntry state, Activity activity) {
		signedIn(activity, listener, state, new Runnable() {
			@Override
			public void run() {
				mRunner.request(objectId + "/likes", new Bundle(), "POST", listener, state);
			}
		});
	}

	public void unlikeItem(final String objectId, final RequestListener listener, final RequestEntry state, Activity activity) {
		signedIn(activity, listener, state, new Runnable() {
			@Override
			public void run() {
				// Same path as likeItem; DELETE removes the like.
				mRunner.request(objectId + "/likes", new Bundle(), "DELETE", listener, state);
			}
		});
	}

	/**
	 * Asks for a comment in the activity's input box and posts it on the object.
	 */
	public void showDialog(final String objectId, final RequestListener listener, final RequestEntry state, Activity activity) {
		// The activity must be a ConduitFragAct; another type throws here, before sign-in starts.
		final ConduitFragAct conduitAct = (ConduitFragAct) activity;
		signedIn(activity, listener, state, new Runnable() {
			@Override
			public void run() {
				LocalizationManager loc = LocalizationManager.getInstance();
				conduitAct.showInputBox(loc.getTranslatedString("HtmlTextFacebookCommentHint", null, null), "",
						loc.getTranslatedString("HtmlTextFacebookAddCommentButton", null, null), new InputBoxListener() {
					@Override
					public void sendButtonClicked(String text) {
						// Hidden before the request, so the box is gone whatever the result.
						conduitAct.hideInputBox();
						Bundle params = new Bundle();
						params.putString("message", text);
						mRunner.request(objectId + "/comments", params, "POST", listener, state);
					}
				});
			}
		});
	}

	/**
	 * Shows text as a toast; may be called from any thread. Without an activity (the caller's
	 * fragment was left before its request ended) nothing is shown.
	 */
	public void showResultToast(final Activity activity, final String text) {
		if (activity == null) {
			return;
		}
		// A toast must be shown on the UI thread; called from it, runOnUiThread runs at once.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
