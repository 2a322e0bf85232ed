/*
 * Builds a tab strip with one clickable tab per page and sends each tap to the NavigationListener
 * as that page's index. createNavigationLayout must run first, because the other methods read the
 * listener and tabs it stores. applicationLoaded opens the first selectable page. applicationShown
 * tries again if no page has been rendered yet. onPageRendered records the current index and marks
 * the matching tab. handleBackPressed uses that index to return to the first page or to let the
 * activity finish.
 */
package com.zalnovio.app.data;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.fragments.nav.NavigationListener;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.data.IPageData;

import java.util.List;

import org.json.JSONObject;

/**
 * Tab navigation: a strip with one tab (icon and label) per page, above the content
 * (top_tabs_container) or below it (bottom_tabs_container) as the app definition's
 * {@code layout.navigation} says ("tabs", the default, or "bottomTabs"); the content container
 * holds the pages only. The first selectable page opens once the
 * application is loaded; back from another page returns to it.
 */
public class NavigationProviderImpl implements INavigationProvider {

    private static final String NAVIGATION_KEY = "navigation";
    private static final String BOTTOM_TABS = "bottomTabs";

    /**
     * Only "bottomTabs" selects the bottom container; "tabs" or any other value places the strip
     * on top.
     */
    private String mNavigation = "tabs";
    private Activity mActivity;
    private NavigationListener mListener;
    private ViewGroup mTabs;
    private boolean mLoaded;
    /**
     * Stays -1 until onPageRendered reports a page after the latest createNavigationLayout;
     * applicationShown and handleBackPressed treat -1 as "nothing shown yet".
     */
    private int mSelected = -1;

    public NavigationProviderImpl(Context context) {
    }

    @Override
    public void setNavigation(JSONObject layout) {
        mNavigation = layout == null ? "tabs" : layout.optString(NAVIGATION_KEY, "tabs");
    }

    @Override
    public void createNavigationLayout(FragmentActivity activity, NavigationListener listener, int containerId) {
        mActivity = activity;
        mListener = listener;
        // Reset so that a rebuild for a new activity starts with no page loaded or selected.
        mLoaded = false;
        mSelected = -1;
        ViewGroup container = (ViewGroup) activity.findViewById(BOTTOM_TABS.equals(mNavigation)
                ? R.id.bottom_tabs_container : R.id.top_tabs_container);
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflated without being attached; it is added to the container only after every tab is
        // built.
        View strip = inflater.inflate(R.layout.tabs_layout, container, false);
        mTabs = (ViewGroup) strip.findViewById(R.id.tabs_container);
        List<IPageData> pages = Injector.getInstance().inject(IAppData.class).getPages();
        for (int i = 0; i < pages.size(); i++) {
            // A final copy of the index, so each click listener keeps its own page index.
            final int pageIndex = i;
            View tab = inflater.inflate(R.layout.tab_view_item, mTabs, false);
            AQuery aq = new AQuery(tab);
            aq.id(R.id.tabsText).text(pages.get(i).getLabel());
            String icon = pages.get(i).getIcon();
            // Without an icon, the icon view is removed from the layout and the tab shows only its
            // label.
            if (Utils.Strings.isBlankString(icon)) {
                aq.id(R.id.tabsIcon).gone();
            } else {
                aq.id(R.id.tabsIcon).image(icon);
            }
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onPageClicked(pageIndex);
                }
            });
            mTabs.addView(tab);
        }
        container.addView(strip);
        // Runs after all the tabs are added, so the colour walk reaches every tab view inside the
        // strip.
        LayoutApplier.getInstance().applyColors(strip);
    }

    @Override
    public void applicationLoaded() {
        mLoaded = true;
        openFirstPage();
    }

    @Override
    public void applicationShown() {
        // Covers the case where the page opened in applicationLoaded was not shown (onPageClicked
        // refused it, so onPageRendered never ran); once the splash is gone, the first page is
        // opened again.
        if (mLoaded && mSelected < 0) {
            openFirstPage();
        }
    }

    /**
     * Returns the lowest selectable index: if page 0 is not selectable and page 1 is, the result
     * is 1. It returns -1 when no page is selectable.
     */
    private int getFirstPage() {
        int count = Injector.getInstance().inject(IAppData.class).getPages().size();
        for (int i = 0; i < count; i++) {
            if (mListener.isSelectable(i)) {
                return i;
            }
        }
        return -1;
    }

    private void openFirstPage() {
        int first = getFirstPage();
        if (first >= 0) {
            mListener.onPageClicked(first);
        }
    }

    @Override
    public boolean hasHomePage() {
        return false;
    }

    @Override
    public void onPageRendered(int pageIndex) {
        mSelected = pageIndex;
        // Tab i matches page i because the tabs were added in page order; a null strip means no
        // layout has been built yet.
        for (int i = 0; mTabs != null && i < mTabs.getChildCount(); i++) {
            mTabs.getChildAt(i).setSelected(i == pageIndex);
        }
    }

    @Override
    public void onConfigurationChange(Activity activity, Configuration newConfig) {
        // The strip lays itself out again; nothing else depends on the configuration.
    }

    @Override
    public boolean handleBackPressed(Activity activity) {
        // Back presses from another activity, or before any page is shown, are left to the caller.
        if (activity != mActivity || mSelected < 0) {
            return false;
        }
        int first = getFirstPage();
        // If the first selectable page is 1 and page 3 is shown, this opens page 1 and returns
        // whether it was shown. If page 1 is already shown, it returns false and the activity may
        // finish.
        return first >= 0 && first != mSelected && mListener.onPageClicked(first);
    }

    @Override
    public void handleBackIcon(ImageView backIcon, int backStackSize) {
        // Shows the back icon for one or more back steps and removes it from the layout at zero.
        backIcon.setVisibility(backStackSize > 0 ? View.VISIBLE : View.GONE);
    }
}
