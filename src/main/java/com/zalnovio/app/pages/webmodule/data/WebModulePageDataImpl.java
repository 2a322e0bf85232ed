package com.zalnovio.app.pages.webmodule.data;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.pages.data.FeedDataImpl;
import com.zalnovio.app.pages.data.FeedsPageDataImpl;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Data of a menu page. Its feeds ({@code meta.feeds}) carry a {@code type}; a "menulink" feed
 * holds its links in {@code items}: {@code {"title", "icon", "pageId"}} for a page of the app or
 * {@code {"title", "icon", "url"}} for an address.
 */
public class WebModulePageDataImpl extends FeedsPageDataImpl<WebModulePageDataImpl.MenuFeed> {

    public WebModulePageDataImpl(JSONObject pageData) {
        super(pageData);
    }

    @Override
    protected MenuFeed createFeed(JSONObject feed) {
        return new MenuFeed(feed);
    }

    /**
     * A feed of the menu page; its links come with the page, all at once.
     */
    public static class MenuFeed extends FeedDataImpl<MenuFeed, MenuLink> {

        private final String mType;

        MenuFeed(JSONObject feed) {
            super(feed);
            mType = ParseUtils.getStringValueNotNull(feed, "type");
            JSONArray items = feed.optJSONArray("items");
            // With no "items" array there are no links. Entries that are not objects are skipped.
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null) {
                    mItems.add(parseItem(item));
                }
            }
            // All links arrive with the page, so the total is the number parsed.
            mTotal = mItems.size();
        }

        /**
         * @return the feed type, e.g. "menulink"
         */
        public String getType() {
            return mType;
        }

        @Override
        protected MenuLink parseItem(JSONObject item) {
            return new MenuLink(item);
        }

        @Override
        public void refreshFeedItems(IPageFeedCallback<MenuFeed, MenuLink> callback) {
            // There is no separate refresh source; the links only come with the page.
            getFeedInitialItems(callback);
        }
    }

    /**
     * A menu link: to a page of the app (page id) or to an address (URL).
     */
    public static class MenuLink {

        private final String mTitle;
        private final String mIcon;
        private final String mPageId;
        private final String mUrl;

        /**
         * A link with both "pageId" and "url" is opened as a page link.
         */
        MenuLink(JSONObject item) {
            mTitle = ParseUtils.getStringValueNotNull(item, "title");
            mIcon = ParseUtils.getStringValueNotNull(item, "icon");
            mPageId = ParseUtils.getStringValueNotNull(item, "pageId");
            mUrl = ParseUtils.getStringValueNotNull(item, "url");
        }

        public String getTitle() {
            return mTitle;
        }

        public String getIcon() {
            return mIcon;
        }

        public String getPageId() {
            return mPageId;
        }

        public String getUrl() {
            return mUrl;
        }
    }
}
