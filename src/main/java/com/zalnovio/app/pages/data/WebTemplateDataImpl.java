package com.zalnovio.app.pages.data;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Data of a web page, the data of every page type that no class is registered for. The page's
 * {@code meta.url} is the address to show; without one, {@code meta.html} is the content.
 */
public class WebTemplateDataImpl extends PageDataImpl<IPageData.IPageFeedData> {

    private final String mUrl;
    private final String mHtml;

    public WebTemplateDataImpl(JSONObject pageData) {
        super(pageData);
        JSONObject meta = pageData.optJSONObject(KEY_META);
        if (meta == null) {
            // Without meta, url and html both fall back to EMPTY_STRING rather than failing.
            meta = new JSONObject();
        }
        // Both are kept; per the class comment a non-empty url takes precedence over html.
        mUrl = getStringValueNotNull(meta, "url", EMPTY_STRING);
        mHtml = getStringValueNotNull(meta, "html", EMPTY_STRING);
    }

    public String getUrl() {
        return mUrl;
    }

    public String getHtml() {
        return mHtml;
    }

    @Override
    public int getLayout() {
        return DEFAULT_LAYOUT;
    }

    /**
     * A web page has no feeds.
     */
    @Override
    public List<IPageData.IPageFeedData> getFeeds() {
        // Immutable and shared; callers must not add to it.
        return Collections.emptyList();
    }
}
