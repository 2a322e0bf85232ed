/*
 * Declares the analytics contract: one method accepts built AnalyticsBuilderObject records,
 * another accepts a key/value map. The nested interfaces hold integer codes for categories,
 * actions, action statuses, social activities and share providers. Some codes have matching string
 * labels and some do not. The top-level string constants name map keys.
 */
package com.zalnovio.app.Analytics;

import java.util.HashMap;

/**
 * Singleton interface for analytics module 
 * 
 * Analytics clients can register an analytics record at any time. The analytics record is an object built (via the Builder)
 * as an {@link AnalyticsBuilderObject}.
 */
public interface IAnalytics {

	/**
	 * Type_Key and ActionSocialActivityType.Action_Social_Activity_Type_Key share the value
	 * "type", so both would write to the same entry in one map.
	 */
	String Type_Key = "type";
	String Usage_TimeStamp = "timestamp";
	String Usage_EventType = "eventType";
	String Usage_Meta = "meta";
	String GA_Tracker_ID = "gaTrackerID";
	String Loading_Time_KEY = "loadingTime";
	String Tab_Index_KEY = "tabIndex";
	String Tab_Id_KEY = "viewId";
	String Page_Type_KEY = "pageType";
	String Page_Label_KEY = "label";
	String Page_Id_KEY = "pageId";
	String Push_Message_Id_KEY = "messageID";
	String Data_Key = "data";
	
	/**
	 * Adds an analytics record built from the given object.
	 * @param builder
	 */
	void addGlobalAnalyticsRecord(AnalyticsBuilderObject builder);
	
	void setData(HashMap<String, Object> data);
	
	/**
	 * Categories are codes 0 and 1, each with a display label.
	 */
	public static interface AnalyticsCategory {
		
		String Category_Key = "category_key";
		int Category_Nav	 = 0;
		String Category_Nav_KEY = "Navigation";
		int Category_Social = 1;
		String Category_Social_KEY = "Social";
	}
	
	/**
	 * Action codes run 0 to 15 with no repeats. Only some actions have a _KEY label, and the *_Key
	 * names here name map keys rather than codes.
	 */
	public static interface AnalyticsAction {
	    
		String Action_Key 	 = "action_key";
		
		int Action_Unknown   	 = 0;
		
		int Action_PageChanged   = 1;
		String Action_PageChanged_KEY = "PageChanged";
		
		int Action_OpenLink  = 2;
		String Action_OpenLink_pageSubType_Key = "pageSubType";
		int Action_Push_Received = 3;
		String Action_Push_Received_KEY = "push_received";
		int Action_SocialLogin = 4;
		int Action_SocialShare = 5;	
		
		int Action_TabChanged  = 6;
		String Action_TabChanged_KEY = "TabChanged"; 
				
		int Action_AdClicked   = 7;
		
		int Action_FirstLoad   = 8;		
		/**
		 * A key name for the URL value. It sits among the FirstLoad constants but is not an action
		 * code.
		 */
		String Action_Url_Key= "url";
		String Action_FirstLoad_KEY = "FirstLoad";
		
		int Action_ExternalContentShown  = 9;
		int Action_CouponClaimed = 10;
		int Action_CardPunched = 11;
		
		int Action_SocialActivity = 12;  
		
		int Action_Contact = 13;
		
		int Action_Refresh = 14;
		String Action_Refresh_KEY = "Refresh";
		
		int Action_ShowMore = 15;
		String Action_ShowMore_KEY = "ShowMore";
		String Action_Share_KEY = "Share";

		/**
		 * Start, Success and Fail are 0, 1 and 2, stored under the "status" key.
		 */
		public static interface ActionStatus {
			String Status = "status"; 
			int Start = 0;
			int Success = 1;
			int Fail = 2;
		}
		/**
		 * Activity codes 0 to 3, each paired with a label string.
		 */
		public static interface ActionSocialActivityType {
			String Action_Social_Activity_Type_Key = "type";
			int Unknown = 0;
			int Like = 1;
			int Unlike = 2;
			int AddComment = 3;
			
			String Action_Unknown_KEY = "Unknown";
			String Action_Like_KEY = "Like";
			String Action_UnLike_KEY = "UnLike";
			String Action_AddComment_KEY = "Comment";
		}
	}
	
	/**
	 * Share providers use codes 0 to 4, each with a label. The first three strings are map key
	 * names.
	 */
	public static interface AnalyticsSocialProviderType {
		String Action_Social_Provider_Type_KEY = "socialProviderType";
		String Action_Share_Provider_Type_KEY = "shareType";
		String Action_Share_Social_ID_KEY = "objectId";
		
		int Action_Share_Type_UnKnown = 0;
		String Action_Share_Type_UnKnown_KEY = "Unknown";
		
		int Action_Share_Type_Facebook = 1;
		String Action_Share_Type_Facebook_KEY = "Facebook";
		
		int Action_Share_Type_Email = 2;
		String Action_Share_Type_Email_KEY = "Email";
		
		int Action_Share_Type_Twitter = 3;
		String Action_Share_Type_Twitter_KEY = "Twitter";
		
		int Action_Share_Type_Other = 4;
		String Action_Share_Type_Other_KEY = "Other";
	}

}
