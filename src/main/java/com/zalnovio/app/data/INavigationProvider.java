package com.zalnovio.app.data;

import android.app.Activity;
import android.content.res.Configuration;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import com.zalnovio.app.fragments.nav.NavigationListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The navigation between the application's pages: builds it, opens the first page and takes part
 * in the back handling.
 */
public interface INavigationProvider {

    /**
     * Takes the app definition's layout object (may be null), which names the navigation kind.
     */
    void setNavigation(JSONObject layout) throws JSONException;

    /**
     * Builds the navigation of the activity; page choices go to the listener.
     */
    void createNavigationLayout(FragmentActivity activity, NavigationListener listener, int containerId);

    /**
     * The pages and the navigation are ready.
     */
    void applicationLoaded();

    /**
     * The splash screen is gone.
     */
    void applicationShown();

    /**
     * Whether the navigation is a page of its own (a home page).
     */
    boolean hasHomePage();

    /**
     * The page at pageIndex is now shown.
     */
    void onPageRendered(int pageIndex);

    /**
     * Told when the activity's configuration changes, such as on rotation; the activity is the one
     * now hosting the navigation.
     */
    void onConfigurationChange(Activity activity, Configuration newConfig);

    /**
     * Asked before the activity finishes.
     * 
     * @return true when the navigation went back itself, so the activity stays
     */
    boolean handleBackPressed(Activity activity);

    /**
     * Shows or hides the header's back icon for the number of back steps there are.
     */
    void handleBackIcon(ImageView backIcon, int backStackSize);
}
