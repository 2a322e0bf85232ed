/*
 * Holds one feed's items in memory and fills them page by page from the FEED_ITEMS_GET service,
 * asking for PAGE_SIZE items at an offset. Initial and refresh calls load from offset 0 and
 * replace the list, while next-page calls append from the current item count until mTotal, taken
 * from the answer's "total", is reached. Subclasses supply parseItem to turn each JSON item into
 * K, and may change the header passed to callbacks. Every result, success or failure, is posted to
 * the main looper, so callbacks run on the UI thread even when no request was made.
 */
package com.zalnovio.app.pages.data;

import android.os.Handler;
import android.os.Looper;

import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the page feeds: keeps the feed's items and pages them from the FEED_ITEMS_GET service by
 * offset. Results reach the callback on the UI thread.
 */
public abstract class FeedDataImpl<T, K> implements IPageData.IPageFeedData<T, K> {

    private static final String TAG = "FeedDataImpl";
    private static final String FEED_ITEMS_SERVICE = "FEED_ITEMS_GET";
    private static final int PAGE_SIZE = 10;

    private final String mFeedId;
    private final String mTitle;
    private final JSONObject mCustomTranslation;
    protected final List<K> mItems = new ArrayList<K>();
    /**
     * The number of items on the server; -1 until known.
     */
    protected int mTotal = -1;

    public FeedDataImpl(JSONObject feedJson) {
        mFeedId = ParseUtils.getStringValueNotNull(feedJson, "id", "");
        mTitle = ParseUtils.getStringValueNotNull(feedJson, "title", "");
        mCustomTranslation = feedJson.optJSONObject("overrideTranslation");
    }

    /**
     * Builds one item from its JSON.
     */
    protected abstract K parseItem(JSONObject item) throws JSONException;

    /**
     * The first argument handed to the callback; the feed itself unless a subclass says otherwise.
     */
    @SuppressWarnings("unchecked")
    protected T getFeedHeader() {
        return (T) this;
    }

    /**
     * Whether more items than those held are left on the server.
     */
    public boolean hasMoreItems() {
        // An unknown total (-1) counts as more left; e.g. total 23 with 20 held gives true, and
        // after a further page of 3, 23 < 23 is false.
        return mTotal < 0 || mItems.size() < mTotal;
    }

    @Override
    public int getFeedItemsCount() {
        return mItems.size();
    }

    @Override
    public String getFeedId() {
        return mFeedId;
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
    public K getFeedItem(int location) {
        return location >= 0 && location < mItems.size() ? mItems.get(location) : null;
    }

    @Override
    public JSONObject getCustomTranslation() {
        return mCustomTranslation;
    }

    @Override
    public void getFeedInitialItems(IPageFeedCallback<T, K> callback) {
        // A known total means a load has finished, so the held items are handed out as a copy
        // without asking the service again.
        if (mTotal >= 0) {
            deliver(callback, new ArrayList<K>(mItems), true);
        } else {
            load(0, true, callback);
        }
    }

    @Override
    public void refreshFeedItems(IPageFeedCallback<T, K> callback) {
        load(0, true, callback);
    }

    @Override
    public void getFeedNextItems(IPageFeedCallback<T, K> callback) {
        // Once everything is held the callback still gets an answer, an empty list marked online,
        // so the caller can stop paging.
        if (!hasMoreItems()) {
            deliver(callback, new ArrayList<K>(), true);
            return;
        }
        load(mItems.size(), false, callback);
    }

    /**
     * Requests one page of items from the given offset; a reset replaces the items held.
     */
    private void load(final int offset, final boolean reset, final IPageFeedCallback<T, K> callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("feedId", mFeedId);
            params.put("offset", offset);
            params.put("count", PAGE_SIZE);
            Injector.getInstance().inject(IServices.class).executeService(FEED_ITEMS_SERVICE, params, new CallBack<JSONObject>() {
                @Override
                public void success(JSONObject data) {
                    List<K> items = new ArrayList<K>();
                    JSONObject result = data == null ? null : data.optJSONObject("data");
                    JSONArray arr = result == null ? null : result.optJSONArray("items");
                    // A missing data or items object leaves the page empty; on a reset this clears
                    // the held items and sets the total to 0.
                    for (int i = 0; arr != null && i < arr.length(); i++) {
                        try {
                            items.add(parseItem(arr.getJSONObject(i)));
                        } catch (JSONException e) {
                            // A bad item is logged and left out; the rest of the page is still
                            // kept.
                            Utils.Log.e(TAG, "Bad feed item in " + mFeedId, e);
                        }
                    }
                    // The clear, append and total update are done together under the list's lock.
                    synchronized (mItems) {
                        if (reset) {
                            mItems.clear();
                        }
                        mItems.addAll(items);
                        // The total falls back to the number held when the answer has none; e.g. a
                        // first page of 10 with "total" 23 gives mTotal 23, and without it 10,
                        // which ends paging.
                        mTotal = result == null ? mItems.size() : result.optInt("total", mItems.size());
                    }
                    deliver(callback, items, true);
                }

                @Override
                public void fail(String msg) {
                    Utils.Log.e(TAG, "Feed " + mFeedId + " failed: " + msg);
                    // A failed request passes null items and isOnline false, leaving the held
                    // items and total as they were.
                    deliver(callback, null, false);
                }
            }, null, 1, null);
        } catch (Exception e) {
            Utils.Log.e(TAG, "Feed " + mFeedId + " failed", e);
            deliver(callback, null, false);
        }
    }

    private void deliver(final IPageFeedCallback<T, K> callback, final List<K> items, final boolean isOnline) {
        if (callback == null) {
            return;
        }
        // Posting to the main looper defers the callback even when deliver runs on the UI thread,
        // so the caller's method returns first; getFeedHeader is read when the runnable runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.getFeedItemsResult(getFeedHeader(), items, isOnline);
            }
        });
    }
}
