/*
 * Parses a push payload JSON string into a tree of plain objects: a device code and variant at the
 * top, then optional initial-notification and in-app blocks with their buttons and actions. The
 * nested classes have no setters; richPushObjFromJsonStr fills their private fields directly while
 * walking result, pushData, initial and inApp, and hands button lists to buildButtons, action
 * lists to parseActions and single actions to buildAction. Integer codes from the JSON are mapped
 * onto the two enums by lookup methods that fall back to a default for unknown values. Actions,
 * with their type and meta, can be written to and read back from an Android Parcel.
 */
package com.zalnovio.app.gcm;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalnovio.app.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RichPushObj {

	/**
	 * JSON key names used by the parser; the keys display, type, actions, meta, pageID, itemID and
	 * tabID are written inline where they are read.
	 */
	private static final String HTML = "html";
	private static final String DEFAULT_ACTION = "defaultAction";
	private static final String IN_APP = "inApp";
	private static final String KEY_PUSH_DATA = "pushData";
	private static final String KEY_TITLE = "title";
	private static final String KEY_VARIANT = "variant";
	private static final String KEY_RESULT = "result";
	private static final String KEY_INITIAL = "initial";
	private static final String KEY_TEXT = "text";
	private static final String KEY_ICON_URL = "iconUrl";
	private static final String KEY_IMAGE_URL = "imageUrl";
	private static final String LONG_TEXT = "longText";
	private static final String KEY_DEVICE = "device";
	private static final String KEY_BUTTONS = "buttons";

	private String variant;

	private int device;

	/**
	 * Null unless pushData held an initial or an inApp object.
	 */
	private PushDataObj pushDataObj;

	public String getVariant() {
		return variant;
	}

	public int getDevice() {
		return device;
	}

	public PushDataObj getPushDataObj() {
		return pushDataObj;
	}

	public static class PushDataObj {
		/**
		 * Each of these is null when pushData has no matching initial or inApp object.
		 */
		private InitialObj mInitialObj;
		private InAppObj mInAppObj;

		public InitialObj getInitialObj() {
			return mInitialObj;
		}

		public InAppObj getInAppObj() {
			return mInAppObj;
		}
	}

	public static class InitialObj {
		private String mTitle;
		private String mText;
		private String mIconUrl;
		private String mImageUrl;
		private String mLongText;
		/**
		 * Null when defaultAction is absent, empty when it is neither an object nor an array, and
		 * holds one action when it is a single object.
		 */
		private ArrayList<RichPushAction> mRichPushActions;
		/**
		 * Never null once this object has been built by the parser; empty when the initial block
		 * has no buttons array.
		 */
		private ArrayList<RichPushButton> mRichPushButtons;

		public String getTitle() {
			return mTitle;
		}

		public String getText() {
			return mText;
		}

		public String getIconUrl() {
			return mIconUrl;
		}

		public String getImageUrl() {
			return mImageUrl;
		}

		public String getLongText() {
			return mLongText;
		}

		public ArrayList<RichPushAction> getRichPushActions() {
			return mRichPushActions;
		}

		public ArrayList<RichPushButton> getRichPushButtons() {
			return mRichPushButtons;
		}
	}

	public static class RichPushButton {
		private String mTitle;
		private String mIconUrl;
		/**
		 * Never null for buttons built by buildButtons; empty when the button has no actions
		 * array.
		 */
		private ArrayList<RichPushAction> mRichPushActions;

		public String getTitle() {
			return mTitle;
		}

		public String getIconUrl() {
			return mIconUrl;
		}

		public ArrayList<RichPushAction> getRichPushActions() {
			return mRichPushActions;
		}
	}

	/**
	 * Only this class, RichPushActionType and RichPushActionMeta are Parcelable; buttons and the
	 * other holders cannot be parceled.
	 */
	public static class RichPushAction implements Parcelable {
		private RichPushActionType mRichPushActionType;
		private RichPushActionMeta mRichPushActionMeta;

		public RichPushActionType getRichPushActionType() {
			return mRichPushActionType;
		}

		public RichPushActionMeta getRichPushActionMeta() {
			return mRichPushActionMeta;
		}

		/**
		 * readValue can rebuild the type and meta because writeValue records each Parcelable's
		 * class, so the matching CREATOR is found through the given class loader.
		 */
		public static final Parcelable.Creator<RichPushAction> CREATOR = new Parcelable.Creator<RichPushAction>() {
			@Override
			public RichPushAction createFromParcel(Parcel source) {
				// Read the values in the order they were written
				RichPushActionType richPushActionType = (RichPushActionType) source
						.readValue(getClass().getClassLoader());
				RichPushActionMeta richPushActionMeta = (RichPushActionMeta) source
						.readValue(getClass().getClassLoader());
				RichPushAction richPushAction = new RichPushAction();
				richPushAction.mRichPushActionType = richPushActionType;
				richPushAction.mRichPushActionMeta = richPushActionMeta;
				return richPushAction;
			}

			@Override
			public RichPushAction[] newArray(int size) {
				return new RichPushAction[size];
			}
		};

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel parcel, int flags) {
			// Both go through writeValue, so a null type or meta is written as a null marker and
			// reads back as null.
			parcel.writeValue(mRichPushActionType);
			parcel.writeValue(mRichPushActionMeta);
		}

	}

	public enum RichPushActionType implements Parcelable {
		OPEN_APP, NAVIGATE_TO_PAGE, PLAY_AUDIO, PLAY_VIDEO;
		/**
		 * JSON codes 1 to 4 select the constants; 0, which optInt returns for a missing type, and
		 * any other value fall back to OPEN_APP. These codes are one higher than the ordinals used
		 * when parceling, so PLAY_AUDIO is code 3 but ordinal 2.
		 */
		public static RichPushActionType getRichPushActionTypeForInt(
				int actionInt) {
			RichPushActionType richPushActionType;
			switch (actionInt) {
			case 1:
				richPushActionType = OPEN_APP;
				break;
			case 2:
				richPushActionType = NAVIGATE_TO_PAGE;
				break;
			case 3:
				richPushActionType = PLAY_AUDIO;
				break;
			case 4:
				richPushActionType = PLAY_VIDEO;
				break;
			default:
				richPushActionType = OPEN_APP;
				break;
			}
			return richPushActionType;
		}

		public static final Parcelable.Creator<RichPushActionType> CREATOR = new Parcelable.Creator<RichPushActionType>() {
			@Override
			public RichPushActionType createFromParcel(Parcel source) {
				// Decodes the ordinal written by writeToParcel, so reordering or inserting
				// constants changes which constant an already written parcel decodes to.
				return RichPushActionType.values()[source.readInt()];
			}

			@Override
			public RichPushActionType[] newArray(int size) {
				return new RichPushActionType[size];
			}

		};

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel parcel, int flags) {
			parcel.writeInt(ordinal());
		}
	}

	public static class RichPushActionMeta implements Parcelable {
		/**
		 * Raw values of pageID, itemID and tabID from the action's meta object, or null when a key
		 * or the whole meta object is missing.
		 */
		private String mPageId;
		private String mItemId;
		private String mTabId;

		public String getPageId() {
			return mPageId;
		}

		public String getItemId() {
			return mItemId;
		}

		public String getTabId() {
			return mTabId;
		}

		/**
		 * Reads the three ids in the order writeToParcel writes them: page, item, tab; changing
		 * one side alone would swap the ids.
		 */
		public static final Parcelable.Creator<RichPushActionMeta> CREATOR = new Parcelable.Creator<RichPushActionMeta>() {
			@Override
			public RichPushActionMeta createFromParcel(Parcel in) {
				RichPushActionMeta richPushActionMeta = new RichPushActionMeta();
				richPushActionMeta.mPageId = (String) in
						.readValue(getClass().getClassLoader());
				richPushActionMeta.mItemId = (String) in
						.readValue(getClass().getClassLoader());
				richPushActionMeta.mTabId = (String) in
						.readValue(getClass().getClassLoader());
				return richPushActionMeta;
			}

			@Override
			public RichPushActionMeta[] newArray(int size) {
				return new RichPushActionMeta[size];
			}

		};

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel parcel, int flags) {
			parcel.writeValue(mPageId);
			parcel.writeValue(mItemId);
			parcel.writeValue(mTabId);
		}
	}

	public static class InAppObj {
		private String mTitle;
		/**
		 * Always set once the in-app block is parsed; FULL_SCREEN only for a display value of 2.
		 */
		private RichPushInAppDisplayType mDisplay;
		private String mHtml;
		private ArrayList<RichPushButton> mRichPushButtons;

		public RichPushInAppDisplayType getDisplay() {
			return mDisplay;
		}

		public String getTitle() {
			return mTitle;
		}

		public String getHtml() {
			return mHtml;
		}

		public ArrayList<RichPushButton> getRichPushButtons() {
			return mRichPushButtons;
		}
	}

	public enum RichPushInAppDisplayType {
		DIALOG, FULL_SCREEN;

		public static RichPushInAppDisplayType getRichPushInAppDisplayTypeForInt(
				int displayInt) {
			RichPushInAppDisplayType richPushInAppDisplayType;
			switch (displayInt) {
			case 1:
				richPushInAppDisplayType = DIALOG;
				break;
			case 2:
				richPushInAppDisplayType = FULL_SCREEN;
				break;
			default:
				richPushInAppDisplayType = DIALOG;
				break;
			}
			return richPushInAppDisplayType;
		}
	}

	/**
	 * Returns null when the string has no result object or fails to parse; otherwise returns an
	 * object whose push data may still be null. Every block is optional, and a missing string key
	 * leaves its field null.
	 */
	public static RichPushObj richPushObjFromJsonStr(String jsonStr) {
		RichPushObj richPushObj = null;
		try {
			JSONObject jsonResultObject = new JSONObject(jsonStr);

			if (jsonResultObject != null) {
				JSONObject jsonObject = jsonResultObject.optJSONObject(KEY_RESULT);
				if (jsonObject != null) {
					richPushObj = new RichPushObj();
					// A missing or non-numeric device value gives 2.
					richPushObj.device = jsonObject.optInt(KEY_DEVICE, 2);
					richPushObj.variant = (String) jsonObject.opt(KEY_VARIANT);

					JSONObject pushDataJson = jsonObject.optJSONObject(KEY_PUSH_DATA);
					if (pushDataJson != null) {
						PushDataObj pushDataObj = new PushDataObj();

						JSONObject initialJson = pushDataJson.optJSONObject(KEY_INITIAL);
						if (initialJson != null) {
							pushDataObj.mInitialObj = new InitialObj();
							pushDataObj.mInitialObj.mTitle = (String) initialJson.opt(KEY_TITLE);
							pushDataObj.mInitialObj.mText = (String) initialJson.opt(KEY_TEXT);
							pushDataObj.mInitialObj.mIconUrl = (String) initialJson.opt(KEY_ICON_URL);
							pushDataObj.mInitialObj.mImageUrl = (String) initialJson.opt(KEY_IMAGE_URL);
							pushDataObj.mInitialObj.mLongText = (String) initialJson.opt(LONG_TEXT);

							// defaultAction may be a single action object or an array of them, and
							// both end up as a list; for example {"type":2} becomes one
							// NAVIGATE_TO_PAGE action.
							Object actionDataJson = initialJson.opt(DEFAULT_ACTION);
							if (actionDataJson != null) {
								pushDataObj.mInitialObj.mRichPushActions = new ArrayList<RichPushAction>();

								if (actionDataJson instanceof JSONObject) {

									RichPushAction richPushAction = buildAction((JSONObject) actionDataJson);
									pushDataObj.mInitialObj.mRichPushActions
											.add(richPushAction);
								} else if (actionDataJson instanceof JSONArray) {
									parseActions(
											pushDataObj.mInitialObj.mRichPushActions,
											(JSONArray) actionDataJson);
								}
							}
							// Created even without a buttons array, so callers get an empty list
							// instead of null.
							pushDataObj.mInitialObj.mRichPushButtons = new ArrayList<RichPushButton>();

							buildButtons(pushDataObj.mInitialObj.mRichPushButtons,
									initialJson.optJSONArray(KEY_BUTTONS));
						}

						JSONObject inAppJson = pushDataJson.optJSONObject(IN_APP);
						if (inAppJson != null) {
							pushDataObj.mInAppObj = new InAppObj();
							pushDataObj.mInAppObj.mTitle = (String) inAppJson.opt(KEY_TITLE);
							pushDataObj.mInAppObj.mHtml = (String) inAppJson.opt(HTML);
							// "display" is read as a number or a numeric string. For example, "2"
							// gives FULL_SCREEN and "1" gives DIALOG; a missing one gives DIALOG.
							pushDataObj.mInAppObj.mDisplay = RichPushInAppDisplayType
									.getRichPushInAppDisplayTypeForInt(inAppJson
											.optInt("display"));
							// Likewise created even when the in-app block has no buttons array.
							pushDataObj.mInAppObj.mRichPushButtons = new ArrayList<RichPushButton>();

							buildButtons(pushDataObj.mInAppObj.mRichPushButtons,
									inAppJson.optJSONArray(KEY_BUTTONS));
						}

						// The parsed push data is attached when an initial or an inApp block is
						// present.
						if (initialJson != null || inAppJson != null) {
							richPushObj.pushDataObj = pushDataObj;
						}
					}
				}
			}

		} catch (JSONException e) {
			// A JSONException, such as one raised for malformed input, is logged and the method
			// returns null.
			richPushObj = null;
			Utils.Log.e(RichPushObj.class.getSimpleName(), "Exception while creating rich object", e);
		}
		return richPushObj;
	}

	/**
	 * Appends one RichPushButton per element of the JSON array, in array order, each with its own
	 * action list taken from the element's actions array. Does nothing when either argument is
	 * null, and each element is read as an object.
	 */
	private static void buildButtons(ArrayList<RichPushButton> buttonsArray,
			JSONArray buttonsJsonArray) {
		if (buttonsJsonArray != null && buttonsArray != null) {
			RichPushButton richPushButton;
			JSONObject buttonJsonObj;
			for (int i = 0; i < buttonsJsonArray.length(); i++) {
				buttonJsonObj = buttonsJsonArray.optJSONObject(i);
				richPushButton = new RichPushButton();

				richPushButton.mTitle = (String) buttonJsonObj.opt(KEY_TITLE);
				richPushButton.mIconUrl = (String) buttonJsonObj.opt(KEY_ICON_URL);
				richPushButton.mRichPushActions = new ArrayList<RichPushObj.RichPushAction>();
				parseActions(richPushButton.mRichPushActions,
						buttonJsonObj.optJSONArray("actions"));
				buttonsArray.add(richPushButton);
			}
		}
	}

	/**
	 * Appends one action per object element, in order, and skips elements that are not objects;
	 * does nothing when either argument is null. For example [{"type":4}, "x"] adds a single
	 * PLAY_VIDEO action.
	 */
	private static void parseActions(ArrayList<RichPushAction> actionsArray,
			JSONArray actions) {
		if (actionsArray != null && actions != null) {
			RichPushAction richPushAction;
			JSONObject actionDataJson;
			for (int j = 0; j < actions.length(); j++) {
				actionDataJson = actions.optJSONObject(j);
				if (actionDataJson != null) {
					richPushAction = buildAction(actionDataJson);
					actionsArray.add(richPushAction);
				}
			}
		}
	}

	/**
	 * The "type" is expected as a number or a numeric string, for example "3" for PLAY_AUDIO; a
	 * missing one gives OPEN_APP. The meta object is always created, so getRichPushActionMeta() is
	 * never null. Without a "meta" block, its ids stay null.
	 */
	private static RichPushAction buildAction(JSONObject actionDataJson) {
		RichPushAction richPushAction;
		JSONObject actionMetaData;
		richPushAction = new RichPushAction();
		richPushAction.mRichPushActionType = RichPushActionType
				.getRichPushActionTypeForInt(actionDataJson.optInt("type"));
		richPushAction.mRichPushActionMeta = new RichPushActionMeta();

		actionMetaData = actionDataJson.optJSONObject("meta");
		if (actionMetaData != null) {
			richPushAction.mRichPushActionMeta.mPageId = (String) actionMetaData
					.opt("pageID");
			richPushAction.mRichPushActionMeta.mItemId = (String) actionMetaData
					.opt("itemID");
			richPushAction.mRichPushActionMeta.mTabId = (String) actionMetaData
					.opt("tabID");
		}
		return richPushAction;
	}

}
