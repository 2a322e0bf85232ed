/*
 * Shows one Facebook post as a list header with its comments as rows, taking the post from the
 * controller's active feed, and lets the user like, unlike, comment on and share it. Like, unlike
 * and comment presses on the header, the action bar or a row send a FacebookRequest tagged with a
 * RequestEntry whose type code is 0 for like, 1 for comment and 2 for unlike, passing this
 * fragment as the listener. onComplete then matches the entry's object id against the post or its
 * loaded comments, flips the stored like state or reloads the data, and posts header refreshes,
 * toasts and analytics to the UI thread. The header's likes-count view is cached in a field so a
 * count fetched at construction or on refresh can be written once the header exists.
 */
package com.zalnovio.app.pages.facebook;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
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
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.IPageEnvironment.Action;
import com.zalnovio.app.pages.data.IPageData.IPageFeedData;
import com.zalnovio.app.pages.facebook.FacebookRequest.RequestEntry;
import com.zalnovio.app.pages.facebook.data.IFacebookPageData;
import com.zalnovio.app.pages.facebook.data.IFacebookPageData.IFacebookCommentsItemData;
import com.zalnovio.app.pages.facebook.data.IFacebookPageData.IFacebookFeedItemData;
import com.zalnovio.app.pages.facebook.data.IFacebookPageData.IFacebookFeedItemData.LikesCallback;
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.pages.generic.IFragmentListController;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookCommentsFragment extends BaseListFragment<IFacebookPageData.IFacebookCommentsItemData> implements AsyncFacebookRunner.RequestListener
{
	/**
	 * Caches the five child views of a comment row so bindRow can fill them without repeated
	 * lookups; one holder is built per new row view in processNewRowType.
	 */
	private static class FacebookCommentHolder
	{
		ImageView fromPicture;
		TextView fromName;
		TextView message;
		TextView time;
		TextView likeText;
	}
	
	/**
	 * Real multi-pane state as passed to setMultiPaneDisplay; this class always hands the base
	 * class false, so buildActions reads this flag to decide whether to add the base actions.
	 */
	private boolean mLocalMultiPane = false; 

	/**
	 * Likes-count view taken from the first bound header; it stays null until bindHeaderView runs,
	 * and until then updateLikesCountOnHeader does nothing, so a count that arrives early shows up
	 * only when the header binds and calls it again.
	 */
	private TextView mHeaderLikesCount;
	
	public FacebookCommentsFragment(IFragmentListController controller)
	{
		super(controller);
		mLayoutType = 0;
		// Starts the likes-count fetch during construction; the controller's active feed must
		// already be an IFacebookFeedItemData here or the cast in refreshLikesCount fails.
		refreshLikesCount();
	}

	@Override
	public void setMultiPaneDisplay(boolean multiPane)
	{
		// We handle comments single pane display in a different way:
		// we don't want to clear the feed item actions when the page goes to be multi pane.
		// So we set the local flag and call the super in false mode.
		mLocalMultiPane = multiPane;
		setClearActionsOnResume(!multiPane);
		super.setMultiPaneDisplay(false);
	}
	
	/**
	 * Asks the active post for its likes count; when the callback fires, the header text is
	 * rebuilt from feedItem.getLikeCount() and its like state, not from the likesCount argument.
	 */
	private void refreshLikesCount()
	{
		final IFacebookFeedItemData feedItem = (IFacebookFeedItemData)(mController.getActiveFeed());
		feedItem.serviceGetLikesCount(new LikesCallback(){
			@Override
			public void updateLikes(int likesCount) {
				updateLikesCountOnHeader(feedItem);
			}});
	}
	
	@Override
	public boolean shouldHaveEmptyViews()
	{
		return false;
	}
	
	/**
	 * This override re-fetches the likes count and calls no base refresh logic, so the comment
	 * rows are not reloaded by it.
	 */
	@Override
	protected void onRefreshButtonPressed()
	{
		refreshLikesCount();
	}

	/**
	 * A single header type, 0, which getHeaderType returns for every feed item; the pair holds the
	 * normal layout and its _rtl variant.
	 */
	@Override
	public Map<Integer, Pair<Integer, Integer>> getHeaderViewTypesMap()
	{
		HashMap<Integer, Pair<Integer, Integer>> layouts = new HashMap<Integer, Pair<Integer, Integer>>();
		layouts.put(0, new Pair<Integer, Integer>(R.layout.facebook_page_comments_list_header, R.layout.facebook_page_comments_list_header_rtl));
		return layouts;
	}

	@Override
	public int getHeaderType(IPageFeedData feedData) 
	{
		return 0;
	}
	
	/**
	 * Puts the post's actions on the action bar: a like/unlike action with id 4 and priority 5
	 * when the post has an object id and is likeable, and a share action with id 3 and priority 4
	 * when it has share info. The like action is added straight to the IPageEnvironment from the
	 * Injector, while the share action goes through the pageEnvironment argument in one addActions
	 * call.
	 */
	@Override
	protected void buildActions(IPageEnvironment pageEnvironment, final IPageFeedData feedData)
	{
		// Base actions are added only in single-pane mode, judged by mLocalMultiPane because the
		// base flag is kept false.
		if (!mLocalMultiPane) super.buildActions(pageEnvironment, feedData);

		// Anything that is not a Facebook post, null included, gets no like or share action; base
		// actions added above stay.
		if (feedData == null || !(feedData instanceof IFacebookFeedItemData))
		{
			return;
		}
		
		List<Action> actions = new ArrayList<Action>();
		JSONObject translationOverride = this.getFeedOverrideTranslation();
		final IFacebookFeedItemData feedItemData = (IFacebookFeedItemData)feedData;
		// Without an object id there is nothing to send a like for, so neither the action-bar sync
		// nor the like action runs.
		if (feedItemData.getObjectId() != null)
		{
			updateLikeButtonOnActionBar(feedItemData);
			final FacebookRequest facebookRequest = FacebookRequest.getInstance();
			// Title and icon are picked from getWasLike at build time, e.g. a post already liked
			// shows unlike_icon with the HtmlTextFacebookUnikeComment title.
			if (feedItemData.getIsLikeable())
			{
				int likeDrawableId;
				String likeButtonTextKey;
				if(feedItemData.getWasLike())
				{
					likeDrawableId = R.drawable.unlike_icon;
					likeButtonTextKey = "HtmlTextFacebookUnikeComment";
				}
				else
				{
					likeDrawableId = R.drawable.ic_action_good;
					likeButtonTextKey = "HtmlTextFacebookLikeComment";
				}
				Injector.getInstance().inject(IPageEnvironment.class).addAction(new Action.Builder()
					.setActionResponder(new Action.ActionResponder()
					{
						@Override
						public void onActionPressed(Action action)
						{
							// The like state is read again at press time, so the request sent
							// matches the stored state even if the bar was built earlier; this
							// fragment changes that state only in onComplete after a success.
							if(feedItemData.getWasLike())
							{
								RequestEntry requestEntry = new RequestEntry(feedItemData.getObjectId() , 2);
								facebookRequest.unlikeItem(feedItemData.getObjectId(), FacebookCommentsFragment.this, requestEntry, getActivity());
								Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder().category(AnalyticsCategory.Category_Social).action(AnalyticsAction.Action_SocialActivity).socialProviderType(AnalyticsSocialProviderType.Action_Share_Type_Facebook).socialActivityType(ActionSocialActivityType.Unlike).status(ActionStatus.Start).socialId(feedItemData.getObjectId()).build());
							}
							else
							{
								RequestEntry requestEntry = new RequestEntry(feedItemData.getObjectId() , 0);
								facebookRequest.likeItem(feedItemData.getObjectId(), FacebookCommentsFragment.this, requestEntry, getActivity());
								Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder().category(AnalyticsCategory.Category_Social).action(AnalyticsAction.Action_SocialActivity).socialProviderType(AnalyticsSocialProviderType.Action_Share_Type_Facebook).socialActivityType(ActionSocialActivityType.Like).status(ActionStatus.Start).socialId(feedItemData.getObjectId()).build());
							}
						}
					})
					.setActionTitle(likeButtonTextKey, translationOverride)
					.setActionIcon(likeDrawableId)
					.setActionId(4)
					.setActionPriority(5).build());
			}
		}
		
		// Share appears only when the post has share info; pressing it goes through
		// openShareForItem.
		if (feedItemData.getShareInfo() != null)
		{
			actions.add(new Action.Builder()
				.setActionResponder(new Action.ActionResponder()
				{
					@Override
					public void onActionPressed(Action action)
					{
						openShareForItem(feedItemData);
					}
				})
				.setActionTitle("HtmlTextShareButtonText", translationOverride)
				.setActionIcon(R.drawable.ic_action_share)
				.setActionId(3)
				.setActionPriority(4).build());
		}

		pageEnvironment.addActions(actions);
	}
	
	/**
	 * Replaces the action-bar like action with one whose icon and title match the current like
	 * state and whose press goes through changeLikeStatus; it is called from buildActions and from
	 * each header bind.
	 */
	private void updateLikeButtonOnActionBar(final IFacebookFeedItemData feedItemData)
	{
		// Posts without an object id, or that are not likeable, return before removeAction, so the
		// bar is left as it was.
		if (feedItemData == null || feedItemData.getObjectId() == null || !feedItemData.getIsLikeable())
		{
			return;
		}
		
		IPageEnvironment pageEnv = Injector.getInstance().inject(IPageEnvironment.class);
		int likeDrawableId;
		String likeButtonTextKey;
		if(feedItemData.getWasLike())
		{
			likeDrawableId = R.drawable.ic_action_unlike;
			likeButtonTextKey = "HtmlTextFacebookUnikeComment"; 
		}
		else
		{
			likeDrawableId = R.drawable.ic_action_good;
			likeButtonTextKey = "HtmlTextFacebookLikeComment";
		}
		// Id 4 is the like action's id throughout this class, so removing it first drops the
		// earlier like action before the rebuilt one is added.
		pageEnv.removeAction(4);
		pageEnv.addAction(new Action.Builder()
		.setActionResponder(new Action.ActionResponder()
		{
			@Override
			public void onActionPressed(Action action)
			{
				changeLikeStatus(feedItemData);
			}
		})
		.setActionTitle(likeButtonTextKey, this.getFeedOverrideTranslation())
		.setActionIcon(likeDrawableId)
		.setActionId(4)
		.setActionPriority(5).build());
	}
	
	/**
	 * Fills the header from the post: author picture and name, message, link title, time, comments
	 * count, optional photo, share, like and comment buttons and the likes count, then syncs the
	 * action-bar like action. feedData must be an IFacebookFeedItemData, since it is cast without
	 * a check.
	 */
	@Override
	public boolean bindHeaderView(View header, IPageFeedData feedData, int headerType)
	{
		final IFacebookFeedItemData feedItemData = (IFacebookFeedItemData)feedData;
		
		AQuery aq = new AQuery(header);
		
		feedItemData.setCommentsPlusSign(false);
		feedItemData.setLikesPlusSign(false);
		
		Utils.UI.setImage(aq.id(R.id.facebook_list_comments_header_from_picture).getImageView(), feedItemData.getUser().getImageUrl(), 4);
		setValueIfNotEmpty(aq.id(R.id.facebook_list_comments_header_message).getView(), feedItemData.getMessage());
		setValueIfNotEmpty(aq.id(R.id.facebook_list_comments_header_from_name).getView(), feedItemData.getFromName());
		// The link listener is attached only when setValueIfNotEmpty returns a view; tapping it
		// opens getLink() in an ACTION_VIEW intent.
		View headerName = setValueIfNotEmpty(aq.id(R.id.facebook_list_comments_header_name).getView(), feedItemData.getName());
		if (headerName != null)
		{
			headerName.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(feedItemData.getLink()));
					startActivity(intent);
				}
			});
		}
		
		// The post time is divided by 1000 before toTimeAgo, turning milliseconds into seconds,
		// e.g. 90000 becomes 90.
		aq.id(R.id.facebook_list_comments_header_likes_time).text(Utils.DateTime.toTimeAgo(feedItemData.getTimeInMilliSeconds() / 1000, feedData.getCustomTranslation()));
		HashMap<String, String> commentsNumber = new HashMap<String, String>();
		// The comments count is formatted by LocalizationManager and passed under the key "number"
		// to the translated HtmlTextFacebookPostCommentsCount string.
		commentsNumber.put("number", LocalizationManager.getInstance().formatNumber(feedItemData.getCommentsCount()));
		aq.id(R.id.facebook_list_comments_header_comments_count).text(this.getFeedTranslatedString("HtmlTextFacebookPostCommentsCount", commentsNumber));
		
		// The photo view is made visible and loaded only when the post has a non-blank picture
		// URL.
		if (!Utils.Strings.isBlankString(feedItemData.getPicture()))
		{
			aq.id(R.id.facebook_list_comments_header_photo).visible().image(feedItemData.getPicture(), false, true, 0, 0, new BitmapAjaxCallback()
			{
				@Override
				protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status)
				{
					boolean hasVideo = !Utils.Strings.isBlankString(feedItemData.getVideoUrl());
					// The loaded bitmap is resized against the header width and max-height
					// dimensions, with hasVideo true when the post has a non-blank video URL.
					iv.setImageBitmap(Utils.UI.getBitmap(iv.getResources(), bm, R.dimen.facebook_detail_header_image_width, R.dimen.facebook_detail_header_image_max_height, hasVideo));
				}
			}).clicked(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// A tap opens the video URL when there is one; otherwise it opens the gallery
					// at index 0 on the single picture, with the message and the title, email
					// subject and Facebook description from getShareInfo() each passed as
					// one-element arrays.
					if (!Utils.Strings.isBlankString(feedItemData.getVideoUrl()))
					{
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(feedItemData.getVideoUrl()));
                        startActivity(intent);
					}
					else
					{
						Utils.Navigation.showGallery(getActivity(), 0, new String[]{feedItemData.getPicture()},null,
								new String[]{feedItemData.getMessage()}, new String[]{""}, new String[]{feedItemData.getShareInfo().getTitle()}, new String[]{feedItemData.getShareInfo().getEmailSubject()}, new String[]{feedItemData.getShareInfo().getFbDesc()});
					}
				}
			});
		}
		
		// share button
		Utils.UI.addShareButton(feedItemData.getShareInfo(), aq, getActivity(), getFeedOverrideTranslation());
		
		// "like" button
		if(feedItemData.getObjectId() != null)
		{
			// Without an object id neither the like nor the comment button gets a handler or is
			// hidden here.
			if (feedItemData.getIsLikeable())
			{
				aq.id(R.id.facebook_list_comments_header_like_button_container).clicked(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						changeLikeStatus(feedItemData);
					}
				});
			}
			else
			{
				aq.id(R.id.facebook_list_comments_header_like_button_container).gone();
			}
			
			// In the not-commentable case the query still points at the comment container, so
			// gone() hides the whole container.
			AQuery commentButtonAq = aq.id(R.id.facebook_list_comments_header_comment_button_container);
			// "comment" button
			if(feedItemData.getIsCommentable())
			{
				commentButtonAq.id(R.id.facebook_list_comments_header_comment_button_text).text(this.getFeedTranslatedString("HtmlTextFacebookAddCommentButton", null)).clicked(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						commentPostItem(feedItemData);
					}
				});
			}
			else
			{
				commentButtonAq.gone(); 
			}
		}
		// Button text and icon follow the stored like state whether or not the post has an object
		// id, e.g. a liked post shows unlike_icon with HtmlTextFacebookUnikeComment.
		int likeDrawableId; 
		String likeButtonTextKey; 
		if(feedItemData.getWasLike())
		{
			likeDrawableId = R.drawable.unlike_icon;
			likeButtonTextKey = "HtmlTextFacebookUnikeComment";
		}
		else
		{
			likeDrawableId = R.drawable.like_icon;
			likeButtonTextKey = "HtmlTextFacebookLikeComment";
		}
		aq.id(R.id.facebook_list_comments_header_like_button_text).text(getFeedTranslatedString(likeButtonTextKey, null));
		aq.id(R.id.facebook_list_comments_header_like_button_icon).image(likeDrawableId);
		
		// Only the first header's count view is kept; later binds reuse it.
		if (mHeaderLikesCount == null) mHeaderLikesCount = aq.id(R.id.facebook_page_comments_list_header_like_count).getTextView();
		updateLikesCountOnHeader(feedItemData);
		updateLikeButtonOnActionBar(feedItemData);

		return false;
	}
	
	/**
	 * Rebuilds the likes line from the item's current count and like state, e.g. 12 likes while
	 * liked picks HtmlTextFacebookPostLikesCountIncludeYou with "number" set to 12 as formatted by
	 * LocalizationManager. Does nothing before a header has been bound.
	 */
	private void updateLikesCountOnHeader(IFacebookCommentsItemData feedItem)
	{
		if (mHeaderLikesCount != null)
		{
			HashMap<String, String> likesNumber = new HashMap<String, String>();
			likesNumber.put("number", LocalizationManager.getInstance().formatNumber(feedItem.getLikeCount()));
			String likesTextKey = (feedItem.getWasLike() ? "HtmlTextFacebookPostLikesCountIncludeYou" : "HtmlTextFacebookPostLikesCount");
			mHeaderLikesCount.setText(getFeedTranslatedString(likesTextKey, likesNumber) );
		}
	}
	
	/**
	 * Opens the comment dialog for the post with request type 1 and logs an AddComment Start
	 * record; a successful result reloads the list in onComplete.
	 */
	private void commentPostItem(IFacebookFeedItemData feedItemData)
	{
		RequestEntry requestEntry = new RequestEntry(feedItemData.getObjectId() , 1);
		FacebookRequest facebookRequest = FacebookRequest.getInstance();
		facebookRequest.showDialog(feedItemData.getObjectId(), this, requestEntry, getActivity());
		Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder().category(AnalyticsCategory.Category_Social).action(AnalyticsAction.Action_SocialActivity).socialProviderType(AnalyticsSocialProviderType.Action_Share_Type_Facebook).socialActivityType(ActionSocialActivityType.AddComment).status(ActionStatus.Start).socialId(feedItemData.getObjectId()).build());
	}
	
	/**
	 * Sends unlike (type 2) when the item is liked and like (type 0) otherwise, logging a matching
	 * Start record; the stored state is flipped later by onComplete on success.
	 */
	private void changeLikeStatus(IFacebookFeedItemData feedItemData)
	{
		FacebookRequest facebookRequest = FacebookRequest.getInstance();
		if(feedItemData.getWasLike())
		{
			RequestEntry requestEntry = new RequestEntry(feedItemData.getObjectId() , 2);
			facebookRequest.unlikeItem(feedItemData.getObjectId(), this, requestEntry, getActivity());
			Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder().category(AnalyticsCategory.Category_Social).action(AnalyticsAction.Action_SocialActivity).socialProviderType(AnalyticsSocialProviderType.Action_Share_Type_Facebook).socialActivityType(ActionSocialActivityType.Unlike).status(ActionStatus.Start).socialId(feedItemData.getObjectId()).build());
		}
		else
		{
			RequestEntry requestEntry = new RequestEntry(feedItemData.getObjectId() , 0);
			facebookRequest.likeItem(feedItemData.getObjectId(), this, requestEntry, getActivity());
			Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder().category(AnalyticsCategory.Category_Social).action(AnalyticsAction.Action_SocialActivity).socialProviderType(AnalyticsSocialProviderType.Action_Share_Type_Facebook).socialActivityType(ActionSocialActivityType.Like).status(ActionStatus.Start).socialId(feedItemData.getObjectId()).build());
		}
	}
	
	/**
	 * Passes the post's share info and the translated HtmlTextShareButtonText label to
	 * Utils.UI.openShareIntent.
	 */
	private void openShareForItem(IFacebookFeedItemData feedItemData)
	{
		String shareText = getFeedTranslatedString("HtmlTextShareButtonText", null);
		
		Utils.UI.openShareIntent(feedItemData.getShareInfo(), shareText, getActivity(), this.getFeedOverrideTranslation());
	}

	/**
	 * One row type, 0, for every comment, with a normal and an _rtl layout.
	 */
	@Override
	public Map<Integer, Pair<Integer, Integer>> getRowViewTypesMap()
	{
		HashMap<Integer, Pair<Integer, Integer>> layouts = new HashMap<Integer, Pair<Integer, Integer>>();
		layouts.put(0,  new Pair<Integer, Integer>(R.layout.facebook_page_comments_list_item, R.layout.facebook_page_comments_list_item_rtl));
		return layouts;
	}

	/**
	 * Every row reports disabled; a row's interaction comes from the like-text listener set in
	 * bindRow.
	 */
	@Override
	public boolean isRowEnabled(int position)
	{
		return false;
	}

	/**
	 * Runs for a new row view and must precede bindRow for that view, which reads the holder back
	 * from VIEW_HOLDER_TAG.
	 */
	@Override
	public void processNewRowType(View rowView, int rowType)
	{
		FacebookCommentHolder commentHolder = new FacebookCommentHolder();
		commentHolder.fromPicture = (ImageView)rowView.findViewById(R.id.facebook_page_comments_list_from_picture);
		commentHolder.fromName = (TextView)rowView.findViewById(R.id.facebook_page_comments_list_from_name);
		commentHolder.message = (TextView)rowView.findViewById(R.id.facebook_page_comments_list_message);
		commentHolder.time = (TextView)rowView.findViewById(R.id.facebook_page_comments_list_time);
		commentHolder.likeText = (TextView)rowView.findViewById(R.id.facebook_page_comments_list_like_text);
		
		rowView.setTag(VIEW_HOLDER_TAG, commentHolder);
	}

	@Override
	public void bindRow(View rowView, int rowType, final IFacebookCommentsItemData object, int index, ViewGroup parent)
	{	
		FacebookCommentHolder commentHolder = (FacebookCommentHolder)rowView.getTag(VIEW_HOLDER_TAG);
		Utils.UI.setImage(commentHolder.fromPicture, object.getFromPicture(), 4);
		commentHolder.fromName.setText(object.getFromName());
		commentHolder.message.setText(object.getCommentMessage());
		// Comment time is converted from milliseconds to seconds as in the header; the custom
		// translation comes from the active feed only when controller and feed are non-null, else
		// null is passed.
		commentHolder.time.setText(Utils.DateTime.toTimeAgo(object.getTime() / 1000, mController != null && mController.getActiveFeed() != null ? mController.getActiveFeed().getCustomTranslation() : null));
		
		// A click listener is set only when the comment has an id; a reused row's listener from an
		// earlier comment is cleared first.
		commentHolder.likeText.setOnClickListener(null);
		if(object.getObjectId() != null)
		{
			commentHolder.likeText.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					FacebookRequest facebookRequest = FacebookRequest.getInstance();
					
					// The comment's like state is read at click time; row presses send no
					// analytics records, unlike header and action-bar presses.
					if(object.getWasLike())
					{
						RequestEntry requestEntry = new RequestEntry(object.getObjectId() , 2);
						facebookRequest.unlikeItem(object.getObjectId(), FacebookCommentsFragment.this, requestEntry, getActivity());
					}
					else
					{
						RequestEntry requestEntry = new RequestEntry(object.getObjectId() , 0);
						facebookRequest.likeItem(object.getObjectId(), FacebookCommentsFragment.this, requestEntry, getActivity());
					}
				}
			});
		}
		// The label reflects getWasLike at bind time.
		if(object.getWasLike())
		{
			commentHolder.likeText.setText(getFeedTranslatedString("HtmlTextFacebookUnikeComment", null));
		}
		else
		{
			commentHolder.likeText.setText(getFeedTranslatedString("HtmlTextFacebookLikeComment", null));
		}		
	}

	/******************** RequestListener overrides ********************/

	@Override
	public void onComplete(String response, Object state)
	{
		// state is the RequestEntry passed when the request was sent, carrying the object id and
		// type code (0 like, 1 comment, 2 unlike).
		final RequestEntry requestEntry = (RequestEntry)state;
		boolean isSucceeded = false; 
		try
		{
			JSONObject json = new JSONObject(response);
			// A JSON object counts as success only with an "id" or "true" key, so a Graph error
			// object is a failure; a bare "true" body does not parse and is accepted below.
			if (json.optString("id", null) != null || json.optString("true", null) != null)
			{
				isSucceeded = true;
			}
		}
		catch (JSONException e)
		{
			Utils.Log.e("FacebookRequest", "failure: ", e);
		}
		
		//In un Like case the fb response is: true 
		if(isSucceeded || (response != null && response.equals("true")))
		{
			// Check if the entry is the type displayed on the page
			IFacebookCommentsItemData changedEntry = null;
			// The active feed is cast to a post, and its object id must be non-null here since
			// equals is called on it.
			IFacebookFeedItemData feed = (IFacebookFeedItemData)(mController.getActiveFeed());
			//First we check if the object id is the feed itself
			if(feed.getObjectId().equals(requestEntry.getObjectId()))
			{
				changedEntry = feed; 
			}
			//Otherwise:
			else
			{
				//Look for the comment with the same object id.
				for (int i=0; i<feed.getFeedItemsCount(); i++)
				{
					// Null entries and comments without an id are skipped, and the first comment
					// with a matching id is taken.
					IFacebookCommentsItemData entry = feed.getFeedItem(i);
					if(entry != null)
					{
						if(entry.getObjectId() != null)
						{

							if(entry.getObjectId().equals(requestEntry.getObjectId()))
							{
								changedEntry = entry;
								break; 
							}
						}
					}
				}
			}	
			
			// A success whose object id matches neither the post nor a loaded comment changes
			// nothing and shows no toast.
			if(changedEntry!=null)
			{
				// The activity is captured once; onComplete can run off the UI thread, so all view
				// work is sent through runOnUiThread. A fragment the user has left has no activity,
				// and only the like state changes.
				final FragmentActivity activity = getActivity();
				// Types 0 and 2 set the like state before posting to the UI thread; type 1 changes
				// no state and reloads via refreshData; any other type does nothing. The toast
				// text indexes POST_ACTIONS_TEXT by the type code, e.g. type 2 reads entry 2
				// followed by " posted".
				switch (requestEntry.getRequestType())
				{
				case 0:
					changedEntry.setWasLike(true);
					if (activity != null) activity.runOnUiThread(new Runnable(){
						public void run(){
							refreshHeader();
							FacebookRequest.getInstance().showResultToast(activity,RequestEntry.POST_ACTIONS_TEXT[requestEntry.getRequestType()] + " posted");
							Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder().category(AnalyticsCategory.Category_Social).action(AnalyticsAction.Action_SocialActivity).socialProviderType(AnalyticsSocialProviderType.Action_Share_Type_Facebook).socialActivityType(ActionSocialActivityType.Like).status(ActionStatus.Success).socialId(requestEntry.getObjectId()).build());
						}
					});
					break;
				case 2:
					changedEntry.setWasLike(false);
					if (activity != null) activity.runOnUiThread(new Runnable(){
						public void run(){
							refreshHeader();
							FacebookRequest.getInstance().showResultToast(activity, RequestEntry.POST_ACTIONS_TEXT[requestEntry.getRequestType()] + " posted");
							Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder().category(AnalyticsCategory.Category_Social).action(AnalyticsAction.Action_SocialActivity).socialProviderType(AnalyticsSocialProviderType.Action_Share_Type_Facebook).socialActivityType(ActionSocialActivityType.Unlike).status(ActionStatus.Success).socialId(requestEntry.getObjectId()).build());
						}
					});
					break;
				case 1:
					
					if (activity != null) activity.runOnUiThread(new Runnable(){
						public void run(){
							// A new comment changes the comment list, so the data is reloaded
							// rather than just the header.
							refreshData();
							FacebookRequest.getInstance().showResultToast(activity,RequestEntry.POST_ACTIONS_TEXT[requestEntry.getRequestType()] + " posted");
							Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder().category(AnalyticsCategory.Category_Social).action(AnalyticsAction.Action_SocialActivity).socialProviderType(AnalyticsSocialProviderType.Action_Share_Type_Facebook).socialActivityType(ActionSocialActivityType.AddComment).status(ActionStatus.Success).socialId(requestEntry.getObjectId()).build());
						}
					});
					break;
					
				}
			}
		}
		else
		{
			// A failure with an unknown request type returns before the toast, so only a null entry or
			// types 0, 1 and 2 report "unable to post".
			if(requestEntry!=null)
			{
				// Failed requests record analytics with status Fail; successful ones record status Success,
				// and the press that starts a request records status Start.
				switch (requestEntry.getRequestType())
				{
				case 0:
					Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder().category(AnalyticsCategory.Category_Social).action(AnalyticsAction.Action_SocialActivity).socialProviderType(AnalyticsSocialProviderType.Action_Share_Type_Facebook).socialActivityType(ActionSocialActivityType.Like).status(ActionStatus.Fail).socialId(requestEntry.getObjectId()).build());
					break;
				case 1:
					Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder().category(AnalyticsCategory.Category_Social).action(AnalyticsAction.Action_SocialActivity).socialProviderType(AnalyticsSocialProviderType.Action_Share_Type_Facebook).socialActivityType(ActionSocialActivityType.AddComment).status(ActionStatus.Fail).socialId(requestEntry.getObjectId()).build());
					break;
				case 2:
					Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder().category(AnalyticsCategory.Category_Social).action(AnalyticsAction.Action_SocialActivity).socialProviderType(AnalyticsSocialProviderType.Action_Share_Type_Facebook).socialActivityType(ActionSocialActivityType.Unlike).status(ActionStatus.Fail).socialId(requestEntry.getObjectId()).build());
					break;
				default:
					return;
				}
			}
			// A null entry skips the analytics switch but still gets this toast.
			FacebookRequest.getInstance().showResultToast(getActivity(), "unable to post");
		}
	}

	/**
	 * This callback and the three below share one toast and record no Fail analytics and no state
	 * change, unlike a failed onComplete; their state argument is not read.
	 */
	@Override
	public void onIOException(IOException e, Object state)
	{
		FacebookRequest.getInstance().showResultToast(getActivity(), "error during post");
	}

	@Override
	public void onFileNotFoundException(FileNotFoundException e, Object state)
	{
		FacebookRequest.getInstance().showResultToast(getActivity(), "error during post");
	}

	@Override
	public void onMalformedURLException(MalformedURLException e, Object state)
	{
		FacebookRequest.getInstance().showResultToast(getActivity(), "error during post");
	}

	@Override
	public void onFacebookError(FacebookError e, Object state)
	{
		FacebookRequest.getInstance().showResultToast(getActivity(), "error during post");
	}
}
