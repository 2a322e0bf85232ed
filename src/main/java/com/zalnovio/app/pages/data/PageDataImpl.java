/*
 * Holds the page-level fields shared by every kind of page: id, type, label, icon, background
 * image, feed navigation, default tab index and translation overrides. They are filled either by
 * parsing a page JSON object or by copying another IPageData, and no shown method changes them
 * afterwards. Subclasses supply getFeeds, which getFeed indexes with a bounds check. They may also
 * override getDefaultFeedNavigation to set the navigation used when the JSON gives none, and they
 * use getFeedsArray to pull the feed list out of meta data.
 */
package com.zalnovio.app.pages.data;

import com.zalnovio.app.ParseUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Page data is a base class for feeds data. include feeds parsing methods and data for
 * any type of feeds
 */
public abstract class PageDataImpl<T extends IPageData.IPageFeedData> implements IPageData<T>{

    /**
     * The default value if there's no layout specified
     */
    public static final int DEFAULT_LAYOUT = 0;

    //The json keys
    protected final static String PAGE_LAYOUT_KEY = "pageLayout";
    /**
     * JSON keys read by the parsing constructor and getFeedsArray; the protected ones are also
     * visible to subclasses.
     */
    private final static String FEEDS_SELECTION_TYPE_KEY = "selectionType";
    private final static String BACKGROUND_IMAGE_KEY = "bgImage";
    private final static String LAYOUT_KEY = "layout";
    private static final String ID_KEY = "id";
    private static final String ICON_KEY = "icon";
    private static final String LABEL_KEY = "label";
    private static final String TYPE_KEY = "type";
    protected static final String KEY_META = "meta";
    private static final String KEY_ARR_FEEDS = "feeds";
    private static final String KEY_ARR_CHANNELS = "channels";
    private static final String KEY_ARR_ITEMS = "items";
    private static final String KEY_TRANSLATION_OVERRIDE = "overrideTranslation";
    public static final String EMPTY_STRING = "";

    /**
     * Only the copy constructor sets this; a page parsed from JSON keeps tab 0.
     */
    private int mDefaultTabIndex = 0;

    /**
     * The page id
     */
    private String mId;

    /**
     * The page type
     */
    private String mType;

    /**
     * The page label
     */
    private String mLabel;

    /**
     * The page icon
     */
    private String mIcon;

    /**
     * The page background image
     */
    private String mBGImage;

    /**
     * The page feed navigation (tabs / spinner / pager) - see IPageData constants
     */
    private int mFeedNavigation;

    /**
     * Translations json object
     */
    private JSONObject mCustomTranslation;

    /**
     * Extract the array of feeds from the meta data
     * @param meta - the meta data
     * @return array of feeds
     */
    protected static JSONArray getFeedsArray(JSONObject meta){
        // The first key present wins, in the order items, channels, feeds. If the winning key
        // holds something other than an array, the result is empty even when a later key has an
        // array, for example {"items":5,"channels":[...]}.
        JSONArray feedsArr = null;
        if (meta != null){
            if(meta.has(KEY_ARR_ITEMS)){
                feedsArr = meta.optJSONArray(KEY_ARR_ITEMS);
            }
            else if(meta.has(KEY_ARR_CHANNELS)){
                feedsArr = meta.optJSONArray(KEY_ARR_CHANNELS);
            }
            else{
                feedsArr = meta.optJSONArray(KEY_ARR_FEEDS);
            }
        }
        // Never returns null: missing meta or a missing or non-array value gives an empty array,
        // so callers can loop without a null check.
        if (feedsArr == null){
            feedsArr = new JSONArray();
        }
        return feedsArr;
    }

    /**
     * Thin delegate to ParseUtils, kept protected so subclasses parse strings with the same rule.
     */
    protected static String getStringValueNotNull(JSONObject jsonObj, String key, String defaultValue){
        return ParseUtils.getStringValueNotNull(jsonObj, key, defaultValue);
    }

    public PageDataImpl(JSONObject pageData) {
        mId = getStringValueNotNull(pageData, ID_KEY, EMPTY_STRING);
        mType = getStringValueNotNull(pageData, TYPE_KEY, EMPTY_STRING);
        mLabel = getStringValueNotNull(pageData, LABEL_KEY, EMPTY_STRING);
        mIcon = getStringValueNotNull(pageData, ICON_KEY, EMPTY_STRING);
        // Set before parsing so the default applies when the layout meta lacks selectionType.
        // Because this is called from the constructor, an override runs before the subclass's own
        // field initializers and must not rely on them.
        mFeedNavigation = getDefaultFeedNavigation();
        JSONObject meta = pageData.optJSONObject(KEY_META);
        // Translations come from meta.overrideTranslation; navigation and background come from
        // meta.layout.meta. Example: {"meta":{"layout":{"meta":{"selectionType":1}}}} gives
        // FEED_NAVIGATION_TABS and an empty background, while a page without that nested object
        // keeps a null background.
        if(meta != null){
            mCustomTranslation = meta.optJSONObject(KEY_TRANSLATION_OVERRIDE);
            meta = meta.optJSONObject(LAYOUT_KEY);
            if (meta != null){
                meta = meta.optJSONObject(KEY_META);
                if(meta != null){
                    mFeedNavigation = meta.optInt(FEEDS_SELECTION_TYPE_KEY, mFeedNavigation);
                    mBGImage = getStringValueNotNull(meta, BACKGROUND_IMAGE_KEY, EMPTY_STRING);
                }
            }
        }
    }

    public PageDataImpl(IPageData pageData) {
        // With null input every field keeps its Java default: null strings, navigation 0
        // (FEED_NAVIGATION_NONE) and tab index 0.
        if (pageData != null){
            mId = pageData.getId();
            mType = pageData.getType();
            mLabel = pageData.getLabel();
            mIcon = pageData.getIcon();
            mBGImage = pageData.getCustomBackground();
            mFeedNavigation = pageData.getFeedsNavigation();
            mDefaultTabIndex = pageData.getDefaultTabIndex();
            mCustomTranslation = pageData.getCustomTranslation();
        }
    }

    /**
     * Navigation used when the JSON has no selectionType; here it is FEED_NAVIGATION_PAGER.
     */
    protected int getDefaultFeedNavigation(){
        return IPageData.FEED_NAVIGATION_PAGER;
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public String getType() {
        return mType;
    }

    @Override
    public String getLabel() {
        return mLabel;
    }

    @Override
    public String getIcon() {
        return mIcon;
    }

    @Override
    public String getCustomBackground() {
        return mBGImage;
    }

    @Override
    public int getFeedsNavigation() {
        return mFeedNavigation;
    }

    @Override
    public T getFeed(int location) {
        List<T> feeds = getFeeds();
        T feed = null;
        // Returns null for a negative location, a null feed list or a location at or past its
        // size; with two feeds, location 2 gives null.
        if(!(location < 0 || feeds == null || feeds.size() <= location)){
            feed = feeds.get(location);
        }
        return feed;
    }

    @Override
    public int getDefaultTabIndex() {
        return mDefaultTabIndex;
    }
    
    @Override
	public JSONObject getCustomTranslation() {
		return mCustomTranslation;
	}

}
