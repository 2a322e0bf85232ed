package com.zalnovio.app.data;

import com.zalnovio.app.pages.BasePageController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.map.IMapDisplay;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The application's data: its id, pages, header, images and brand, taken from the app definition
 * (AMS).
 */
public interface IAppData {

    void setAppId(String appId);

    /**
     * The id last given to setAppId.
     */
    String getAppId();

    /**
     * Takes the app definition; see AppDataImpl for the keys read.
     */
    void setData(JSONObject ams) throws JSONException;

    /**
     * The pages in their navigation order; a page's position is its page index.
     */
    LinkedList<IPageData> getPages();

    /**
     * URL of the application background image.
     */
    String getBackgroundImage();

    /**
     * URL of the application icon.
     */
    String getApplicationIcon();

    /**
     * Records the controller of the page now in focus.
     */
    void setCurrentPageControllerInFoucs(BasePageController controller);

    /**
     * The application's brand, with its licence text.
     */
    IBrand getApplicationBrand();

    IMapDisplay getMapDisplayer();

    /**
     * Whether the layout runs right to left.
     */
    boolean isRtl();

    IHeader getApplicationHeader();

    /**
     * The application header.
     */
    interface IHeader {

        /**
         * 1 shows the page title, anything else the application header.
         */
        int getDisplay();

        /**
         * 0 text, 1 image, anything else nothing.
         */
        int getType();

        /**
         * The header text.
         */
        String getContent();

        /**
         * URL of the header image.
         */
        String getImageUrl();
    }

    /**
     * The brand the application ships under.
     */
    interface IBrand {

        /**
         * The end user licence agreement, as text.
         */
        String getEulaText();
    }
}
