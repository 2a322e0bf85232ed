package com.zalnovio.app.pages.facebook.data;

import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.IPageData;

/**
 * A Facebook page: its feeds of posts; each post is itself a feed of its comments.
 */
public interface IFacebookPageData extends IPageData<IFacebookPageData.IFacebookFeedData> {

	/**
	 * A feed of posts, with the Facebook page's header.
	 */
	public interface IFacebookFeedData extends IPageData.IPageFeedData<IFacebookFeedData, IFacebookFeedItemData> {

		/**
		 * @return the page's header, or null when there is none
		 */
		public IFacebookHeader getHeader();
	}

	/**
	 * The Facebook page shown above its posts.
	 */
	public interface IFacebookHeader {

		public String getPicture();

		public String getTitle();

		public String getCategory();

		public int getLikesCount();
	}

	/**
	 * A comment (and what a post has in common with one).
	 */
	public interface IFacebookCommentsItemData {

		public String getFromPicture();

		public String getFromName();

		public String getCommentMessage();

		/**
		 * @return the creation time, epoch ms
		 */
		public long getTime();

		/**
		 * @return the Graph object id, null when the item cannot be acted on
		 */
		public String getObjectId();

		/**
		 * @return whether the user likes it
		 */
		public boolean getWasLike();

		/**
		 * Sets whether the user likes it; the likes count follows.
		 */
		public void setWasLike(boolean wasLike);

		/**
		 * Moves with setWasLike, so it changes when the user likes or unlikes.
		 */
		public int getLikeCount();
	}

	/**
	 * A post; as a feed it holds the post's comments.
	 */
	public interface IFacebookFeedItemData extends IFacebookCommentsItemData,
			IPageData.IPageFeedData<IFacebookFeedItemData, IFacebookCommentsItemData> {

		/**
		 * Receives a post's likes count.
		 */
		public interface LikesCallback {
			/**
			 * Receives the count read from Graph; it arrives on the UI thread, so views can be set
			 * here directly.
			 */
			public void updateLikes(int likesCount);
		}

		public IPageData.IUser getUser();

		public String getPicture();

		public String getVideoUrl();

		public String getMessage();

		public SocialInfo getShareInfo();

		/**
		 * @return the name of the post's link
		 */
		public String getName();

		public String getLink();

		/**
		 * @return whether the likes count is a lower bound (shown with a "+")
		 */
		public boolean getLikesPlusSign();

		/**
		 * True marks the likes count as a lower bound; false marks it as exact.
		 */
		public void setLikesPlusSign(boolean plusSign);

		/**
		 * @return whether the comments count is a lower bound (shown with a "+")
		 */
		public boolean getCommentsPlusSign();

		public void setCommentsPlusSign(boolean plusSign);

		/**
		 * The count that updateComment grows; a lower bound when getCommentsPlusSign is true.
		 */
		public int getCommentsCount();

		public long getTimeInMilliSeconds();

		/**
		 * Gates the like action apart from getObjectId, which is null when the item cannot be
		 * acted on at all.
		 */
		public boolean getIsLikeable();

		public boolean getIsCommentable();

		/**
		 * Notes that the user commented on the post: the count grows and the comments are read
		 * again when next shown.
		 */
		public void updateComment();

		/**
		 * Reads the post's likes count from Graph and hands it to callback on the UI thread.
		 */
		public void serviceGetLikesCount(LikesCallback callback);
	}
}
