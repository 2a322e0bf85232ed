/*
 * Runs a video page: it picks the list fragment from the isMultipane resource flag, keeps the
 * chosen feed index in the inherited mSelectedTab, and opens list or detail fragments with the
 * page, tab and item indices packed into their arguments. The detail fragment reads those indices
 * back and asks this controller for the active feed. A valid feed index must therefore be selected
 * before a detail fragment is shown, or getActiveFeed returns null and the fragment's lookup of
 * the feed item fails.
 */
package com.zalnovio.app.pages.video;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.R;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.IPageData.ICollectionFeedData;
import com.zalnovio.app.pages.data.IPageData.IPageFeedData;
import com.zalnovio.app.pages.data.IPageData.IPageFeedData.IChannel;
import com.zalnovio.app.pages.video.data.IVideoPageData;
import com.zalnovio.app.pages.video.data.IVideoPageData.IVideoFeedItemData;

import java.util.ArrayList;
import java.util.List;

public class VideoController extends BaseCmsPageController implements IVideoController {

	/**
	 * Kept on this class so getPageFragment can read the isMultipane boolean resource.
	 */
	Context mContext;

	public VideoController(IPageData pageData, Context context) {
		super(pageData, context);
		mContext = context;
	}

	@Override
	public Fragment getPageFragment() {
		// Multi-pane layouts get the multi-pane collection fragment, and all others get the
		// single-pane one.
		return mContext.getResources().getBoolean(R.bool.isMultipane) ? new VideoCollectionMultiPaneFragment(
				this) : new VideoCollectionFragment(this);
	}

	@Override
	public Fragment getPageDetailFragment() {
		return new VideoDetailsFragment(this);
	}

	@Override
	public void onItemClicked(android.support.v4.app.FragmentActivity activity,
			int pos, boolean forceExpantion) {
	}

	@Override
	public IVideoPageData getIPageData() {
		// A narrowing cast: the page data given to the constructor has to be an IVideoPageData, or
		// this throws ClassCastException.
		return (IVideoPageData) super.getIPageData();
	}

	@Override
	protected boolean supportDualPaneDisplay(Fragment fragment) {
		// Only the details fragment is kept out of the dual-pane display.
		return !(fragment instanceof VideoDetailsFragment);
	}

	@Override
	public List<IChannel> getFeedsChannels() {
		// Builds one channel per feed, in feed order, and returns null rather than an empty list
		// when the page has no feed list.
		List<IPageData.ICollectionFeedData<Void, IVideoFeedItemData>> feeds = getIPageData()
				.getFeeds();
		if (feeds != null) {
			List<IChannel> data = new ArrayList<IChannel>();
			for (IPageFeedData d : feeds) {
				data.add(d.getChannel());
			}
			return data;
		}
		return null;
	}

	@Override
	public IPageFeedData setActiveFeed(int feedIndex) {
		// Nothing is range-checked here, so an out-of-range index is stored as given and the
		// returned feed is null.
		mSelectedTab = feedIndex;
		return getActiveFeed();
	}

	@Override
	public int getActiveFeedIndex() {
		return mSelectedTab;
	}

	@Override
	public ICollectionFeedData getActiveFeed() {
		// With 3 feeds, indices 0 to 2 return that feed, while 3 or -1 return null.
		return mSelectedTab >= 0
				&& mNewPageData.getFeeds().size() > mSelectedTab ? (ICollectionFeedData) mNewPageData
						.getFeed(mSelectedTab) : null;
	}

	@Override
	public void onVideoFeedSelected(FragmentActivity activity, int pos) {
		// The new list fragment is told the current page and tab plus the tapped position.
		Fragment newFragment = new VideoCollectionFragment(this);
		Bundle args = new Bundle();
		args.putInt("page_index", mPageIndex);
		args.putInt("tab_index", mSelectedTab);
		args.putInt("item_index", pos);
		newFragment.setArguments(args);
		openListFragment(activity, newFragment, true, activity
				.getSupportFragmentManager().beginTransaction(), true);
	}

	@Override
	public void onVideoItemSelected(FragmentActivity activity, int pos) {
		// getPageDetailFragment here always builds a new fragment, so the null check only matters
		// if that method is overridden.
		Fragment newFragment = getPageDetailFragment();
		if (newFragment != null) {
			// These are the same keys as in onVideoFeedSelected, and VideoDetailsFragment reads
			// item_index to choose which video to show.
			Bundle args = new Bundle();
			args.putInt("page_index", mPageIndex);
			args.putInt("tab_index", mSelectedTab);
			args.putInt("item_index", pos);
			newFragment.setArguments(args);
			openDetailsFragment(activity, newFragment);
		}
	}
}
