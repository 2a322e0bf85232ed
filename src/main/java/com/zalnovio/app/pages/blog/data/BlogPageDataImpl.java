/*
 * Builds blog feeds from page JSON: the base constructor calls createFeed for each feed listed in
 * meta, and each BlogFeed pages its posts through FeedDataImpl, turning every item into a fixed
 * post object in parseItem. Callbacks get null as the feed header, since the header type is Void.
 */
package com.zalnovio.app.pages.blog.data;

import com.zalnovio.app.pages.data.FeedDataImpl;
import com.zalnovio.app.pages.data.FeedsPageDataImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Blog page data: the feeds listed in the page meta, each loaded as a feed of posts
 * ({"title","description","time" (epoch seconds),"imageUrl"}).
 */
public class BlogPageDataImpl extends FeedsPageDataImpl<IBlogPageData.IPageFeedData<Void, IBlogPageData.IBlogFeedItemData>> implements IBlogPageData {

	public BlogPageDataImpl(JSONObject pageData) {
		super(pageData);
	}

	@Override
	protected IPageFeedData<Void, IBlogFeedItemData> createFeed(JSONObject feed) {
		return new BlogFeed(feed);
	}

	private static class BlogFeed extends FeedDataImpl<Void, IBlogFeedItemData> {

		BlogFeed(JSONObject feed) {
			super(feed);
		}

		@Override
		protected Void getFeedHeader() {
			// With a Void header, every callback of a blog feed receives null as its first
			// argument.
			return null;
		}

		@Override
		protected IBlogFeedItemData parseItem(JSONObject item) throws JSONException {
			final String title = getStringValueNotNull(item, "title", EMPTY_STRING);
			final String description = getStringValueNotNull(item, "description", EMPTY_STRING);
			// optLong yields 0 when "time" is missing or not a number, so such a post reports the
			// epoch itself as its time.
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
