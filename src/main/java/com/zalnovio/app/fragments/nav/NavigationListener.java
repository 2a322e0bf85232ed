package com.zalnovio.app.fragments.nav;

/**
 * Receives the user's choices in the navigation (implemented by the main activity).
 */
public interface NavigationListener {

    /**
     * Shows the page at pageIndex (-1: the current page again).
     * 
     * @return false when the page was not shown (e.g. the activity is paused)
     */
    boolean onPageClicked(int pageIndex);

    /**
     * Told when the navigation itself is shown as the page.
     */
    void onNavigationPageDisplay();

    /**
     * Whether the page at pageIndex can be shown as a page.
     */
    boolean isSelectable(int pageIndex);
}
