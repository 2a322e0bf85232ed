/*
 * Shows a Facebook page feed as a list, with a header card for the page and one row per post, and
 * sends like, unlike and comment requests for those posts. processNewRowType builds a view holder
 * once for each new row view and stores it on the view's tag; bindRow then reads that holder to
 * fill the row and attach click actions. Each action passes this fragment to FacebookRequest as
 * the RequestListener, together with a RequestEntry as the state. onComplete uses that state to
 * find the matching feed item, update its like or comment state, write a Success or Fail analytics
 * record and refresh the adapter. The error callbacks only show a toast.
 */
package com.zalnovio.app.pages.facebook;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Pair;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.Analytics.IAnalytics.AnalyticsAction;
import com.zalnovio.app.Analytics.IAnalytics.AnalyticsAction.ActionSocialActivityType;
import com.zalnovio.app.Analytics.IAnalytics.AnalyticsAction.ActionStatus;
import com.zalnovio.app.Analytics.IAnalytics.AnalyticsCategory;
import com.zalnovio.app.Analytics.IAnalytics.AnalyticsSocialProviderType;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.facebook.data.IFacebookPageData.IFacebookFeedData;
import com.zalnovio.app.pages.facebook.data.IFacebookPageData.IFacebookFeedItemData;
import com.zalnovio.app.pages.facebook.data.IFacebookPageData.IFacebookHeader;
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.pages.generic.IFragmentListController;
import com.zalnovio.app.views.EllipsizingTextView;
import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookListFragment extends BaseListFragment<IFacebookFeedItemData> implements RequestListener{

	public FacebookListFragment(IFragmentListController controller) {
		super(controller);
	}

	@Override
	public Map<Integer, Pair<Integer, Integer>> getHeaderViewTypesMap() {
		// There is one header view type, key 0, which maps to a pair of left-to-right and
		// right-to-left layouts; getHeaderType returns 0 for every feed, so this entry is always
		// the one used.
		HashMap<Integer, Pair<Integer, Integer>> layouts = new HashMap<Integer, Pair<Integer,Integer>>();
		layouts.put(0, new Pair<Integer, Integer>(R.layout.facebook_list_header, R.layout.facebook_list_header_rtl));
		return layouts;
	}

	@Override
	public int getHeaderType(IPageData.IPageFeedData feedData) {
		return 0;
	}

	@Override
	public boolean bindHeaderView(View header, IPageData.IPageFeedData feedData,
			final int headerType) {
		// The cast assumes the active feed is Facebook feed data. A feed without a header entry
		// hides the header view through the else branch rather than leaving an earlier binding
		// visible.
		final IFacebookHeader facebookHeaderEntry = ((IFacebookFeedData)feedData).getHeader();
		if(facebookHeaderEntry != null){
			header.setVisibility(View.VISIBLE);
			Utils.UI.setImage((ImageView)header.findViewById(R.id.facebook_list_header_picture), facebookHeaderEntry.getPicture(), 4);
			setValueIfNotEmpty(header.findViewById(R.id.facebook_list_header_title), facebookHeaderEntry.getTitle());
			setValueIfNotEmpty(header.findViewById(R.id.facebook_list_header_catagory), facebookHeaderEntry.getCategory());
			setValueIfNotEmpty(header.findViewById(R.id.facebook_list_header_likes_count_text), getFeedTranslatedString("HtmlTextFacebookPageLikesCount", null));
			setValueIfNotEmpty(header.findViewById(R.id.facebook_list_header_likes_count), LocalizationManager.getInstance().formatNumber(facebookHeaderEntry.getLikesCount()));
		}else{
			header.setVisibility(View.GONE);
		}
		return false;
	}

	@Override
	public Map<Integer, Pair<Integer, Integer>> getRowViewTypesMap() {
		// Both row types inflate the same layout pair. They differ only in the container styling
		// that processNewRowType applies for each type.
		HashMap<Integer, Pair<Integer, Integer>> layouts = new HashMap<Integer, Pair<Integer,Integer>>();
		layouts.put(0, new Pair<Integer, Integer>(R.layout.facebook_page_list_item, R.layout.facebook_page_list_item_rtl));
		layouts.put(1, new Pair<Integer, Integer>(R.layout.facebook_page_list_item, R.layout.facebook_page_list_item_rtl));
		return layouts;
	}

	@Override
	public void processNewRowType(View rowView, int rowType) {
		// This runs once for each newly inflated row. It caches the child views so that bindRow
		// skips the findViewById lookups every time a row is recycled.
		FacebookViewHolder facebookViewHolder = new FacebookViewHolder();
		facebookViewHolder.fromPicture = (ImageView)rowView.findViewById(R.id.facebook_list_item_from_picture);
		facebookViewHolder.picture = (ImageView)rowView.findViewById(R.id.facebook_list_item_photo);
		facebookViewHolder.fromName = (TextView)rowView.findViewById(R.id.facebook_list_item_from_name);
		facebookViewHolder.message = (EllipsizingTextView)rowView.findViewById(R.id.facebook_list_item_message);
		// Messages are cut to 9 lines by default, and to 3 lines when the fragment is shown in a
		// multi-pane layout.
		facebookViewHolder.message.setMaxLines(9);
		if(mIsMultiPane){
			facebookViewHolder.message.setMaxLines(3);
		}
		facebookViewHolder.link = (TextView)rowView.findViewById(R.id.facebook_list_item_name);
		facebookViewHolder.likesCount = (TextView)rowView.findViewById(R.id.facebook_list_item_likes_count);
		facebookViewHolder.commentsCount = (TextView)rowView.findViewById(R.id.facebook_list_item_comment_count);
		facebookViewHolder.time = (TextView)rowView.findViewById(R.id.facebook_list_item_time);
		facebookViewHolder.likeText = (TextView)rowView.findViewById(R.id.facebook_list_item_like_text);
		facebookViewHolder.commentText = (TextView)rowView.findViewById(R.id.facebook_list_item_comment_text);
		
		facebookViewHolder.mQuery = new AQuery(rowView);
		
		// bindRow reads the holder back under this same key, so this method must have run on a
		// view before bindRow is called with it.
		rowView.setTag(VIEW_HOLDER_TAG, facebookViewHolder);
		
		ViewGroup convertViewVg = (ViewGroup)rowView;
		// Type 0 tags the first child with the bubble color keys, sets the container type to
		// "contTypeB" and rounds the edges. Any other type removes the row padding and uses the
		// plain "contTypeA" keys.
		if(rowType == 0){
			convertViewVg.getChildAt(0).setTag("clr_contTypeB_bubbleItem_bg clr_contTypeB_bubbleItem_brdr");
			Utils.UI.changeContType(convertViewVg, "contTypeB");
			addRoundEdges(convertViewVg);
		}else{
			rowView.setPadding(0, 0, 0, 0);
			convertViewVg.getChildAt(0).setTag("clr_contTypeA_bg clr_contTypeA_brdr");
			Utils.UI.changeContType(convertViewVg, "contTypeA");
		}
	}

	@Override
	public void bindRow(View rowView, int rowType,
			final IFacebookFeedItemData object, int position, ViewGroup viewGroup) {
		
		// The holder was attached in processNewRowType. Every field set below is overwritten on
		// each bind, because the row view may be recycled from a different post.
		FacebookViewHolder facebookViewHolder = (FacebookViewHolder)rowView.getTag(VIEW_HOLDER_TAG);
		
		LocalizationManager loc = LocalizationManager.getInstance();
		
		Utils.UI.setImage(facebookViewHolder.fromPicture, object.getUser().getImageUrl(), 4);
		if(!Utils.Strings.isBlankString(object.getPicture())){
			// visible() is needed because a recycled row may have had the picture hidden by the
			// else branch. The image is loaded without the memory cache but with the file cache,
			// with no target width and no fallback image. The callback passes the item-width and
			// max-height dimensions, plus whether the post has a video, to Utils.UI.getBitmap
			// before it sets the bitmap.
			facebookViewHolder.mQuery.id(facebookViewHolder.picture).visible().image(object.getPicture(), false, true, 0, 0, new BitmapAjaxCallback() {
				   @Override
				   protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
					   boolean hasVideo = !Utils.Strings.isBlankString(object.getVideoUrl());
					   iv.setImageBitmap(Utils.UI.getBitmap(iv.getResources(), bm, R.dimen.facebook_list_item_image_width, R.dimen.facebook_list_item_image_max_height, hasVideo));
				   }
			}).clicked(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A post with a video URL opens that URL in an external viewer. Otherwise the
					// photo opens in the gallery as a one-item set at index 0, with the post
					// message and share texts passed as single-element arrays.
					if(!Utils.Strings.isBlankString(object.getVideoUrl())){
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(object.getVideoUrl()));
						startActivity(intent);
						
					}
					else{
						Utils.Navigation.showGallery(getActivity(), 0, new String[]{object.getPicture()},null, new String[]{object.getMessage()}, new String[]{""},new String[]{object.getShareInfo().getTitle()},new String[]{object.getShareInfo().getEmailSubject() }, new String[]{object.getShareInfo().getFbDesc() } );
					}
					
				}
			});
		}else{
			facebookViewHolder.picture.setVisibility(View.GONE);
		}
		
		setValueIfNotEmpty(facebookViewHolder.fromName, object.getUser().getName());
		setValueIfNotEmpty(facebookViewHolder.message, object.getMessage());
		setValueIfNotEmpty(facebookViewHolder.link, object.getName());
		// For example, a like count of 12 with the plus flag set is shown as "+12". The number is
		// formatted through LocalizationManager in both cases.
		if(object.getLikesPlusSign())// Show + sign if true
			facebookViewHolder.likesCount.setText("+"+loc.formatNumber(object.getLikeCount()));
		else
		facebookViewHolder.likesCount.setText(loc.formatNumber(object.getLikeCount()));
		if(object.getCommentsPlusSign())// Show + sign if true
			facebookViewHolder.commentsCount.setText("+"+loc.formatNumber(object.getCommentsCount()));
		else
		facebookViewHolder.commentsCount.setText(loc.formatNumber(object.getCommentsCount()));
		
		
		
		// The item time is in milliseconds and is divided by 1000 to get seconds, so 90000 becomes
		// 90. The custom translation is null when there is no controller or no active feed.
		facebookViewHolder.time.setText(Utils.DateTime.toTimeAgo(object.getTimeInMilliSeconds() / 1000, mController == null || mController.getActiveFeed() == null ? null : mController.getActiveFeed().getCustomTranslation()));
		
		facebookViewHolder.commentText.setText(getFeedTranslatedString("HtmlTextFacebookAddCommentButton", null));
		
		// The label follows the item's current like state: a post the user already likes shows the
		// unlike text, and any other post shows the like text.
		String likeLabel = object.getWasLike() ? getFeedTranslatedString("HtmlTextFacebookUnikeComment", null) : getFeedTranslatedString("HtmlTextFacebookLikePostButton", null);
		
		facebookViewHolder.likeText.setText(likeLabel);
		
		// The like and comment actions are wired only for items with an object id, because every
		// request and analytics record is keyed by it; a recycled row's earlier actions go first.
		facebookViewHolder.likeText.setOnClickListener(null);
		facebookViewHolder.commentText.setOnClickListener(null);
		if(object.getObjectId() != null){
			// Each request goes through the shared FacebookRequest instance. The result comes back
			// to this fragment through the RequestListener callbacks below.
			final FacebookRequest facebookRequest = FacebookRequest.getInstance();
			
			if(object.getIsLikeable()){
					facebookViewHolder.likeText.setOnClickListener(new OnClickListener() {
					
						@Override
						public void onClick(View v) {
							// getWasLike() is read at click time, not at bind time. It only
							// changes in onComplete on success, so a second click made before the
							// response arrives sends the same request again.
							if(object.getWasLike()){
								FacebookRequest.RequestEntry requestEntry = new FacebookRequest.RequestEntry(object.getObjectId(), 2);
								
								facebookRequest.unlikeItem(object.getObjectId(), FacebookListFragment.this, requestEntry, getActivity());
								
								// Status Start records the click. The matching result record (Success or Fail)
								// is written in onComplete.
								Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(
										new AnalyticsBuilderObject.Builder().category(AnalyticsCategory.Category_Social).
												action(AnalyticsAction.Action_SocialActivity).
												socialProviderType(AnalyticsSocialProviderType.Action_Share_Type_Facebook).
												socialActivityType(ActionSocialActivityType.Unlike).
												status(ActionStatus.Start).
												socialId(object.getObjectId()).
												build());
								
							}
							else{
								// This is the like path. It mirrors the unlike branch but uses
								// request type 0 and records a Like Start event.
								FacebookRequest.RequestEntry requestEntry = new FacebookRequest.RequestEntry(object.getObjectId(), 0);
							
								facebookRequest.likeItem(object.getObjectId(), FacebookListFragment.this, requestEntry, getActivity());
								
								Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(
										new AnalyticsBuilderObject.Builder().category(AnalyticsCategory.Category_Social).
												action(AnalyticsAction.Action_SocialActivity).
												socialProviderType(AnalyticsSocialProviderType.Action_Share_Type_Facebook).
												socialActivityType(ActionSocialActivityType.Like).
												status(ActionStatus.Start).
												socialId(object.getObjectId()).
												build());
							}
						}
					});
			}
			
			if(object.getIsCommentable()){
						facebookViewHolder.commentText.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(final View v) {					
								// Commenting opens a dialog through FacebookRequest instead of
								// sending a request at once. The Start record below is written
								// when the dialog opens, not when the comment is posted.
								FacebookRequest.RequestEntry requestEntry = new FacebookRequest.RequestEntry(object.getObjectId(), 1);
								FacebookRequest.getInstance().showDialog(object.getObjectId(), FacebookListFragment.this, requestEntry, getActivity());
								
								Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(
										new AnalyticsBuilderObject.Builder().category(AnalyticsCategory.Category_Social).
												action(AnalyticsAction.Action_SocialActivity).
												socialProviderType(AnalyticsSocialProviderType.Action_Share_Type_Facebook).
												socialActivityType(ActionSocialActivityType.AddComment).
												status(ActionStatus.Start).
												socialId(object.getObjectId()).
												build());
								
							}
					});
			}
		}
		
	}
	
	/**
	 * This holds the cached child views of one row. One instance is created for each inflated row
	 * view and is reused across every bind of that view.
	 */
	private static class FacebookViewHolder{
		ImageView fromPicture;
		ImageView picture;
		TextView fromName;
		EllipsizingTextView message;
		TextView link;
		TextView likesCount;
		TextView commentsCount;
		TextView time;
		TextView likeText;
		TextView commentText;

		AQuery mQuery;
	}

	@Override
	public void onComplete(String response, Object state) {
		// The state is the RequestEntry that was passed to likeItem, unlikeItem or showDialog, and
		// it carries the object id and request type.
		final FacebookRequest.RequestEntry requestEntry = (FacebookRequest.RequestEntry)state;
		boolean isSucceeded = false;
		try {
			JSONObject json = new JSONObject(response);
			// A JSON reply counts as success when it has an "id" key or a "true" key. A bare reply
			// of true cannot be parsed as a JSONObject, so it throws, the error is logged, and the
			// raw string check on the next condition accepts it.
			if(json.optString("id", null) != null || json.optString("true", null) != null){
				isSucceeded = true;
			}
		}
		catch (JSONException e) {
			Utils.Log.e("FacebookRequest", "failure: ", e);
		}
		// This condition reads as isSucceeded || (response != null && response.equals("true")).
		// For example, {"id":"123"} and the plain string true both succeed, while {"error":...}
		// fails.
		if (isSucceeded || response != null && response.equals("true")) {
			IFacebookFeedItemData changedEntry = null;
			// This is a linear search for the first feed item whose object id matches the request.
			// If the feed no longer contains the post, changedEntry stays null.
			IPageData.IPageFeedData feedData = mController.getActiveFeed();
			for(int i = 0;i < feedData.getFeedItemsCount();i++){
				IFacebookFeedItemData entry = (IFacebookFeedItemData)feedData.getFeedItem(i);
				if(requestEntry.getObjectId().equals(entry.getObjectId())){
					changedEntry = entry;
					break;
				}
			}
			
			// When no matching item is found, a successful response produces no state change, no
			// analytics record and no toast.
			if(changedEntry != null)
			{
				// Request types: 0 like, 1 comment, 2 unlike
				switch (requestEntry.getRequestType()) {
					case 0:
						changedEntry.setWasLike(true);
						
						Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(
								new AnalyticsBuilderObject.Builder().category(AnalyticsCategory.Category_Social).
										action(AnalyticsAction.Action_SocialActivity).
										socialProviderType(AnalyticsSocialProviderType.Action_Share_Type_Facebook).
										socialActivityType(ActionSocialActivityType.Like).
										status(ActionStatus.Success).
										socialId(requestEntry.getObjectId()).
										build());

						
						break;
					case 1:
						// After a comment, the item updates its own comment state through
						// updateComment(). Here that is only triggered, and no count is passed in.
						changedEntry.updateComment();
						
						
						Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(
								new AnalyticsBuilderObject.Builder().category(AnalyticsCategory.Category_Social).
										action(AnalyticsAction.Action_SocialActivity).
										socialProviderType(AnalyticsSocialProviderType.Action_Share_Type_Facebook).
										socialActivityType(ActionSocialActivityType.AddComment).
										status(ActionStatus.Success).
										socialId(requestEntry.getObjectId()).
										build());
						break;
					case 2:
						changedEntry.setWasLike(false);
						
						
						Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(
								new AnalyticsBuilderObject.Builder().category(AnalyticsCategory.Category_Social).
										action(AnalyticsAction.Action_SocialActivity).
										socialProviderType(AnalyticsSocialProviderType.Action_Share_Type_Facebook).
										socialActivityType(ActionSocialActivityType.Unlike).
										status(ActionStatus.Success).
										socialId(requestEntry.getObjectId()).
										build());
						break;
					default:
						// An unknown request type returns before the adapter refresh and the
						// toast, so nothing is shown for it.
						return;
				}
				// Request callbacks from AsyncFacebookRunner arrive off the main thread, so the
				// adapter refresh and toast are posted to the UI thread; a fragment the user has
				// left has no activity, and only the entry above changes.
				Activity activity = getActivity();
				if(activity != null) activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mFeedNavigation.getAdapterController().getAdapter().notifyDataSetChanged();
						// POST_ACTIONS_TEXT is indexed by the request type. The switch above has
						// already limited that type to 0, 1 or 2 before this point is reached.
						FacebookRequest.getInstance().showResultToast(getActivity(), requestEntry.POST_ACTIONS_TEXT[requestEntry.getRequestType()]+" posted");
					}
				});
			}
		} else {
			// Failure analytics use status Fail, clicks use Start and confirmed results use Success. An unknown
			// request type returns before the failure toast.
			if(requestEntry != null){
			// This switch mirrors the success switch but records Fail. It runs only when there is
			// a RequestEntry; a null state skips it and goes straight to the failure toast.
			switch(requestEntry.getRequestType()){
			case 0:

				Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(
						new AnalyticsBuilderObject.Builder().category(AnalyticsCategory.Category_Social).
								action(AnalyticsAction.Action_SocialActivity).
								socialProviderType(AnalyticsSocialProviderType.Action_Share_Type_Facebook).
								socialActivityType(ActionSocialActivityType.Like).
								status(ActionStatus.Fail).
								socialId(requestEntry.getObjectId()).
								build());

				break;
			case 1:

				Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(
						new AnalyticsBuilderObject.Builder().category(AnalyticsCategory.Category_Social).
								action(AnalyticsAction.Action_SocialActivity).
								socialProviderType(AnalyticsSocialProviderType.Action_Share_Type_Facebook).
								socialActivityType(ActionSocialActivityType.AddComment).
								status(ActionStatus.Fail).
								socialId(requestEntry.getObjectId()).
								build());
				break;
			case 2:


				Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(
						new AnalyticsBuilderObject.Builder().category(AnalyticsCategory.Category_Social).
								action(AnalyticsAction.Action_SocialActivity).
								socialProviderType(AnalyticsSocialProviderType.Action_Share_Type_Facebook).
								socialActivityType(ActionSocialActivityType.Unlike).
								status(ActionStatus.Fail).
								socialId(requestEntry.getObjectId()).
								build());
				break;
			default:
				return;
			}
			}
			// This toast is reached for the failure of request types 0 to 2, or when the state is
			// null.
			FacebookRequest.getInstance().showResultToast(getActivity(), "unable to post");
	  }
	}
	
	

	@Override
	public void onIOException(IOException e, Object state) {
		// Every transport or Facebook error gets this same toast. Unlike the failure branch of
		// onComplete, these callbacks write no Fail analytics record and leave the item's state
		// unchanged.
		FacebookRequest.getInstance().showResultToast(getActivity(), "error during post");
	}

	@Override
	public void onFileNotFoundException(FileNotFoundException e, Object state) {
		// A missing-file error is handled the same way as the IO error above, with only a toast.
		FacebookRequest.getInstance().showResultToast(getActivity(), "error during post");
	}

	@Override
	public void onMalformedURLException(MalformedURLException e, Object state) {
		// A malformed-URL error is also handled with the same toast, with no analytics and no
		// state change.
		FacebookRequest.getInstance().showResultToast(getActivity(), "error during post");
	}

	@Override
	public void onFacebookError(FacebookError e, Object state) {
		// A Facebook API error gets the same toast, and the Start record written at click time
		// gets no matching result record.
		FacebookRequest.getInstance().showResultToast(getActivity(), "error during post");
	}
}
