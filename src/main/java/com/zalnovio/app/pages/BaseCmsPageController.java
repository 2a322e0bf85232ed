package com.zalnovio.app.pages;

import android.content.Context;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.zalnovio.app.R;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.fragments.IMultiPaneSupport;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.IPageData.IPageFeedData;
import com.zalnovio.app.pages.data.IPageData.IPageFeedData.IChannel;
import com.zalnovio.app.pages.generic.IFragmentListController;

import java.util.ArrayList;
import java.util.List;

/**
 * Controller of a content page made of feeds: keeps the active feed (tab), offers the feeds in the
 * header's feed selector, and opens list and detail fragments. On a multi-pane screen a detail
 * goes beside the list (page_detail_container) when the controller supports it.
 */
public abstract class BaseCmsPageController extends BasePageController implements IFragmentListController {

    /**
     * Index of the active feed; negative when none.
     */
    protected int mSelectedTab;

    protected IPageData mNewPageData;

    public BaseCmsPageController(IPageData pageData, Context context) {
        super(pageData, context);
        mNewPageData = pageData;
        List<?> feeds = pageData.getFeeds();
        // The default tab is taken only when the page has feeds. Otherwise the index is -1 and
        // getActiveFeed asks the page data for feed -1.
        mSelectedTab = feeds != null && !feeds.isEmpty() ? pageData.getDefaultTabIndex() : -1;
    }

    public IPageFeedData getActiveFeed() {
        return mNewPageData.getFeed(mSelectedTab);
    }

    /**
     * The index is stored as given, with no range check.
     */
    public IPageFeedData setActiveFeed(int feedIndex) {
        mSelectedTab = feedIndex;
        return getActiveFeed();
    }

    public int getActiveFeedIndex() {
        return mSelectedTab;
    }

    /**
     * @return the channel of each feed, or null when the page has no feeds
     */
    public List<IChannel> getFeedsChannels() {
        List<?> feeds = mNewPageData.getFeeds();
        if (feeds == null) {
            return null;
        }
        List<IChannel> channels = new ArrayList<IChannel>();
        for (Object feed : feeds) {
            // Every feed must be an IPageFeedData or the cast throws. Channels keep the order of
            // getFeeds, so entry i belongs to feed i.
            channels.add(((IPageFeedData) feed).getChannel());
        }
        return channels;
    }

    /**
     * The fragment showing one item of the active feed; null when the page has none.
     */
    public Fragment getPageDetailFragment() {
        return null;
    }

    /**
     * Opens the detail fragment for the item clicked, beside the list when the screen allows it
     * unless forceExpantion asks for the whole page.
     */
    public void onItemClicked(FragmentActivity activity, int pos, boolean forceExpantion) {
        Fragment fragment = getPageDetailFragment();
        if (fragment != null) {
            // forceExpantion overrides dual pane, so the detail replaces the page with a back
            // step.
            showDetails(activity, fragment, !forceExpantion && supportDualPaneDisplay(fragment));
        }
    }

    /**
     * Whether the fragment may be shown beside the page's list on a multi-pane screen.
     */
    protected boolean supportDualPaneDisplay(Fragment fragment) {
        return true;
    }

    @Override
    public boolean selectPage(final FragmentActivity activity, int tabIndex) {
        // A negative index keeps the feed already active. The feed is set before super.selectPage
        // so the page fragment built there sees the chosen feed.
        if (tabIndex >= 0) {
            setActiveFeed(tabIndex);
        }
        if (!super.selectPage(activity, tabIndex)) {
            return false;
        }
        final List<?> feeds = mNewPageData.getFeeds();
        // The selector is offered only with two or more feeds and when feed navigation is not
        // FEED_NAVIGATION_NONE.
        if (feeds != null && feeds.size() > 1 && mNewPageData.getFeedsNavigation() != IPageData.FEED_NAVIGATION_NONE) {
            // Posted: the activity tells the header about the new page after this returns, and
            // that resets the feed selector.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    showFeedsNavigation(activity, feeds);
                }
            });
        }
        return true;
    }

    private void showFeedsNavigation(final FragmentActivity activity, List<?> feeds) {
        // Titles keep feed order, so the index the selector reports is a feed index.
        List<String> titles = new ArrayList<String>();
        for (Object feed : feeds) {
            titles.add(((IPageFeedData) feed).getTitle());
        }
        IPageEnvironment pageEnv = Injector.getInstance().inject(IPageEnvironment.class);
        pageEnv.setFeedsNavigation(titles, new IPageEnvironment.OnFeedChangeListener() {
            @Override
            public void onFeedChanged(int feedIndex) {
                setActiveFeed(feedIndex);
                // Choosing a feed rebuilds the page fragment, which also empties the back stack.
                showPageFragment(activity);
            }
        });
        // Marks the active feed only after the listener is set.
        pageEnv.displayFeed(mSelectedTab);
    }

    /**
     * Shows a list fragment in place of the page.
     */
    protected void openListFragment(FragmentActivity activity, Fragment fragment, boolean addToBackStack,
            FragmentTransaction transaction, boolean commit) {
        transaction.replace(R.id.app_content, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        // With commit false, the caller commits the transaction, and may add more steps to it
        // first.
        if (commit) {
            transaction.commit();
        }
    }

    /**
     * Shows a detail fragment beside the list on a multi-pane screen when supported, else in place
     * of the page with a back step.
     */
    protected void openDetailsFragment(FragmentActivity activity, Fragment fragment) {
        showDetails(activity, fragment, supportDualPaneDisplay(fragment));
    }

    private void showDetails(FragmentActivity activity, Fragment fragment, boolean dualPane) {
        // All three must hold to show the detail beside the list: the controller allows it, the
        // screen is multi-pane, and the current layout has page_detail_container. Otherwise the
        // detail replaces the page.
        boolean besideList = dualPane && activity.getResources().getBoolean(R.bool.isMultipane)
                && activity.findViewById(R.id.page_detail_container) != null;
        // The fragment learns its placement before the transaction commits, so it is known by the
        // time its view is built.
        if (fragment instanceof IMultiPaneSupport) {
            ((IMultiPaneSupport) fragment).setMultiPaneDisplay(besideList);
        }
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        if (besideList) {
            // No back step is added here, so each new detail replaces the one before it beside the
            // list.
            transaction.replace(R.id.page_detail_container, fragment);
        } else {
            transaction.replace(R.id.app_content, fragment);
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }
}
