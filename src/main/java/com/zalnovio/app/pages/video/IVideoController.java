package com.zalnovio.app.pages.video;

import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.generic.IFragmentListController;
import com.zalnovio.app.pages.video.data.IVideoPageData;
import com.zalnovio.app.pages.video.data.IVideoPageData.IVideoFeedItemData;

/**
 * What the video fragments ask of their page controller.
 */
public interface IVideoController extends IFragmentListController {

	/**
	 * Narrowed so the video fragments get video items without casting.
	 */
	@Override
	public IPageData.ICollectionFeedData<Void, IVideoFeedItemData> getActiveFeed();

	@Override
	public IVideoPageData getIPageData();

	/**
	 * Shows the videos of the feed at pos.
	 */
	public void onVideoFeedSelected(FragmentActivity activity, int pos);

	/**
	 * Shows the video at pos of the active feed.
	 */
	public void onVideoItemSelected(FragmentActivity activity, int pos);
}
