/*
 * Shows one video in detail above a grid of the active feed's videos, and tapping a grid item
 * refills the detail section in place. onCreateView sets root and mQuery, reads item_index, and
 * only then fills the detail views from the controller's active feed. getLayoutRes records
 * mIsMulti, which later steers the tablet or phone handling of orientation and of the share
 * action. Grid rows are prepared once in processNewRowType, which stores a VideoDetailsHolder on
 * each row, and are then filled by bindRow, which also reshapes each row for the current
 * orientation.
 */
package com.zalnovio.app.pages.video;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.Utils.Strings;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.IPageEnvironment.Action.ActionResponder;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.generic.BaseAdapterFragment;
import com.zalnovio.app.pages.video.data.IVideoPageData.IVideoFeedItemData;
import com.zalnovio.app.views.CheckedFrameLayout;
import com.zalnovio.app.views.CheckedLinearLayout;
import com.zalnovio.app.views.CheckedRelativeLayout;
import com.zalnovio.app.views.TwoWayGridView.TwoWayAdapterView;
import com.zalnovio.app.views.TwoWayGridView.TwoWayGridView;

import java.util.HashMap;
import java.util.Map;

public class VideoDetailsFragment extends BaseAdapterFragment<IVideoFeedItemData> {
	
	/**
	 * Bound to the fragment root and used to load the detail thumbnail.
	 */
	private AQuery mQuery;
	private IVideoController mController;
	/**
	 * Set only in getLayoutRes from the isMultipane resource, then read by onCreateView,
	 * onViewCreated, buildActions and setConfiguration.
	 */
	private boolean mIsMulti;
	/**
	 * Position of the shown video in the active feed, taken from the arguments and updated on grid
	 * taps.
	 */
	private int mCurrentVideoIndex;
	/**
	 * The image click listener reads this field when it is clicked, so it always opens the item
	 * shown at that moment.
	 */
	private IVideoFeedItemData mVideoItemData;
	/**
	 * Root view from the base onCreateView, under which setActiveVideoItem finds the detail views.
	 */
	private View root;

	public VideoDetailsFragment(IVideoController controller) {
		super(controller);
		mController = controller;
	}

	@Override
	protected int getLayoutRes() {
		// Two flags choose among four layouts: tablet or phone first, then RTL or left-to-right.
		mIsMulti = getResources().getBoolean(R.bool.isMultipane);
		return mIsMulti ? (mIsRTL ? R.layout.video_details_fragment_tablet_rtl
				: R.layout.video_details_fragment_tablet)
				: mIsRTL ? R.layout.video_details_fragment_rtl
						: R.layout.video_details_fragment;
	}

	@Override
	protected int getStubId() {
		return R.layout.feed_display_grid;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// root has to be assigned before setActiveVideoItem runs, because that method finds its
		// views through it.
		root = super.onCreateView(inflater, container, savedInstanceState);
		mQuery = new AQuery(root);
		// Falls back to the first video when the argument is missing, but getArguments() itself
		// must be non-null.
		mCurrentVideoIndex = getArguments().getInt("item_index",
				0);
		setActiveVideoItem(mCurrentVideoIndex);

		// Colors are applied only for the phone layout.
		if (!mIsMulti) {
			LayoutApplier.getInstance().applyColors(root);
		}
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (mIsMulti) {
            // On tablets the grid is moved to the shown video and the orientation layout is
            // applied here, once getView() exists, because setConfiguration looks its views up
            // through it.
            TwoWayGridView g = (TwoWayGridView) getView().findViewById(
            		R.id.adapter_view);
            g.setSelection(mCurrentVideoIndex);
            setConfiguration(getResources().getConfiguration());
            
            HashMap<String, String> params = new HashMap<String, String>();
			// The active feed must be non-null here, and its title fills the "more from" heading.
			params.put("title", mController.getActiveFeed().getTitle());
			TextView moreFrom = (TextView) getView().findViewById(
					R.id.more_text);
			moreFrom.setText(getFeedTranslatedString("HtmlTextVideoMoreFromChannelTitle", params));
        } 
	}

	/**
	 * Fills the detail views from item i of the active feed: a thumbnail with a play overlay, a
	 * title, a description, a details line, a tap that opens the video URL, and a share action
	 * when the item has social info.
	 */
	private void setActiveVideoItem(int i) {

		IPageData.ICollectionFeedData<Void, IVideoFeedItemData> videoFeedData = mController
				.getActiveFeed();
		// There is no bounds check here, and i comes from the arguments or from grid taps.
		mVideoItemData = videoFeedData.getFeedItem(i);
		CheckedLinearLayout videoLinearLayout = (CheckedLinearLayout) root
				.findViewById(R.id.video);
		ImageView imageView = (ImageView) videoLinearLayout
				.findViewById(R.id.image);
		TextView titleView = (TextView) videoLinearLayout
				.findViewById(R.id.title);
		TextView descriptionView = (TextView) videoLinearLayout
				.findViewById(R.id.description);
		TextView detailsView = (TextView) videoLinearLayout
				.findViewById(R.id.count_time_video_details);

		// The placeholder is set first so the image area is filled while the thumbnail loads, or
		// when there is no image URL (the previous video's thumbnail is then cleared).
		imageView.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.video_image_placeholder));

		if (!Strings.isBlankString(mVideoItemData.getVideoImage())) {
			// The callback swaps the loaded bitmap for one with a play icon drawn on it.
			mQuery.id(imageView).image(mVideoItemData.getVideoImage(), false,
					true, 0, 0, new BitmapAjaxCallback() {
						@Override
						protected void callback(String url, ImageView iv,
								Bitmap bm, AjaxStatus status) {
							iv.setImageBitmap(Utils.UI.drawPlayOnBitmap(bm));
						}
					});
		} else {
			// Clearing the image stops a previous video's thumbnail from staying on screen.
			imageView.setImageDrawable(null);
		}

		imageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A blank URL makes the tap do nothing; otherwise an ACTION_VIEW intent lets the
				// system choose a viewer for the URI.
				if (!Strings.isBlankString(mVideoItemData.getVideoUrl())) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri
							.parse(mVideoItemData.getVideoUrl()));
					startActivity(intent);
				}
			}
		});

		setValueIfNotEmpty(titleView, mVideoItemData.getVideoTitle());
		setValueIfNotEmpty(descriptionView,
				mVideoItemData.getVideoDescription());

		// The details line joins up to three parts: the time ago, "by author" and the view count.
		// With all three present the result is "<time ago> <by author> • <views>", and with none
		// of them details stays null.
		String details = null;

		// A time of 0 is treated as unknown and adds no time-ago text.
		if (mVideoItemData.getVideoTime() != 0) {
			details = Utils.DateTime.toTimeAgo(mVideoItemData.getVideoTime(),
					getFeedOverrideTranslation());
		}

		HashMap<String, String> params = new HashMap<String, String>();

		String author = mVideoItemData.getVideoUploader();
		if (!Strings.isBlankString(author)) {
			params.put("author", author);
			author = getFeedTranslatedString(
					"HtmlTextVideoByAuthor", params);
			// The author part is joined with a plain space, while the view count below uses a
			// bullet.
			details = details != null ? details + " " + author : author;
		}

		// A negative view count is treated as unknown, but zero is still shown.
		if (mVideoItemData.getNumberOfViews() >= 0) {
			// params still holds the author entry from above, so it is cleared before the number
			// goes in.
			params.clear();
			params.put("number", LocalizationManager.getInstance().formatNumber(
							mVideoItemData.getNumberOfViews()));
			String count = getFeedTranslatedString(
					"HtmlTextYoutubeViewsCount", params);
			details = details == null ? count : details + " \u2022 " + count;
		}

		setValueIfNotEmpty(detailsView, details);

		// Built the same way as in buildActions, with the same id and priority, and it captures
		// this item's SocialInfo for the share intent.
		if (mVideoItemData.getSocialInfo() != null) {
			final SocialInfo info = mVideoItemData.getSocialInfo();
			Injector.getInstance().inject(IPageEnvironment.class)
					.addAction(new IPageEnvironment.Action.Builder().setActionResponder(new ActionResponder() {

						@Override
						public void onActionPressed(IPageEnvironment.Action action) {
							Utils.UI.openShareIntent(info, null,
									getActivity(), getFeedOverrideTranslation());
						}
					}).setActionTitle(
									"HtmlTextShareButtonText",
									getFeedOverrideTranslation())
							.setActionIcon(R.drawable.ic_action_share)
							.setActionId(3)
							.setActionPriority(4)
							.build());
		}
	}
	
	@Override
	protected void buildActions(IPageEnvironment pageEnvironment) {
		super.buildActions(pageEnvironment);
		// Phone layouts clear the base actions before the share action is added, while tablets
		// keep them.
		if( !mIsMulti )
			pageEnvironment.emptyActions();
		
		// mVideoItemData can still be null if actions are built before any video has been shown.
		if (mVideoItemData != null && mVideoItemData.getSocialInfo() != null) {
			final SocialInfo info = mVideoItemData.getSocialInfo();
			Injector.getInstance().inject(IPageEnvironment.class)
					.addAction(new IPageEnvironment.Action.Builder().setActionResponder(new ActionResponder() {

						@Override
						public void onActionPressed(IPageEnvironment.Action action) {
							Utils.UI.openShareIntent(info, null,
									getActivity(), getFeedOverrideTranslation());
						}
					}).setActionTitle(
									"HtmlTextShareButtonText",
									getFeedOverrideTranslation())
							.setActionIcon(R.drawable.ic_action_share)
							.setActionId(3)
							.setActionPriority(4)
							.build());
		}
	}

	@Override
	public Map<Integer, Pair<Integer, Integer>> getRowViewTypesMap() {
		// There is one row type, 0, and its pair holds the normal and the _rtl item layouts.
		HashMap<Integer, Pair<Integer, Integer>> layouts = new HashMap<Integer, Pair<Integer, Integer>>();
		layouts.put(0,
				new Pair<Integer, Integer>(
						R.layout.video_details_page_grid_item,
						R.layout.video_details_page_grid_item_rtl));

		return layouts;
	}

	@Override
	public void processNewRowType(View rowView, int rowType) {
		// Looks each child view up once and stores them on the row under VIEW_HOLDER_TAG so
		// bindRow can reuse them.
		VideoDetailsHolder videoDetailsHolder = new VideoDetailsHolder();
		videoDetailsHolder.image = (ImageView) rowView
				.findViewById(R.id.image);
		videoDetailsHolder.title = (TextView) rowView.findViewById(R.id.title);
		videoDetailsHolder.count = (TextView) rowView.findViewById(R.id.count);
		videoDetailsHolder.time = (TextView) rowView.findViewById(R.id.time);
		videoDetailsHolder.description = (TextView) rowView
				.findViewById(R.id.description);
		videoDetailsHolder.videoDuration = (TextView) rowView
				.findViewById(R.id.duration);
		videoDetailsHolder.mQuery = new AQuery(rowView);
		rowView.setTag(VIEW_HOLDER_TAG, videoDetailsHolder);

		// The placeholder is set as the background, so it shows behind the thumbnail or alone when
		// there is none.
		videoDetailsHolder.image
				.setBackgroundResource(R.drawable.video_image_placeholder);
	}

	@Override
	public void bindRow(View rowView, int rowType, IVideoFeedItemData item,
			int position, ViewGroup parent) {

		VideoDetailsHolder videoDetailsHolder = (VideoDetailsHolder) rowView
				.getTag(VIEW_HOLDER_TAG);

		if (!Strings.isBlankString(item.getVideoImage())) {
			// Thumbnails fade in when they arrive from the network.
			videoDetailsHolder.mQuery.id(videoDetailsHolder.image).image(
					item.getVideoImage(), false, true, 0, 0, null,
					AQuery.FADE_IN_NETWORK);
		} else {
			// A recycled row may still show an earlier item's thumbnail.
			videoDetailsHolder.image.setImageDrawable(null);
		}

		setValueIfNotEmpty(videoDetailsHolder.title, item.getVideoTitle());

		// Layout params are set again on every bind, because a recycled row may have been shaped
		// for the other orientation.
		Configuration config = getResources().getConfiguration();
		CheckedLinearLayout itemLayout = (CheckedLinearLayout) rowView
				.findViewById(R.id.video_list_item_root);
		CheckedFrameLayout paddingLayout = (CheckedFrameLayout) rowView
				.findViewById(R.id.video_list_item_padding_layout);
		// 12dp of padding in pixels, applied to different sides depending on orientation and
		// direction.
		int padding = Utils.UI.convertDpToPx(12f);
		ViewGroup.LayoutParams params = itemLayout
				.getLayoutParams();
		final CheckedFrameLayout imageContainer = (CheckedFrameLayout) rowView
				.findViewById(R.id.image_container);
		final ViewGroup.LayoutParams imageContainerParams = imageContainer
				.getLayoutParams();
		final TextView videoDescription = (TextView) rowView
				.findViewById(R.id.description);
		final LinearLayout.LayoutParams videoDescriptionsParams = (LinearLayout.LayoutParams) videoDescription
				.getLayoutParams();
		final View countTimeDeviderView = rowView
				.findViewById(R.id.count_time_devider);
		final CheckedLinearLayout textContainer = (CheckedLinearLayout) rowView
				.findViewById(R.id.text_container);

		switch (config.orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			// bringChildToFront moves the image container to the end of the child order, so in RTL
			// it follows the text in the horizontal row.
			if (mIsRTL) {
				itemLayout.bringChildToFront(imageContainer);
			}
			paddingLayout.setPadding(padding, 0, padding, padding);

			itemLayout.setOrientation(LinearLayout.HORIZONTAL);

			// Landscape rows are full-width strips 78dp high with a 140x78dp thumbnail, and the
			// description, time and divider are hidden.
			params.height = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 78, getResources()
							.getDisplayMetrics());
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;

			imageContainerParams.height = Utils.UI.convertDpToPx(78);
			imageContainerParams.width = Utils.UI.convertDpToPx(140);

			videoDescriptionsParams.setMargins(0, Utils.UI.convertDpToPx(5f),
					0, 0);

			videoDetailsHolder.description.setVisibility(View.GONE);
			videoDetailsHolder.time.setVisibility(View.GONE);
			countTimeDeviderView.setVisibility(View.GONE);
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			// Portrait rows are 241x262dp cards with a 241x136dp thumbnail, and in RTL the text
			// container is moved to the end of the child order.
			if (mIsRTL) {
				itemLayout.bringChildToFront(textContainer);
				paddingLayout.setPadding(0, 0, padding, 0);
			} else {
				paddingLayout.setPadding(padding, 0, 0, 0);
			}
			itemLayout.setOrientation(LinearLayout.VERTICAL);

			params.height = Utils.UI.convertDpToPx(262);
			params.width = Utils.UI.convertDpToPx(241);

			imageContainerParams.height = Utils.UI.convertDpToPx(136);
			imageContainerParams.width = Utils.UI.convertDpToPx(241);

			videoDescriptionsParams.setMargins(0, 0, 0,
					Utils.UI.convertDpToPx(9));

			videoDetailsHolder.description.setVisibility(View.VISIBLE);
			videoDetailsHolder.time.setVisibility(View.VISIBLE);
			// The time gets a middle-dot prefix, and toTimeAgo is called even when the time is 0,
			// unlike in the detail section.
			setValueIfNotEmpty(
					videoDetailsHolder.time,
					"\u00b7  "
							+ Utils.DateTime.toTimeAgo(
									item.getVideoTime(),
									getFeedOverrideTranslation()));

			setValueIfNotEmpty(videoDetailsHolder.description,
					item.getVideoDescription());
			countTimeDeviderView.setVisibility(View.VISIBLE);
			break;
		}

		String countText = null;
		// Same rule as the details line: a negative count leaves countText null.
		if (item.getNumberOfViews() >= 0) {
			HashMap<String, String> countParams = new HashMap<String, String>();
			countParams.put("number", LocalizationManager.getInstance().formatNumber(
					item.getNumberOfViews()));
			countText = getFeedTranslatedString(
					"HtmlTextYoutubeViewsCount", countParams);
		}

		setValueIfNotEmpty(videoDetailsHolder.count, countText);
		setValueIfNotEmpty(videoDetailsHolder.title, item.getVideoTitle());
		setValueIfNotEmpty(videoDetailsHolder.videoDuration,
				item.getVideoDuration());

	}

	/**
	 * Per-row cache of the child views plus an AQuery bound to the row, filled in
	 * processNewRowType and read in bindRow.
	 */
	public static class VideoDetailsHolder {
		ImageView image;
		TextView title;
		TextView count;
		TextView time;
		TextView description;
		TextView videoDuration;
		AQuery mQuery;
	}

	@Override
	protected boolean shouldHaveOverlay() {
		return true;
	}
	
	@Override
	public void setConfiguration(Configuration configuration) {
		if (mIsMulti) {
			CheckedRelativeLayout moreLayout = (CheckedRelativeLayout) getView()
					.findViewById(R.id.more);
			ScrollView scrollViewVideoDetailsView = (ScrollView) getView()
					.findViewById(R.id.scroll_view_video_details);
			View videoDetailsDeviderHorizontalView = getView().findViewById(
					R.id.video_details_devider_horizontal);
			// This is the same view as moreLayout, looked up a second time.
			CheckedRelativeLayout moreLayoutView = (CheckedRelativeLayout) getView()
					.findViewById(R.id.more);
			CheckedLinearLayout mainLayout = (CheckedLinearLayout) getView()
					.findViewById(R.id.main_video_details);

			LinearLayout.LayoutParams moreLayoutParams = (LinearLayout.LayoutParams) moreLayout
					.getLayoutParams();
			TwoWayGridView grid = (TwoWayGridView) getView().findViewById(
					R.id.adapter_view);
			grid.setPadding(0, 0, 0, 0);
			View horizontalDivider = getView().findViewById(
					R.id.video_details_devider_horizontal);
			View verticalDivider = getView().findViewById(
					R.id.video_details_devider_vertical);
			View countTimeVideoDetailsLayout = getView().findViewById(
					R.id.count_time_video_details);
			LinearLayout.LayoutParams countTimeVideoDetailsParams = (LinearLayout.LayoutParams) countTimeVideoDetailsLayout
					.getLayoutParams();
			FrameLayout moreTextLayout = (FrameLayout) getView().findViewById(
					R.id.more_text_container);
			RelativeLayout.LayoutParams moreTextLayoutParams = (RelativeLayout.LayoutParams) moreTextLayout
					.getLayoutParams();

			switch (configuration.orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				if (mIsRTL) {
					// The children were looked up before removal, so they can be re-added in
					// order: details, divider, then the more section.
					mainLayout.removeAllViewsInLayout();

					mainLayout.addView(scrollViewVideoDetailsView, 0);
					mainLayout.addView(
							videoDetailsDeviderHorizontalView, 1);
					mainLayout.addView(moreLayoutView, 2);
					moreTextLayoutParams.setMargins(0, 0,
							Utils.UI.convertDpToPx(12),
							Utils.UI.convertDpToPx(4));
				} else {
					moreTextLayoutParams.setMargins(
							Utils.UI.convertDpToPx(12), 0, 0,
							Utils.UI.convertDpToPx(4));
				}
				mainLayout.setOrientation(LinearLayout.VERTICAL);
				mainLayout.setPadding(0, 0, 0,
						Utils.UI.convertDpToPx(12));
				moreLayoutParams.setMargins(0, 0, 0, 0);
				grid.setScrollDirectionPortrait(1);
				grid.setNumRows(1);
				horizontalDivider.setVisibility(View.VISIBLE);
				verticalDivider.setVisibility(View.GONE);
				countTimeVideoDetailsParams.setMargins(0, 0, 0,
						Utils.UI.convertDpToPx(8f));

				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				grid.setVerticalFadingEdgeEnabled(true);
				if (mIsRTL) {
					// Landscape RTL reverses the portrait order, so the more section comes first.
					mainLayout.removeAllViewsInLayout();
					
					mainLayout.addView(moreLayoutView, 0);
					mainLayout.addView(
							videoDetailsDeviderHorizontalView, 1);
					mainLayout.addView(scrollViewVideoDetailsView, 2);

					moreTextLayoutParams.setMargins(0, Utils.UI.convertDpToPx(4),
							Utils.UI.convertDpToPx(12),
							Utils.UI.convertDpToPx(6));
				} else {
					moreTextLayoutParams.setMargins(
							Utils.UI.convertDpToPx(12), Utils.UI.convertDpToPx(4),
							0, Utils.UI.convertDpToPx(6));
				}

				grid.setScrollDirectionLandscape(0);
				grid.setNumColumns(1);
				horizontalDivider.setVisibility(View.GONE);
				verticalDivider.setVisibility(View.VISIBLE);
				mainLayout.setOrientation(LinearLayout.HORIZONTAL);
				mainLayout.setPadding(0, 0, 0, 0);
				moreLayoutParams.setMargins(0, Utils.UI.convertDpToPx(1f), 0, 0);
				countTimeVideoDetailsParams.setMargins(0, 0, 0,
						Utils.UI.convertDpToPx(2f));

				break;
			}
		}else {
			ImageView videoImage = (ImageView) getView().findViewById(
					R.id.image);
			ViewGroup.LayoutParams videoImageParams = videoImage.getLayoutParams();
			View timeViewsLayout = getView().findViewById(
					R.id.count_time_video_details);
			LinearLayout.LayoutParams timeViewLayoutParams = (LinearLayout.LayoutParams) timeViewsLayout
					.getLayoutParams();

			switch (configuration.orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				// Both orientations use the same time-line margins, so only the image height
				// differs.
				videoImageParams.height=Utils.UI.convertDpToPx(165);
				timeViewLayoutParams.setMargins(0, Utils.UI.convertDpToPx(1) , 0,
						Utils.UI.convertDpToPx(3));
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				videoImageParams.height=Utils.UI.convertDpToPx(135);
				timeViewLayoutParams.setMargins(0, Utils.UI.convertDpToPx(1) , 0,
						Utils.UI.convertDpToPx(3));
				break;
			}
		}
	}

	@Override
	public FeedNavigationController getFeedNavigation(int feedIndex) {
		// Delegates with feed index 0 whatever index is requested.
		return super.getFeedNavigation(0);
	}

	/**
	 * Clicks from a standard AdapterView are ignored, while the TwoWayGridView reports through the
	 * overload below.
	 */
	@Override
	public void onItemClicked(int feedIndex, AdapterView<?> adapterView, View view,
			int position, long itemId) {
	}

	@Override
	public void onItemClicked(int feedIndex, TwoWayAdapterView<?> adapterView, View view,
			int position, long itemId) {
		// A grid tap refills the detail section in place and opens no new fragment.
		mCurrentVideoIndex = position;
		setActiveVideoItem(position);
	}
}
