package com.zalnovio.app.pages.facebook;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.IPageData.IPageFeedData;
import com.zalnovio.app.pages.facebook.data.IFacebookPageData.IFacebookFeedItemData;

/**
 * Page controller for Facebook pages: the active feed's posts in a list; choosing a post opens its
 * comments, beside the list on a tablet. The comments get a controller of their own whose active
 * feed is the post.
 */
public class FacebookController extends BaseCmsPageController {

	/**
	 * Kept to build the post controllers.
	 */
	private final Context mContext;

	/**
	 * The post whose comments this controller shows; null for the page's own controller.
	 */
	private final IFacebookFeedItemData mPost;

	public FacebookController(IPageData pageData, Context context) {
		this(pageData, context, null);
	}

	private FacebookController(IPageData pageData, Context context, IFacebookFeedItemData post) {
		super(pageData, context);
		mContext = context;
		mPost = post;
	}

	@Override
	public Fragment getPageFragment() {
		return new FacebookListFragment(this);
	}

	/**
	 * The post's comments, for a post's controller; the page's own controller has no detail.
	 */
	@Override
	public Fragment getPageDetailFragment() {
		// Only a post's controller, made in onItemClicked, has a detail.
		return mPost == null ? null : new FacebookCommentsFragment(this);
	}

	/**
	 * Opens the comments of the post at pos of the active feed, through a controller of the post.
	 */
	@Override
	public void onItemClicked(FragmentActivity activity, int pos, boolean forceExpantion) {
		// A post's controller takes the base path; only the page's controller makes a new one.
		if (mPost != null) {
			super.onItemClicked(activity, pos, forceExpantion);
			return;
		}
		IPageFeedData feed = getActiveFeed();
		Object post = feed == null ? null : feed.getFeedItem(pos);
		// A missing item, or one that is not a post, is ignored.
		if (post instanceof IFacebookFeedItemData) {
			FacebookController postController = new FacebookController(mNewPageData, mContext, (IFacebookFeedItemData) post);
			postController.mSelectedTab = mSelectedTab;
			// Ends at once: the new controller has a post, so it takes the base path.
			postController.onItemClicked(activity, pos, forceExpantion);
		}
	}

	/**
	 * The post for a post's controller, else the selected feed of posts.
	 */
	@Override
	public IPageFeedData getActiveFeed() {
		// A post is itself a feed, of its comments.
		return mPost != null ? mPost : super.getActiveFeed();
	}
}
