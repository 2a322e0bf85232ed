package com.zalnovio.app.pages.data;

import java.util.List;

import org.json.JSONObject;

/**
 * Interface for a page information. One page data may have multiple feeds data
 */
public interface IPageData<P extends IPageData.IPageFeedData> {

    /**
     * Values returned by getFeedsNavigation; PageDataImpl uses FEED_NAVIGATION_PAGER when the page
     * JSON gives none.
     */
    static final int FEED_NAVIGATION_NONE = 0;
    static final int FEED_NAVIGATION_TABS = 1;
    static final int FEED_NAVIGATION_SPINNER = 2;
    static final int FEED_NAVIGATION_PAGER = 3;
    static final int FEED_NAVIGATION_THUMBNAIL = 4;

    /**
     * Interface for a page feed information. feed doesn't contain the feed items. It only contains the
     * feed id (channel id) and other feed metadata
     * @param <T>
     * @param <K>
     */
    public interface IPageFeedData<T, K> {

        /**
         * Returns the current number of items in the channel locally
         * @return
         */
        public int getFeedItemsCount();

        /**
         * Callback for async image get of the channel
         */
        interface IChannelImageCallback {
            /**
             * Receives the channel image URL once the image is available.
             */
            public void success(String url);
        }

        /**
         * The channel interface.
         * A channel is used when there are multiple navigation mechanisms between the feeds, therefore,
         * pages or spinner needed - for this there are some extra metadata and functionality
         * other than those provided by the feed
         */
        public interface IChannel {

            /**
             * Get the channel title
             * @return - the channel title
             */
            public String getTitle();

            /**
             * Get the channel image
             * @param callback - the async callback for the image cache
             */
            public void getImage(IChannelImageCallback callback);

        }

        /**
         * Feed call back interface for both the feed caching and for communicating between feeds
         * @param <T>
         * @param <K>
         */
        public interface IPageFeedCallback<T, K> {

            /**
             * Return the feed items - after cache or after async calls
             * @param feed
             * @param items
             * @param isOnline
             */
            public void getFeedItemsResult(T feed, List<K> items, boolean isOnline);

        }

        /**
         * Get the feed id (channel id)
         * @return
         */
        public String getFeedId();

        /**
         * Get the feed title
         * @return
         */
        public String getTitle();

        /**
         * Get the feed channel on the storage. Used by channels only
         * @return
         */
        public IChannel getChannel();

        /**
         * Get a feed item from the current feed storage, if it is not a channel
         * @param location
         * @return
         */
        public K getFeedItem(int location);

        /**
         * Returns a JSON Object with keys/values for translation override of the feed
         * @return
         */
        public JSONObject getCustomTranslation();

        /**
         * set the initial feed items to the storage
         * @param callback
         */
        public void getFeedInitialItems(IPageFeedCallback<T, K> callback);

        /**
         * Refresh the feed items
         * @param callback for the items
         */
        public void refreshFeedItems(IPageFeedCallback<T, K> callback);

        /**
         * Get the next feed items
         * @param callback for the items
         */
        public void getFeedNextItems(IPageFeedCallback<T, K> callback);

    }

    /**
     * Basic profile fields of a user; each getter returns the stored value as given.
     */
    public interface IUser {

        /**
         * Get the user name (what given)
         * @return the user name
         */
        public String getName();

        /**
         * Get the user account name (the given email / phone etc..)
         * @return the user account name
         */
        public String getAccountName();

        /**
         * Get the user image url
         * @return the user image url
         */
        public String getImageUrl();
    }

    /**
     * Interface for a page feed information. collection feed holds the feed items too, and may contain more than one channels
     * @param <T>
     * @param <K>
     */
    public static interface ICollectionFeedData<T, K> extends IPageFeedData<T, K> {

        /**
         * Get the number of items in the current channel
         * @return
         */
        public int getItemsCountInChannel();

    }

    /**
     * Returns the page id
     * @return
     */
    public String getId();

    /**
     * Returns the page type
     * @return
     */
    public String getType();

    /**
     * Get the page localized label
     * @return
     */
    public String getLabel();

    /**
     * Get the page icon name
     * @return
     */
    public String getIcon();

    /**
     * Get the page layout
     * @return
     */
    public int getLayout();

    /**
     * Returns the page background image
     * @return
     */
    public String getCustomBackground();

    /**
     * Returns the page feeds navigation type
     * @return
     */
    public int getFeedsNavigation();

    /**
     * Returns all the feeds associated with the page
     * @return
     */
    public List<P> getFeeds();

    /**
     * Returns the feed of the specified location
     * @param location - the feed location
     * @return
     */
    public P getFeed(int location);

    /**
     * Returns the page default tab index
     * @return
     */
    public int getDefaultTabIndex();

    /**
     * Returns a JSON Object with keys/values for translation override
     * @return
     */
    public JSONObject getCustomTranslation();

}
