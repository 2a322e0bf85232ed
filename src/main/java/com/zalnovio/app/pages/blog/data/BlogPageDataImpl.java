package com.zalnovio.app.pages.blog.data;

import com.zalnovio.app.pages.data.FeedDataImpl;
import com.zalnovio.app.pages.data.PageDataImpl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Blog page data: the feeds listed in the page meta, each loaded as a feed of posts
 * ({"title","description","time" (epoch seconds),"imageUrl"}).
 */
public class BlogPageDataImpl extends PageDataImpl<IBlogPageData.IPageFeedData<Void, IBlogPageData.IBlogFeedItemData>> implements IBlogPageData {

	private final List<IPageFeedData<Void, IBlogFeedItemData>> mFeeds = new ArrayList<IPageFeedData<Void, IBlogFeedItemData>>();
	private final int mLayout;

	public BlogPageDataImpl(JSONObject pageData) {
		super(pageData);
		JSONObject meta = pageData.optJSONObject(KEY_META);
		mLayout = meta == null ? DEFAULT_LAYOUT : meta.optInt(PAGE_LAYOUT_KEY, DEFAULT_LAYOUT);
		JSONArray feeds = getFeedsArray(meta);
		for (int i = 0; i < feeds.length(); i++) {
			JSONObject feed = feeds.optJSONObject(i);
			if (feed != null) {
				mFeeds.add(new BlogFeed(feed));
			}
		}
	}

	@Override
	public int getLayout() {
		return mLayout;
	}

	@Override
	public List<IPageFeedData<Void, IBlogFeedItemData>> getFeeds() {
		return mFeeds;
	}

	private static class BlogFeed extends FeedDataImpl<Void, IBlogFeedItemData> {

		BlogFeed(JSONObject feed) {
			super(feed);
		}

		@Override
		protected Void getFeedHeader() {
			return null;
		}

		@Override
		protected IBlogFeedItemData parseItem(JSONObject item) throws JSONException {
			final String title = getStringValueNotNull(item, "title", EMPTY_STRING);
			final String description = getStringValueNotNull(item, "description", EMPTY_STRING);
			final long time = item.optLong("time");
			final String image = getStringValueNotNull(item, "imageUrl", EMPTY_STRING);
			return new IBlogFeedItemData() {
				@Override
				public String getTitle() {
					return title;
				}

				@Override
				public String getDescription() {
					return description;
				}

				@Override
				public long getDateTime() {
					return time;
				}

				@Override
				public String getImageUrl() {
					return image;
				}
			};
		}
	}
}
