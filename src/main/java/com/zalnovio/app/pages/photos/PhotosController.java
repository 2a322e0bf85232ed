package com.zalnovio.app.pages.photos;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.IPageData.IPageFeedData.IPageFeedCallback;
import com.zalnovio.app.pages.photos.data.IPhotosPageData;
import com.zalnovio.app.pages.photos.data.IPhotosPageData.IPhotosFeedData;
import com.zalnovio.app.pages.photos.data.IPhotosPageData.IPhotosFeedItemData;

import java.util.List;

/**
 * Page controller for photos pages: a grid of albums (the feeds); choosing one shows its photos in
 * the gallery on a phone, or beside the grid on a tablet.
 */
public class PhotosController extends BaseCmsPageController {

	private final Context mContext;

	public PhotosController(IPageData pageData, Context context) {
		super(pageData, context);
		mContext = context;
	}

	private boolean isMultipane() {
		return mContext.getResources().getBoolean(R.bool.isMultipane);
	}

	@Override
	public Fragment getPageFragment() {
		PhotosGridFragment fragment = new PhotosGridFragment(this);
		fragment.setMultiPaneDisplay(isMultipane());
		return fragment;
	}

	@Override
	public IPhotosPageData getIPageData() {
		return (IPhotosPageData) super.getIPageData();
	}

	@Override
	public IPhotosFeedData getActiveFeed() {
		return getIPageData().getFeed(mSelectedTab);
	}

	/**
	 * Makes the album at position the active feed and shows its photos.
	 */
	public void onPhotosAlbumSelected(final FragmentActivity activity, int position) {
		// getActiveFeed reads the tab set here, so the two calls must stay in this order.
		setActiveFeed(position);
		final IPhotosFeedData album = getActiveFeed();
		// Returns with no action when the position has no album.
		if (album == null) {
			return;
		}
		// A tablet shows the album beside the grid. A phone waits for every page so the gallery
		// can move through the whole album.
		if (isMultipane()) {
			openDetailsFragment(activity, new PhotosAlbumFragment(album));
		} else {
			loadAllPhotos(album, new Runnable() {
				@Override
				public void run() {
					showGallery(activity, album, 0);
				}
			});
		}
	}

	/**
	 * Loads the album's photos page by page until all are held, then runs onLoaded (UI thread).
	 */
	static void loadAllPhotos(final IPhotosFeedData album, final Runnable onLoaded) {
		album.getFeedInitialItems(new IPageFeedCallback<Void, IPhotosFeedItemData>() {
			@Override
			public void getFeedItemsResult(Void feed, List<IPhotosFeedItemData> items, boolean isOnline) {
				// Asks for the next page only while the last page was non-empty and fewer photos
				// are held than the total. An empty page ends the loop even when the total is
				// higher than what exists. Example: total 45 in pages of 20 gives 20, 40, 45, then
				// onLoaded.
				if (items != null && !items.isEmpty() && album.getFeedItemsCount() < album.getTotalPhotosNum()) {
					// The same callback handles every page.
					album.getFeedNextItems(this);
				} else {
					onLoaded.run();
				}
			}
		});
	}

	/**
	 * Opens the gallery on the album's loaded photos, starting at start.
	 */
	static void showGallery(Activity activity, IPhotosFeedData album, int start) {
		int count = album.getFeedItemsCount();
		// An album with no loaded photos opens no gallery.
		if (count == 0) {
			return;
		}
		String[] urls = new String[count];
		String[] titles = new String[count];
		for (int i = 0; i < count; i++) {
			IPhotosFeedItemData photo = album.getFeedItem(i);
			urls[i] = photo.getPhotoImage();
			titles[i] = photo.getTitle();
		}
		// urls and titles are index-aligned, and start indexes into both.
		Utils.Navigation.showGallery(activity, start, urls, titles, null, null, titles, titles, titles);
	}
}
