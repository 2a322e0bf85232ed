/*
 * Builds Facebook feeds from page JSON: each FacebookFeed pages its posts through FeedDataImpl and
 * turns every item into a Post. A Post is at once a feed item and a feed of its own comments,
 * which it reads straight from the Graph API through FacebookRequest.readGraph in pages of
 * COMMENTS_PAGE_SIZE rather than through the service. Comment holds the fields shared by comments
 * and posts, with the like count and the user's like state kept as mutable fields beside the JSON.
 * Graph answers come through GraphAnswer, which parses the response and calls onAnswer on the UI
 * thread, with null on any failure.
 */
package com.zalnovio.app.pages.facebook.data;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.zalnovio.app.Utils;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.data.FeedDataImpl;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.FeedsPageDataImpl;
import com.zalnovio.app.pages.facebook.FacebookRequest;
import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Facebook page. Its feeds list posts (FEED_ITEMS_GET); a feed may carry the page's "header"
 * {picture, title, category, likes}. A post item is {id, from:{id, name, picture}, message,
 * picture, source (video), name, link, created_time (ms), like_count, comment_count, user_likes,
 * can_like, can_comment, likes_plus, comments_plus}. A post is a feed of its comments, read from
 * Graph GET {id}/comments?offset=&limit= as {data:[{id, from, message, created_time, like_count,
 * user_likes}]}; its likes count from GET {id}/likes?summary=true ({summary:{total_count}}).
 */
public class FacebookPageDataImpl extends FeedsPageDataImpl<IFacebookPageData.IFacebookFeedData> implements IFacebookPageData {

	private static final String TAG = "FacebookPageDataImpl";
	private static final int COMMENTS_PAGE_SIZE = 25;

	public FacebookPageDataImpl(JSONObject pageData) {
		super(pageData);
	}

	@Override
	protected IFacebookFeedData createFeed(JSONObject feed) {
		return new FacebookFeed(feed);
	}

	/**
	 * Takes a Graph answer and hands it, parsed, to onAnswer on the UI thread (null on failure).
	 */
	private abstract static class GraphAnswer implements RequestListener {

		/**
		 * Runs on the UI thread; json is null when the request failed or the response was not a
		 * JSON object.
		 */
		abstract void onAnswer(JSONObject json);

		private void answer(final JSONObject json) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					onAnswer(json);
				}
			});
		}

		private void fail(Exception e) {
			Utils.Log.e(TAG, "Graph read failed", e);
			answer(null);
		}

		@Override
		public void onComplete(String response, Object state) {
			// A response that does not parse as a JSON object is handled as a failure.
			try {
				answer(new JSONObject(response));
			} catch (JSONException e) {
				fail(e);
			}
		}

		@Override
		public void onIOException(IOException e, Object state) {
			fail(e);
		}

		@Override
		public void onFileNotFoundException(FileNotFoundException e, Object state) {
			fail(e);
		}

		@Override
		public void onMalformedURLException(MalformedURLException e, Object state) {
			fail(e);
		}

		@Override
		public void onFacebookError(FacebookError e, Object state) {
			fail(e);
		}
	}

	/**
	 * A feed of posts.
	 */
	private static class FacebookFeed extends FeedDataImpl<IFacebookFeedData, IFacebookFeedItemData> implements IFacebookFeedData {

		/**
		 * Null when the feed JSON has no "header" object; its getters read the held JSON on each
		 * call, giving null strings and 0 likes for missing keys.
		 */
		private final IFacebookHeader mHeader;

		FacebookFeed(JSONObject feedJson) {
			super(feedJson);
			final JSONObject header = feedJson.optJSONObject("header");
			mHeader = header == null ? null : new IFacebookHeader() {
				@Override
				public String getPicture() {
					return header.optString("picture", null);
				}

				@Override
				public String getTitle() {
					return header.optString("title", null);
				}

				@Override
				public String getCategory() {
					return header.optString("category", null);
				}

				@Override
				public int getLikesCount() {
					return header.optInt("likes");
				}
			};
		}

		@Override
		public IFacebookHeader getHeader() {
			return mHeader;
		}

		/**
		 * getFeedHeader is not overridden here, so feed callbacks receive this feed as their
		 * header.
		 */
		@Override
		protected IFacebookFeedItemData parseItem(JSONObject item) throws JSONException {
			return new Post(item, this);
		}
	}

	/**
	 * A comment; also the base of a post.
	 */
	private static class Comment implements IFacebookCommentsItemData {

		protected final JSONObject mJson;
		protected final JSONObject mFrom;
		private int mLikeCount;
		private boolean mWasLike;

		Comment(JSONObject json) {
			mJson = json;
			JSONObject from = json.optJSONObject("from");
			// An absent "from" becomes an empty object, so the author getters return null instead
			// of failing.
			mFrom = from == null ? new JSONObject() : from;
			// The like count and like state are copied out of the JSON so setWasLike and
			// setLikeCount can change them later.
			mLikeCount = json.optInt("like_count");
			mWasLike = json.optBoolean("user_likes");
		}

		@Override
		public String getFromPicture() {
			return mFrom.optString("picture", null);
		}

		@Override
		public String getFromName() {
			return mFrom.optString("name", null);
		}

		@Override
		public String getCommentMessage() {
			return mJson.optString("message", null);
		}

		@Override
		public long getTime() {
			return mJson.optLong("created_time");
		}

		@Override
		public String getObjectId() {
			return mJson.optString("id", null);
		}

		@Override
		public boolean getWasLike() {
			return mWasLike;
		}

		@Override
		public synchronized void setWasLike(boolean wasLike) {
			// The count moves only when the state changes; e.g. 4 likes, not liked,
			// setWasLike(true) gives 5, a second true keeps 5, and false returns to 4.
			if (wasLike != mWasLike) {
				mLikeCount += wasLike ? 1 : -1;
			}
			mWasLike = wasLike;
		}

		@Override
		public int getLikeCount() {
			return mLikeCount;
		}

		protected synchronized void setLikeCount(int count) {
			mLikeCount = count;
		}
	}

	/**
	 * A post, and the feed of its comments.
	 */
	private static class Post extends Comment implements IFacebookFeedItemData {

		private final FacebookFeed mFeed;
		private final List<IFacebookCommentsItemData> mComments = new ArrayList<IFacebookCommentsItemData>();
		/**
		 * Set once a comments page has arrived; while false, getFeedInitialItems reads from the
		 * Graph API instead of handing out the held comments.
		 */
		private boolean mLoaded;
		/**
		 * Assumed true until a comments page comes back shorter than COMMENTS_PAGE_SIZE.
		 */
		private boolean mHasMore = true;
		private int mCommentsCount;
		private boolean mLikesPlusSign;
		private boolean mCommentsPlusSign;

		Post(JSONObject json, FacebookFeed feed) {
			super(json);
			mFeed = feed;
			mCommentsCount = json.optInt("comment_count");
			mLikesPlusSign = json.optBoolean("likes_plus");
			mCommentsPlusSign = json.optBoolean("comments_plus");
		}

		@Override
		public IPageData.IUser getUser() {
			// A new user object is built on each call, reading the author fields of the held JSON.
			return new IPageData.IUser() {
				@Override
				public String getName() {
					return getFromName();
				}

				@Override
				public String getAccountName() {
					return mFrom.optString("id", null);
				}

				@Override
				public String getImageUrl() {
					return getFromPicture();
				}
			};
		}

		@Override
		public String getPicture() {
			return mJson.optString("picture", null);
		}

		@Override
		public String getVideoUrl() {
			return mJson.optString("source", null);
		}

		@Override
		public String getMessage() {
			return getCommentMessage();
		}

		/**
		 * Shares the post's link, titled by its link name, else its author.
		 */
		@Override
		public SocialInfo getShareInfo() {
			// When the link name is blank or missing, the author's name becomes both title strings
			// of the share.
			String title = Utils.Strings.isBlankString(getName()) ? getFromName() : getName();
			return new SocialInfo(title, title, getMessage(), getLink());
		}

		@Override
		public String getName() {
			return mJson.optString("name", null);
		}

		@Override
		public String getLink() {
			return mJson.optString("link", null);
		}

		@Override
		public boolean getLikesPlusSign() {
			return mLikesPlusSign;
		}

		@Override
		public void setLikesPlusSign(boolean plusSign) {
			mLikesPlusSign = plusSign;
		}

		@Override
		public boolean getCommentsPlusSign() {
			return mCommentsPlusSign;
		}

		@Override
		public void setCommentsPlusSign(boolean plusSign) {
			mCommentsPlusSign = plusSign;
		}

		@Override
		public int getCommentsCount() {
			return mCommentsCount;
		}

		@Override
		public long getTimeInMilliSeconds() {
			return getTime();
		}

		@Override
		public boolean getIsLikeable() {
			// Missing can_like or can_comment flags count as allowed.
			return mJson.optBoolean("can_like", true);
		}

		@Override
		public boolean getIsCommentable() {
			return mJson.optBoolean("can_comment", true);
		}

		@Override
		public void updateComment() {
			// Called after a comment is added: the count rises by one and the held comments are
			// marked stale, so the next initial request reloads them from offset 0.
			mCommentsCount++;
			mLoaded = false;
		}

		@Override
		public void serviceGetLikesCount(final LikesCallback callback) {
			Bundle params = new Bundle();
			params.putString("summary", "true");
			FacebookRequest.getInstance().readGraph(getObjectId() + "/likes", params, new GraphAnswer() {
				@Override
				void onAnswer(JSONObject json) {
					// Only an answer with a summary replaces the count and clears the plus sign;
					// on failure the callback still gets the count held, so it is always called.
					JSONObject summary = json == null ? null : json.optJSONObject("summary");
					if (summary != null) {
						setLikeCount(summary.optInt("total_count"));
						mLikesPlusSign = false;
					}
					callback.updateLikes(getLikeCount());
				}
			});
		}

		// The post as the feed of its comments

		@Override
		public int getFeedItemsCount() {
			return mComments.size();
		}

		@Override
		public String getFeedId() {
			return getObjectId();
		}

		@Override
		public String getTitle() {
			return getFromName();
		}

		@Override
		public IChannel getChannel() {
			return null;
		}

		@Override
		public IFacebookCommentsItemData getFeedItem(int location) {
			return location >= 0 && location < mComments.size() ? mComments.get(location) : null;
		}

		@Override
		public JSONObject getCustomTranslation() {
			// Comments use the translation overrides of the feed the post came from.
			return mFeed.getCustomTranslation();
		}

		@Override
		public void getFeedInitialItems(IPageFeedCallback<IFacebookFeedItemData, IFacebookCommentsItemData> callback) {
			// Held comments are handed out as a copy, so later loads do not change the caller's
			// list.
			if (mLoaded) {
				deliver(callback, new ArrayList<IFacebookCommentsItemData>(mComments));
			} else {
				loadComments(0, callback);
			}
		}

		@Override
		public void refreshFeedItems(IPageFeedCallback<IFacebookFeedItemData, IFacebookCommentsItemData> callback) {
			loadComments(0, callback);
		}

		@Override
		public void getFeedNextItems(IPageFeedCallback<IFacebookFeedItemData, IFacebookCommentsItemData> callback) {
			if (mHasMore) {
				loadComments(mComments.size(), callback);
			} else {
				// With no more comments the callback still gets an empty online result.
				deliver(callback, new ArrayList<IFacebookCommentsItemData>());
			}
		}

		/**
		 * Hands items held to the callback on the UI thread, as the Graph answers come.
		 */
		private void deliver(final IPageFeedCallback<IFacebookFeedItemData, IFacebookCommentsItemData> callback,
				final List<IFacebookCommentsItemData> items) {
			// Posting defers the callback even when called on the UI thread, matching the Graph
			// path where answers arrive later.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					callback.getFeedItemsResult(Post.this, items, true);
				}
			});
		}

		/**
		 * Reads one page of comments from offset (0 replaces those held); the callback gets them on
		 * the UI thread.
		 */
		private void loadComments(final int offset, final IPageFeedCallback<IFacebookFeedItemData, IFacebookCommentsItemData> callback) {
			Bundle params = new Bundle();
			// offset counts the comments already held, e.g. 25 after one full page, and limit is
			// the page size.
			params.putString("offset", String.valueOf(offset));
			params.putString("limit", String.valueOf(COMMENTS_PAGE_SIZE));
			FacebookRequest.getInstance().readGraph(getObjectId() + "/comments", params, new GraphAnswer() {
				@Override
				void onAnswer(JSONObject json) {
					JSONArray data = json == null ? null : json.optJSONArray("data");
					// A failed read or an answer without a data array yields null items and
					// isOnline false, and the held comments stay as they were.
					if (data == null) {
						callback.getFeedItemsResult(Post.this, null, false);
						return;
					}
					List<IFacebookCommentsItemData> items = new ArrayList<IFacebookCommentsItemData>();
					for (int i = 0; i < data.length(); i++) {
						// Entries that are not objects are skipped.
						if (data.optJSONObject(i) != null) {
							items.add(new Comment(data.optJSONObject(i)));
						}
					}
					// Offset 0 means a first load or a refresh, so the new page replaces the held
					// comments instead of adding to them.
					if (offset == 0) {
						mComments.clear();
					}
					mComments.addAll(items);
					mLoaded = true;
					// A short page ends paging; e.g. 60 comments arrive as 25, 25 and 10, and the
					// 10 sets mHasMore false and mCommentsCount 60. With exactly 50 comments a
					// further read returns 0 items and ends it then.
					mHasMore = items.size() == COMMENTS_PAGE_SIZE;
					if (!mHasMore) {
						// all comments are held: their number is the count
						mCommentsCount = mComments.size();
						mCommentsPlusSign = false;
					}
					callback.getFeedItemsResult(Post.this, items, true);
				}
			});
		}
	}
}
