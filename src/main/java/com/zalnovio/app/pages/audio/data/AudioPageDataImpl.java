/*
 * Audio page data built on FeedsPageDataImpl. createFeed wraps each feed JSON in an Album, which
 * adds author and image. Album's parseItem turns each item JSON into a track.
 */
package com.zalnovio.app.pages.audio.data;

import com.zalnovio.app.pages.data.FeedDataImpl;
import com.zalnovio.app.pages.data.FeedsPageDataImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An audio page. Its feeds are albums {id, title, author, image} whose items (FEED_ITEMS_GET) are
 * tracks {id, title, url}.
 */
public class AudioPageDataImpl extends FeedsPageDataImpl<IAudioPageData.IAudioFeedData> implements IAudioPageData {

	public AudioPageDataImpl(JSONObject pageData) {
		super(pageData);
	}

	@Override
	protected IAudioFeedData createFeed(JSONObject feed) {
		return new Album(feed);
	}

	private static class Album extends FeedDataImpl<IAudioFeedData, IAudioTrack> implements IAudioFeedData {

		private final String mAuthor;
		private final String mImageUrl;

		Album(JSONObject feedJson) {
			super(feedJson);
			// A missing "author" or "image" key gives null rather than an empty string.
			mAuthor = feedJson.optString("author", null);
			mImageUrl = feedJson.optString("image", null);
		}

		@Override
		public String getAuthor() {
			return mAuthor;
		}

		@Override
		public String getImageUrl() {
			return mImageUrl;
		}

		@Override
		protected IAudioTrack parseItem(final JSONObject item) throws JSONException {
			// The track reads from the captured item JSON on every getter call instead of copying
			// values. This method never throws.
			return new IAudioTrack() {
				@Override
				public String getTitle() {
					return item.optString("title", null);
				}

				@Override
				public String getUrl() {
					return item.optString("url", null);
				}
			};
		}
	}
}
