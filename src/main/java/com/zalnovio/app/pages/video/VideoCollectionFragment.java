/*
 * Lists the videos of one feed, using one row layout with left-to-right and right-to-left
 * variants, and opens a video's details on tap. The fragment keeps its own feed index and makes it
 * the controller's active feed both before its view is built and on each resume. This matters
 * because another feed's list may have changed the active feed in the meantime, and a tapped
 * position is read as an index into the active feed. When the page has more than one feed, each
 * resume also fills the page environment's feed selector with the feed titles and marks this
 * fragment's feed in it. Choosing another feed there goes through onVideoFeedSelected.
 */
package com.zalnovio.app.pages.video;

import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.data.IPageData.ICollectionFeedData;
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.pages.video.data.IVideoPageData.IVideoFeedItemData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The videos of one feed as a list; a video opens its details. Opened by onVideoFeedSelected its
 * feed is the argument item_index, else the controller's active feed. With more than one feed the
 * header's feed selector opens the chosen feed through onVideoFeedSelected.
 */
public class VideoCollectionFragment extends BaseListFragment<IVideoFeedItemData> {

	/**
	 * The same object as mController, kept with its video type for the typed feed list and the
	 * selection callbacks.
	 */
	private final IVideoController mVideoController;
	/**
	 * Starts at the controller's active feed, and the item_index argument replaces it when one is
	 * given.
	 */
	private int mFeedIndex;

	public VideoCollectionFragment(IVideoController controller) {
		super(controller);
		mVideoController = controller;
		mFeedIndex = controller.getActiveFeedIndex();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (getArguments() != null) {
			mFeedIndex = getArguments().getInt("item_index", mFeedIndex);
		}
		// Set before the base view is built, so the controller's active feed is this list's feed
		// while the list is being set up.
		mController.setActiveFeed(mFeedIndex);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onResume() {
		// back from another feed's list: this list's feed is the active one again
		mController.setActiveFeed(mFeedIndex);
		super.onResume();
		final List<ICollectionFeedData<Void, IVideoFeedItemData>> feeds = mVideoController.getIPageData().getFeeds();
		// With a single feed no selector is set up.
		if (feeds.size() > 1) {
			// Posted: selecting the page sets the page controller's own feed selector in a posted
			// task, which this one follows.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					// The fragment may have paused before the post runs, and in that case the
					// selector is left alone.
					if (!isResumed()) {
						return;
					}
					List<String> titles = new ArrayList<String>();
					for (ICollectionFeedData<Void, IVideoFeedItemData> feed : feeds) {
						titles.add(feed.getTitle());
					}
					IPageEnvironment pageEnvironment = Injector.getInstance().inject(IPageEnvironment.class);
					// A choice of the feed already shown, or any choice made while paused, opens
					// nothing; any other feed is opened through onVideoFeedSelected.
					pageEnvironment.setFeedsNavigation(titles, new IPageEnvironment.OnFeedChangeListener() {
						@Override
						public void onFeedChanged(int feedIndex) {
							if (feedIndex != mFeedIndex && isResumed()) {
								mVideoController.onVideoFeedSelected(getActivity(), feedIndex);
							}
						}
					});
					// Marks this list's own feed as the chosen one in the selector.
					pageEnvironment.displayFeed(mFeedIndex);
				}
			});
		}
	}

	@Override
	public Map<Integer, Pair<Integer, Integer>> getRowViewTypesMap() {
		Map<Integer, Pair<Integer, Integer>> layouts = new HashMap<Integer, Pair<Integer, Integer>>();
		// Row type 0, the only type getRowType returns, maps to the left-to-right and
		// right-to-left video row layouts.
		layouts.put(0, new Pair<Integer, Integer>(R.layout.video_page_list_item, R.layout.video_page_list_item_rtl));
		return layouts;
	}

	@Override
	public int getRowType(IVideoFeedItemData item, int position) {
		return 0;
	}

	@Override
	public void processNewRowType(View rowView, int rowType) {
		// One holder per new row view, stored under VIEW_HOLDER_TAG; bindRow reads it back for
		// each reuse.
		rowView.setTag(VIEW_HOLDER_TAG, new VideoRowHolder(rowView));
	}

	@Override
	public void bindRow(View rowView, int rowType, IVideoFeedItemData item, int position, ViewGroup parent) {
		((VideoRowHolder) rowView.getTag(VIEW_HOLDER_TAG)).bind(item, getFeedOverrideTranslation());
	}

	@Override
	public void onItemClicked(int feedIndex, AdapterView<?> adapterView, View view, int position, long itemId) {
		// The position indexes the active feed, which onResume has set to this list's feed.
		mVideoController.onVideoItemSelected(getActivity(), position);
	}

	/**
	 * The views of a video row (list row or grid cell): image, duration, title, description,
	 * views count and age.
	 */
	static class VideoRowHolder {
		/**
		 * Bound to the row, so id(mImage) targets the view found below.
		 */
		private final AQuery mQuery;
		private final ImageView mImage;
		private final TextView mDuration, mTitle, mDescription, mCount, mTime;

		VideoRowHolder(View row) {
			mQuery = new AQuery(row);
			mImage = (ImageView) row.findViewById(R.id.image);
			mDuration = (TextView) row.findViewById(R.id.duration);
			mTitle = (TextView) row.findViewById(R.id.title);
			mDescription = (TextView) row.findViewById(R.id.description);
			mCount = (TextView) row.findViewById(R.id.count);
			mTime = (TextView) row.findViewById(R.id.time);
			// The placeholder background stays visible behind the image while it loads, and when a
			// video has no image.
			mImage.setBackgroundResource(R.drawable.video_image_placeholder);
		}

		void bind(IVideoFeedItemData video, JSONObject overrideTranslation) {
			// Clears a recycled row's old picture, so it isn't left showing when the new video has
			// a blank image.
			mImage.setImageDrawable(null);
			if (!Utils.Strings.isBlankString(video.getVideoImage())) {
				mQuery.id(mImage).image(video.getVideoImage(), true, true, 0, 0, null, AQuery.FADE_IN_NETWORK);
			}
			setValueIfNotEmpty(mDuration, video.getVideoDuration());
			setValueIfNotEmpty(mTitle, video.getVideoTitle());
			setValueIfNotEmpty(mDescription, video.getVideoDescription());
			String count = null;
			// A negative view count means unknown, and count then stays null. For example, 1234
			// views is formatted by formatNumber and passed as "number" into the
			// HtmlTextYoutubeViewsCount text.
			if (video.getNumberOfViews() >= 0) {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("number", LocalizationManager.getInstance().formatNumber(video.getNumberOfViews()));
				count = LocalizationManager.getInstance().getTranslatedString("HtmlTextYoutubeViewsCount", overrideTranslation, params);
			}
			setValueIfNotEmpty(mCount, count);
			// A time of 0 means unknown and gives null; any other epoch-seconds value becomes
			// relative age text through toTimeAgo.
			setValueIfNotEmpty(mTime, video.getVideoTime() == 0 ? null : Utils.DateTime.toTimeAgo(video.getVideoTime(), overrideTranslation));
		}
	}
}
