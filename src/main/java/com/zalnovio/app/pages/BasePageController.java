package com.zalnovio.app.pages;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.R;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.pages.data.IPageData;

/**
 * Root of the page controllers: holds a page's data and shows the page's fragment in the
 * application content area when the page is selected.
 */
public abstract class BasePageController implements IController {

    private final IPageData mPageData;

    /**
     * The page's position in IAppData.getPages().
     */
    protected int mPageIndex;

    public BasePageController(IPageData pageData, Context context) {
        mPageData = pageData;
        // Found by equality in the page list; -1 when the page is not among them.
        mPageIndex = Injector.getInstance().inject(IAppData.class).getPages().indexOf(pageData);
    }

    public IPageData getIPageData() {
        return mPageData;
    }

    /**
     * @return the page type
     */
    public String getControllerType() {
        return mPageData.getType();
    }

    /**
     * @return the page id
     */
    public String getControllerId() {
        return mPageData.getId();
    }

    public int getPageIndex() {
        return mPageIndex;
    }

    /**
     * The fragment that shows the page; null when the page cannot be shown.
     */
    public abstract Fragment getPageFragment();

    /**
     * Shows the page, dropping the back stack of the page shown before, and the page's own
     * background when it has one.
     * 
     * @param tabIndex the tab (feed) to show, -1 for none
     * @return false when the page could not be shown
     */
    public boolean selectPage(FragmentActivity activity, int tabIndex) {
        // A page that cannot be shown leaves the previous page's background in place.
        if (!showPageFragment(activity)) {
            return false;
        }
        if (activity instanceof ConduitFragAct) {
            ((ConduitFragAct) activity).displayCustomBackground(mPageData.getCustomBackground());
        }
        return true;
    }

    /**
     * Replaces the content area with a new page fragment, after clearing the back stack.
     */
    protected boolean showPageFragment(FragmentActivity activity) {
        Fragment fragment = getPageFragment();
        if (fragment == null) {
            return false;
        }
        FragmentManager fm = activity.getSupportFragmentManager();
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, so back from the new page
        // never returns into the old page's details. The pop is queued before the replace, so the
        // replace lands on an empty stack.
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // Not added to the back stack, so the page is the bottom entry.
        fm.beginTransaction().replace(R.id.app_content, fragment).commit();
        return true;
    }
}
