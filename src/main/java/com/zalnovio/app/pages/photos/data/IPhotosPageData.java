package com.zalnovio.app.pages.photos.data;

import com.zalnovio.app.pages.data.IPageData;

/**
 * A photos page: each feed is an album of photos.
 */
public interface IPhotosPageData extends IPageData<IPhotosPageData.IPhotosFeedData> {

	/**
	 * One album; its items are the album's photos.
	 */
	public interface IPhotosFeedData extends IPageData.IPageFeedData<Void, IPhotosFeedItemData> {

		/**
		 * The number of photos in the album, also those not loaded yet.
		 */
		public int getTotalPhotosNum();
	}

	/**
	 * One photo of an album.
	 */
	public interface IPhotosFeedItemData {

		/**
		 * Shown with the photo in the gallery.
		 */
		public String getTitle();

		/**
		 * The photo at its full size.
		 */
		public String getPhotoImage();

		/**
		 * A medium size of the photo, for thumbnails.
		 */
		public String getPhotoMediumImage();
	}
}
