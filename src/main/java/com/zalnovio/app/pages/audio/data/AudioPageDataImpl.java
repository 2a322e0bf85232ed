package com.zalnovio.app.pages.audio.data;

import com.zalnovio.app.pages.data.FeedDataImpl;
import com.zalnovio.app.pages.data.PageDataImpl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An audio page. Its feeds are albums {id, title, author, image} whose items (FEED_ITEMS_GET) are
 * tracks {id, title, url}.
 */
public class AudioPageDataImpl extends PageDataImpl<IAudioPageData.IAudioFeedData> implements IAudioPageData {

	private final int mLayout;
	private final List<IAudioFeedData> mFeeds = new ArrayList<IAudioFeedData>();

	public AudioPageDataImpl(JSONObject pageData) {
		super(pageData);
		JSONObject meta = pageData.optJSONObject(KEY_META);
		mLayout = meta == null ? DEFAULT_LAYOUT : meta.optInt(PAGE_LAYOUT_KEY, DEFAULT_LAYOUT);
		JSONArray feeds = getFeedsArray(meta);
		for (int i = 0; i < feeds.length(); i++) {
			if (feeds.optJSONObject(i) != null) {
				mFeeds.add(new Album(feeds.optJSONObject(i)));
			}
		}
	}

	@Override
	public int getLayout() {
		return mLayout;
	}

	@Override
	public List<IAudioFeedData> getFeeds() {
		return mFeeds;
	}

	private static class Album extends FeedDataImpl<IAudioFeedData, IAudioTrack> implements IAudioFeedData {

		private final String mAuthor;
		private final String mImageUrl;

		Album(JSONObject feedJson) {
			super(feedJson);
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
