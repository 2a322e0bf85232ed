package com.zalnovio.app.pages.photos.data;

import com.zalnovio.app.pages.data.FeedDataImpl;
import com.zalnovio.app.pages.data.FeedsPageDataImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Photos page data: the albums listed in the page meta, each loaded as a feed of photos.
 */
public class PhotosPageDataImpl extends FeedsPageDataImpl<IPhotosPageData.IPhotosFeedData> implements IPhotosPageData {

	public PhotosPageDataImpl(JSONObject pageData) {
		super(pageData);
	}

	@Override
	protected IPhotosFeedData createFeed(JSONObject feed) {
		return new PhotosFeed(feed);
	}

	/**
	 * An album; its photo count comes from the album's "total" when the page gives it, else from
	 * the photos loaded so far.
	 */
	private static class PhotosFeed extends FeedDataImpl<Void, IPhotosFeedItemData> implements IPhotosFeedData {

		private final int mTotal;

		PhotosFeed(JSONObject feed) {
			super(feed);
			// -1 means the album has no "total". getTotalPhotosNum then equals the loaded count,
			// so loadAllPhotos stops after the first page.
			mTotal = feed.optInt("total", -1);
		}

		@Override
		protected Void getFeedHeader() {
			return null;
		}

		@Override
		public int getTotalPhotosNum() {
			return mTotal >= 0 ? mTotal : getFeedItemsCount();
		}

		@Override
		protected IPhotosFeedItemData parseItem(JSONObject item) throws JSONException {
			final String title = getStringValueNotNull(item, "title", EMPTY_STRING);
			// A photo without "image" throws JSONException here.
			final String image = item.getString("image");
			// Without "mediumImage", the thumbnail uses the full-size image.
			final String medium = getStringValueNotNull(item, "mediumImage", image);
			return new IPhotosFeedItemData() {
				@Override
				public String getTitle() {
					return title;
				}

				@Override
				public String getPhotoImage() {
					return image;
				}

				@Override
				public String getPhotoMediumImage() {
					return medium;
				}
			};
		}
	}
}
