package com.zalnovio.app.pages.blog.data;

import com.zalnovio.app.pages.data.IPageData;

/**
 * A blog page: feeds of posts.
 */
public interface IBlogPageData extends IPageData<IPageData.IPageFeedData<Void, IBlogPageData.IBlogFeedItemData>> {

	/**
	 * A blog post.
	 */
	public interface IBlogFeedItemData {

		/**
		 * Title and description fall back to the empty string when a post omits them.
		 */
		public String getTitle();

		public String getDescription();

		/**
		 * @return the publishing time in seconds since the epoch
		 */
		public long getDateTime();

		/**
		 * @return the image URL, empty when the post has none
		 */
		public String getImageUrl();
	}
}
