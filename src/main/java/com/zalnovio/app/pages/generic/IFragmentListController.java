package com.zalnovio.app.pages.generic;

import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.IPageData.IPageFeedData;

/**
 * The controller side of a feed fragment: the page, its active feed (the one the fragment shows)
 * and what happens when an item is clicked.
 */
public interface IFragmentListController {

	/**
	 * @return the feed shown now, null when none is chosen
	 */
	public IPageFeedData getActiveFeed();

	/**
	 * Makes the feed at the given index the active one and returns it.
	 */
	public IPageFeedData setActiveFeed(int feedIndex);

	/**
	 * The index displayFeed is given when the fragment's view is made.
	 */
	public int getActiveFeedIndex();

	/**
	 * An item of the active feed was clicked.
	 * @param position - the item index in the active feed
	 */
	public void onItemClicked(FragmentActivity activity, int position, boolean forceExpantion);

	/**
	 * BaseListFragment reads its layout once, at construction, as the default row type.
	 */
	public IPageData getIPageData();
}
