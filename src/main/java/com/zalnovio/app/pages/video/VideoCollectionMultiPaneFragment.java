/*
 * Tablet video page with two panes: a list of feeds showing each feed's image, title and item
 * count, and a grid of the active feed's videos. Choosing a feed makes it the controller's active
 * feed, updates the page selector when there are several feeds, and refreshes the header and grid
 * through showActiveFeed. Choosing a video goes to onVideoItemSelected with its position in the
 * active feed. While the view is built, every feed starts its initial load, and each result
 * refreshes both adapters; this is how the counts and videos appear once items arrive. Video cells
 * reuse VideoCollectionFragment.VideoRowHolder for binding.
 */
package com.zalnovio.app.pages.video;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.data.IPageData.ICollectionFeedData;
import com.zalnovio.app.pages.data.IPageData.IPageFeedData.IChannelImageCallback;
import com.zalnovio.app.pages.data.IPageData.IPageFeedData.IPageFeedCallback;
import com.zalnovio.app.pages.video.data.IVideoPageData.IVideoFeedItemData;

import java.util.List;

/**
 * Tablet video page: the feeds (image, title, number of videos) beside the active feed's videos.
 * Choosing a feed shows its videos; choosing a video opens its details.
 */
public class VideoCollectionMultiPaneFragment extends Fragment {

	private final IVideoController mController;
	/**
	 * Read from the page data in onCreateView; a row position in the feeds list is the feed index
	 * passed to setActiveFeed.
	 */
	private List<ICollectionFeedData<Void, IVideoFeedItemData>> mFeeds;
	/**
	 * Both adapters are refreshed whenever any feed's initial items arrive.
	 */
	private BaseAdapter mFeedsAdapter;
	private BaseAdapter mVideosAdapter;
	/**
	 * Shows the active feed's title, or nothing when there is no active feed.
	 */
	private TextView mHeader;

	public VideoCollectionMultiPaneFragment(IVideoController controller) {
		mController = controller;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Chooses the left-to-right or right-to-left layout for video cells.
		final boolean rtl = Injector.getInstance().inject(IAppData.class).isRtl();
		View root = inflater.inflate(R.layout.collection_list_layout, container, false);
		mFeeds = mController.getIPageData().getFeeds();
		mHeader = (TextView) root.findViewById(R.id.collection_header);
		mFeedsAdapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return mFeeds.size();
			}

			@Override
			public Object getItem(int position) {
				return mFeeds.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View row, ViewGroup parent) {
				if (row == null) {
					row = inflater.inflate(R.layout.collection_feeds_list_item, parent, false);
					// Colors are applied only to newly inflated rows; recycled rows keep the
					// colors they already have.
					LayoutApplier.getInstance().applyColors(row);
				}
				ICollectionFeedData<Void, IVideoFeedItemData> feed = mFeeds.get(position);
				((TextView) row.findViewById(R.id.video_feed_title)).setText(feed.getTitle());
				((TextView) row.findViewById(R.id.video_feed_videos_number)).setText(
						LocalizationManager.getInstance().formatNumber(feed.getItemsCountInChannel()));
				// The query is fixed to this row's image view before the channel's image callback
				// runs, and success loads the given URL into it.
				final AQuery query = new AQuery(row).id(R.id.image);
				feed.getChannel().getImage(new IChannelImageCallback() {
					@Override
					public void success(String url) {
						query.image(url, true, true);
					}
				});
				return row;
			}
		};
		final ListView feedsList = (ListView) root.findViewById(R.id.grid_view_feed_collection);
		feedsList.setAdapter(mFeedsAdapter);
		feedsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mController.setActiveFeed(position);
				// The page selector is updated only when there are several feeds, which is the
				// same case in which VideoCollectionFragment sets the selector up.
				if (mFeeds.size() > 1) {
					Injector.getInstance().inject(IPageEnvironment.class).displayFeed(position);
				}
				showActiveFeed();
			}
		});
		mVideosAdapter = new BaseAdapter() {
			@Override
			public int getCount() {
				ICollectionFeedData<Void, IVideoFeedItemData> feed = mController.getActiveFeed();
				// With no active feed the grid is empty.
				return feed == null ? 0 : feed.getFeedItemsCount();
			}

			@Override
			public Object getItem(int position) {
				return mController.getActiveFeed().getFeedItem(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View row, ViewGroup parent) {
				if (row == null) {
					row = inflater.inflate(rtl ? R.layout.video_details_page_grid_item_rtl : R.layout.video_details_page_grid_item, parent, false);
					// Tagged under R.id.view_holder, and each bind reads it back from there.
					row.setTag(R.id.view_holder, new VideoCollectionFragment.VideoRowHolder(row));
					LayoutApplier.getInstance().applyColors(row);
				}
				// The feed's custom translation shapes the text for the view count and the age.
				ICollectionFeedData<Void, IVideoFeedItemData> feed = mController.getActiveFeed();
				((VideoCollectionFragment.VideoRowHolder) row.getTag(R.id.view_holder)).bind(feed.getFeedItem(position),
						feed.getCustomTranslation());
				return row;
			}
		};
		GridView videos = (GridView) root.findViewById(R.id.grid_view_collection);
		videos.setAdapter(mVideosAdapter);
		videos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the active feed's items, the same ones that mVideosAdapter
				// shows.
				mController.onVideoItemSelected(getActivity(), position);
			}
		});
		// the feeds' counts come with their items
		for (ICollectionFeedData<Void, IVideoFeedItemData> feed : mFeeds) {
			// Each result refreshes the feed counts (getItemsCountInChannel counts the loaded
			// items) and also the grid, in case the loaded feed is the active one.
			feed.getFeedInitialItems(new IPageFeedCallback<Void, IVideoFeedItemData>() {
				@Override
				public void getFeedItemsResult(Void feed, List<IVideoFeedItemData> items, boolean isOnline) {
					mFeedsAdapter.notifyDataSetChanged();
					mVideosAdapter.notifyDataSetChanged();
				}
			});
		}
		// A negative index means there is no active feed, and no row is checked.
		if (mController.getActiveFeedIndex() >= 0) {
			feedsList.setItemChecked(mController.getActiveFeedIndex(), true);
		}
		showActiveFeed();
		LayoutApplier.getInstance().applyColors(root);
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Clears the page environment's actions on each resume.
		Injector.getInstance().inject(IPageEnvironment.class).emptyActions();
	}

	/**
	 * Shows the active feed's title and videos.
	 */
	private void showActiveFeed() {
		// With no active feed the header text is set to null.
		ICollectionFeedData<Void, IVideoFeedItemData> feed = mController.getActiveFeed();
		mHeader.setText(feed == null ? null : feed.getTitle());
		mVideosAdapter.notifyDataSetChanged();
	}
}
