/*
 * Builds the data of a video page from JSON. Each feed listed in the page becomes a VideoFeed,
 * which is its own channel: the feed's "image" serves as the channel image, and the number of
 * videos loaded so far serves as the channel count. Each video item is read once into immutable
 * fields. Missing optional values become empty strings, a time of 0 or a view count of -1. A
 * missing "url" fails the item's parse.
 */
package com.zalnovio.app.pages.video.data;

import com.zalnovio.app.Utils;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.FeedDataImpl;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.FeedsPageDataImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Video page data: the feeds listed in the page meta, each loaded as a collection of videos.
 */
public class VideoPageDataImpl extends FeedsPageDataImpl<IPageData.ICollectionFeedData<Void, IVideoPageData.IVideoFeedItemData>> implements IVideoPageData {

	public VideoPageDataImpl(JSONObject pageData) {
		super(pageData);
	}

	@Override
	protected IPageData.ICollectionFeedData<Void, IVideoPageData.IVideoFeedItemData> createFeed(JSONObject feed) {
		return new VideoFeed(feed);
	}

	/**
	 * A video feed; its channel gives the feed title and the feed "image" to the tablet feed list.
	 */
	private static class VideoFeed extends FeedDataImpl<Void, IVideoFeedItemData> implements ICollectionFeedData<Void, IVideoFeedItemData>, IPageData.IPageFeedData.IChannel {

		/**
		 * The feed's "image", or an empty string when absent; getImage hands it to the feed list.
		 */
		private final String mImage;

		VideoFeed(JSONObject feed) {
			super(feed);
			mImage = getStringValueNotNull(feed, "image", EMPTY_STRING);
		}

		@Override
		protected Void getFeedHeader() {
			return null;
		}

		@Override
		public int getItemsCountInChannel() {
			// Counts only the items loaded so far, so this count starts at what is already held
			// and grows as pages arrive.
			return getFeedItemsCount();
		}

		@Override
		public IChannel getChannel() {
			// The feed serves as its own channel.
			return this;
		}

		@Override
		public void getImage(IChannelImageCallback callback) {
			// The callback is called at once, on the calling thread, and may receive an empty
			// string.
			callback.success(mImage);
		}

		@Override
		protected IVideoFeedItemData parseItem(JSONObject item) throws JSONException {
			return new VideoItem(item);
		}
	}

	/**
	 * One video, read from {"title","description","image","url","link","time"(s),"uploader","views","duration"}.
	 */
	private static class VideoItem implements IVideoFeedItemData {

		private final String mImage, mUrl, mTitle, mDescription, mUploader, mDuration;
		private final long mTime;
		private final int mViews;
		private final SocialInfo mSocialInfo;

		VideoItem(JSONObject item) throws JSONException {
			// getString throws a JSONException when "url" is absent, so the item fails to parse.
			mUrl = item.getString("url");
			mTitle = getStringValueNotNull(item, "title", EMPTY_STRING);
			mDescription = getStringValueNotNull(item, "description", EMPTY_STRING);
			mImage = getStringValueNotNull(item, "image", EMPTY_STRING);
			mUploader = getStringValueNotNull(item, "uploader", EMPTY_STRING);
			mDuration = getStringValueNotNull(item, "duration", EMPTY_STRING);
			// A missing "time" gives 0 and a missing "views" gives -1, which bind reads as
			// unknown.
			mTime = item.optLong("time", 0);
			mViews = item.optInt("views", -1);
			// The link falls back to the url; a blank link means no SocialInfo, so the video can't
			// be shared. The title fills both of the first two fields.
			String link = getStringValueNotNull(item, "link", mUrl);
			mSocialInfo = Utils.Strings.isBlankString(link) ? null : new SocialInfo(mTitle, mTitle, mDescription, link);
		}

		@Override
		public String getVideoImage() {
			return mImage;
		}

		@Override
		public String getVideoUrl() {
			return mUrl;
		}

		@Override
		public String getVideoTitle() {
			return mTitle;
		}

		@Override
		public String getVideoDescription() {
			return mDescription;
		}

		@Override
		public long getVideoTime() {
			return mTime;
		}

		@Override
		public String getVideoUploader() {
			return mUploader;
		}

		@Override
		public int getNumberOfViews() {
			return mViews;
		}

		@Override
		public SocialInfo getSocialInfo() {
			return mSocialInfo;
		}

		@Override
		public String getVideoDuration() {
			return mDuration;
		}
	}
}
