package com.zalnovio.app.pages.video.data;

import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.IPageData;

/**
 * A video page: each feed is a collection (channel) of videos.
 */
public interface IVideoPageData extends IPageData<IPageData.ICollectionFeedData<Void, IVideoPageData.IVideoFeedItemData>> {

	/**
	 * One video of a feed.
	 */
	public interface IVideoFeedItemData {

		/**
		 * May be blank; rows then keep the placeholder.
		 */
		public String getVideoImage();

		/**
		 * The address played; always present, since parsing requires "url".
		 */
		public String getVideoUrl();

		public String getVideoTitle();

		/**
		 * Empty when the feed gives none.
		 */
		public String getVideoDescription();

		/**
		 * The upload time in epoch seconds, 0 when unknown.
		 */
		public long getVideoTime();

		public String getVideoUploader();

		/**
		 * The number of views; negative when unknown.
		 */
		public int getNumberOfViews();

		/**
		 * What sharing the video needs, null when it cannot be shared.
		 */
		public SocialInfo getSocialInfo();

		/**
		 * The display duration, e.g. "3:25".
		 */
		public String getVideoDuration();
	}
}
