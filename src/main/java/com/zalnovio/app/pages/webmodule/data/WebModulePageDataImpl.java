package com.zalnovio.app.pages.webmodule.data;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.FeedsPageDataImpl;

import java.util.ArrayList;
import java.util.List;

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
     * A feed of the menu page; its links come with the page.
     */
    public static class MenuFeed implements IPageData.IPageFeedData<MenuFeed, MenuLink> {

        private final String mId;
        private final String mTitle;
        private final String mType;
        private final JSONObject mCustomTranslation;
        private final List<MenuLink> mLinks = new ArrayList<MenuLink>();

        MenuFeed(JSONObject feed) {
            mId = ParseUtils.getStringValueNotNull(feed, "id");
            mTitle = ParseUtils.getStringValueNotNull(feed, "title");
            mType = ParseUtils.getStringValueNotNull(feed, "type");
            mCustomTranslation = feed.optJSONObject("overrideTranslation");
            JSONArray items = feed.optJSONArray("items");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null) {
                    mLinks.add(new MenuLink(item));
                }
            }
        }

        /**
         * @return the feed type, e.g. "menulink"
         */
        public String getType() {
            return mType;
        }

        @Override
        public int getFeedItemsCount() {
            return mLinks.size();
        }

        @Override
        public String getFeedId() {
            return mId;
        }

        @Override
        public String getTitle() {
            return mTitle;
        }

        @Override
        public IChannel getChannel() {
            return null;
        }

        @Override
        public MenuLink getFeedItem(int location) {
            return location >= 0 && location < mLinks.size() ? mLinks.get(location) : null;
        }

        @Override
        public JSONObject getCustomTranslation() {
            return mCustomTranslation;
        }

        @Override
        public void getFeedInitialItems(IPageFeedCallback<MenuFeed, MenuLink> callback) {
            callback.getFeedItemsResult(this, new ArrayList<MenuLink>(mLinks), true);
        }

        @Override
        public void refreshFeedItems(IPageFeedCallback<MenuFeed, MenuLink> callback) {
            getFeedInitialItems(callback);
        }

        /**
         * All links come at once, so there are no more.
         */
        @Override
        public void getFeedNextItems(IPageFeedCallback<MenuFeed, MenuLink> callback) {
            callback.getFeedItemsResult(this, new ArrayList<MenuLink>(), true);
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
