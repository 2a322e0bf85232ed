/*
 * Keeps the application's data in memory; setData fills it in one pass from the app definition
 * JSON, and the getters read it back. setData builds the whole new page list before it replaces
 * the old one, then sets the header, brand and image URLs. Until setData runs, the header and
 * brand are built from empty objects, so their defaults apply. Pages are made by PagesRegistery,
 * while the map display and text direction are handed off to MapFactory and LocalizationManager on
 * each call.
 */
package com.zalnovio.app.data;

import android.content.Context;

import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.PagesRegistery;
import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.pages.BasePageController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.map.IMapDisplay;
import com.zalnovio.app.pages.map.MapFactory;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IAppData kept in memory. setData reads these keys of the app definition (AMS):
 * <ul>
 * <li>{@code pages}: array of page objects, each made by PagesRegistery.createPageData (a page it
 * cannot make is left out);</li>
 * <li>{@code header}: {@code {"display":int, "type":int, "content":text, "imageUrl":url}};</li>
 * <li>{@code bgImage}: application background URL; {@code icon}: application icon URL;</li>
 * <li>{@code brand}: {@code {"eulaText":text}}.</li>
 * </ul>
 * The text direction comes from the LocalizationManager.
 */
public class AppDataImpl implements IAppData {

    /**
     * Set only through setAppId; setData leaves it unchanged.
     */
    private String mAppId;
    /**
     * setData replaces this list as a whole and never edits it in place; getPages returns the list
     * itself, so a caller holds the list that was current when it asked.
     */
    private LinkedList<IPageData> mPages = new LinkedList<IPageData>();
    /**
     * Built from an empty object so getApplicationHeader can be used before setData: display 1,
     * type 0.
     */
    private IHeader mHeader = new Header(new JSONObject());
    private IBrand mBrand = new Brand(new JSONObject());
    private String mBackgroundImage;
    private String mIcon;
    private BasePageController mCurrentController;

    public AppDataImpl(Context context) {
    }

    @Override
    public void setAppId(String appId) {
        mAppId = appId;
    }

    @Override
    public String getAppId() {
        return mAppId;
    }

    @Override
    public void setData(JSONObject ams) throws JSONException {
        // The pages are collected here and assigned only after the loop, so a JSONException from
        // an entry that is not an object leaves every field as it was.
        LinkedList<IPageData> pages = new LinkedList<IPageData>();
        JSONArray pagesArr = ams.optJSONArray("pages");
        // A missing or non-array "pages" value gives an empty page list.
        for (int i = 0; pagesArr != null && i < pagesArr.length(); i++) {
            IPageData page = PagesRegistery.getInstance().createPageData(pagesArr.getJSONObject(i));
            if (page != null) {
                pages.add(page);
            }
        }
        mPages = pages;
        mHeader = new Header(optObject(ams, "header"));
        mBrand = new Brand(optObject(ams, "brand"));
        mBackgroundImage = ParseUtils.getStringValueNotNull(ams, "bgImage");
        mIcon = ParseUtils.getStringValueNotNull(ams, "icon");
    }

    /**
     * A missing key, or a value that is not an object, yields an empty object, so Header and Brand
     * fall back to their defaults instead of failing.
     */
    private static JSONObject optObject(JSONObject json, String key) {
        JSONObject obj = json.optJSONObject(key);
        return obj != null ? obj : new JSONObject();
    }

    @Override
    public LinkedList<IPageData> getPages() {
        return mPages;
    }

    @Override
    public String getBackgroundImage() {
        return mBackgroundImage;
    }

    @Override
    public String getApplicationIcon() {
        return mIcon;
    }

    @Override
    public void setCurrentPageControllerInFoucs(BasePageController controller) {
        mCurrentController = controller;
    }

    @Override
    public IBrand getApplicationBrand() {
        return mBrand;
    }

    @Override
    public IMapDisplay getMapDisplayer() {
        return MapFactory.getExternalMapDisplay();
    }

    @Override
    public boolean isRtl() {
        return LocalizationManager.getInstance().isRtl();
    }

    @Override
    public IHeader getApplicationHeader() {
        return mHeader;
    }

    private static class Header implements IHeader {

        private final int mDisplay;
        private final int mType;
        private final String mContent;
        private final String mImageUrl;

        Header(JSONObject header) {
            // A missing or non-numeric "display" gives 1 (show the page title), and a missing or
            // non-numeric "type" gives 0 (text header).
            mDisplay = header.optInt("display", 1);
            mType = header.optInt("type", 0);
            mContent = ParseUtils.getStringValueNotNull(header, "content");
            mImageUrl = ParseUtils.getStringValueNotNull(header, "imageUrl");
        }

        @Override
        public int getDisplay() {
            return mDisplay;
        }

        @Override
        public int getType() {
            return mType;
        }

        @Override
        public String getContent() {
            return mContent;
        }

        @Override
        public String getImageUrl() {
            return mImageUrl;
        }
    }

    private static class Brand implements IBrand {

        private final String mEulaText;

        Brand(JSONObject brand) {
            mEulaText = ParseUtils.getStringValueNotNull(brand, "eulaText");
        }

        @Override
        public String getEulaText() {
            return mEulaText;
        }
    }
}
