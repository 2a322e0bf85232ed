package com.zalnovio.app.pages.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Page data whose feeds are listed in the page meta and whose layout number is meta's pageLayout.
 */
public abstract class FeedsPageDataImpl<T extends IPageData.IPageFeedData> extends PageDataImpl<T> {

    private final List<T> mFeeds = new ArrayList<T>();
    private final int mLayout;

    public FeedsPageDataImpl(JSONObject pageData) {
        super(pageData);
        JSONObject meta = pageData.optJSONObject(KEY_META);
        // Missing meta or a missing pageLayout gives DEFAULT_LAYOUT.
        mLayout = meta == null ? DEFAULT_LAYOUT : meta.optInt(PAGE_LAYOUT_KEY, DEFAULT_LAYOUT);
        JSONArray feeds = getFeedsArray(meta);
        for (int i = 0; i < feeds.length(); i++) {
            JSONObject feed = feeds.optJSONObject(i);
            // Entries that are not objects are skipped.
            if (feed != null) {
                // Runs inside this constructor, before subclass fields are initialized, so
                // createFeed must not depend on them.
                mFeeds.add(createFeed(feed));
            }
        }
    }

    /**
     * Builds one feed of the page from its JSON; called while the page data is constructed.
     */
    protected abstract T createFeed(JSONObject feed);

    @Override
    public int getLayout() {
        return mLayout;
    }

    @Override
    public List<T> getFeeds() {
        return mFeeds;
    }
}
