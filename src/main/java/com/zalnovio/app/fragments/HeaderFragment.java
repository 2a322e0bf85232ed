/*
 * Builds the app's header bar inside a support Fragment and serves as the page environment that
 * other code reaches through the injector. After the view exists, applyHeader fills a
 * direction-specific stub, picks a header controller from the app header's display type, wires a
 * text or image title, appends a pull-to-refresh strip and sets the bar height. From then on,
 * page, feed and back-button calls are forwarded to that controller, so they need applyHeader to
 * have run first. Actions are kept in an ordered list and pushed to the actions container with a
 * display limit that depends on device kind, orientation and header type.
 */
package com.zalnovio.app.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.INavigationProvider;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.views.ActionsContainer;
import com.zalnovio.app.views.PopupUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.LinkedList;
import java.util.List;

public class HeaderFragment extends Fragment implements IPageEnvironment {

    /**
     * Text size given to the header label when the app header is of the text type.
     */
    private static final float HEADER_TEXT_SIZE = 20;

    private ActionsContainer mActionsLayout;
    /**
     * Insertion-ordered action list; equality through indexOf decides duplicates, and a re-added
     * action moves to the end.
     */
    private final List<Action> mActionBarActions = new LinkedList<Action>();
    private View.OnClickListener mHomeClickListener = null;
    private IHeaderController mHeaderController;
    /**
     * Last statement shown in the refresh strip, with null meaning the strip is hidden;
     * showRefreshState compares against it to skip repeated calls.
     */
    private String mRefreshStatement = "";
    private BackListener mBackListener = null;

    /**
     * Read from app data in applyHeader; the controllers use it for title gravity, back icon
     * choice and padding sides.
     */
    private boolean mIsRtl;

    public HeaderFragment() {
        super();

        // Registers this instance for IPageEnvironment during construction, before onCreateView or
        // applyHeader have run.
        Injector.getInstance().registerInjection(IPageEnvironment.class, this);
    }

    /**
     * Display type 1 gives the page-title controller, and any other value gives the app-header
     * controller, which extends it; both register as back-stack listeners in their constructors.
     */
    protected IHeaderController getHeaderController(int headerDisplayType) {

        IHeaderController controller;

        switch (headerDisplayType) {

            // Page title display.
            case 1:
                controller = new HeaderControllerPageTitle();
                break;

            default:
                controller = new HeaderControllerAppHeader();
                break;
        }

        return controller;
    }

    /**
     * Inflates without attaching; the stub in this layout is replaced later by applyHeader.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.header_action, container, false);
    }

    /**
     * Must run after onCreateView, because it needs getView() to find the stub. An inflated
     * ViewStub leaves the hierarchy, so a second call finds no stub and keeps the controller that
     * has the layout.
     */
    public void applyHeader() {
        // Stub layouts needs to handle RightToLeft (RTL) layouts.
        final View root = getView();

        // The direction flag is refreshed on every call, but only the first successful stub
        // inflation uses it for layout choice.
        this.mIsRtl = Injector.getInstance().inject(IAppData.class).isRtl();

        final IAppData.IHeader appHeader = Injector.getInstance().inject(IAppData.class).getApplicationHeader();
        // The controller is created once and kept, so a second call reuses it and does not
        // register another back-stack listener.
        if (this.mHeaderController == null) {
            this.mHeaderController = getHeaderController(appHeader.getDisplay());
        }

        if (root != null) {
            final ViewStub stub = (ViewStub) root.findViewById(R.id.stub);

            if (stub != null) {
                // RTL and LTR variants are separate layouts, and the stub must get its resource
                // before inflate.
                stub.setLayoutResource(mIsRtl ? R.layout.header_action_rtl : R.layout.header_action_ltr);
                stub.inflate();

                AQuery aq = new AQuery(getActivity(), root);
                AQuery headerLabel = aq.find(R.id.header_text);
                AQuery headerImage = aq.find(R.id.header_img);

                // Initialize action layout.
                this.mActionsLayout = (ActionsContainer) root.findViewById(R.id.actions_container);
                // The container needs the direction before any actions are built into it.
                this.mActionsLayout.setIsRtl(this.mIsRtl);

                View headerView = null;

                // Type 0 shows only the label with the configured text, and type 1 shows only the
                // image view; any other type leaves headerView null and both views as the layout
                // defines them.
                switch (appHeader.getType()) {

                    // Text header.
                    case 0:
                        headerImage.gone();
                        headerLabel.visible().text(appHeader.getContent()).textSize(HEADER_TEXT_SIZE);
                        headerView = headerLabel.getView();
                        break;

                    // Image header.
                    case 1:
                        headerLabel.gone();
                        headerImage.visible();
                        headerView = headerImage.getView();
                        break;

                    default:
                        break;
                }

                // The controller looks up its own views in root, so it must get the layout after
                // the stub has been inflated.
                this.mHeaderController.setLayout(root, headerView);

                // Insert pull to refresh strip view at top.
                View.inflate(root.getContext(), R.layout.pull_to_refresh_action_bar, (ViewGroup) root);
                // Any non-null value makes the following showRefreshState(null) take the hide path
                // instead of returning early, so the strip just inflated ends up hidden.
                this.mRefreshStatement = "a";
                this.showRefreshState(null);

                LayoutApplier.getInstance().applyColors(root);

                // Configure the height of the header.
                this.configureHeaderHeight(root, this.getResources().getConfiguration());

                // The image URL is loaded whatever the header type; the callback applies it only
                // if a bitmap arrived and the fragment is still visible.
                final ImageView headerIv = headerImage.getImageView();
                ImageLoader.getInstance().loadImage(appHeader.getImageUrl(), new SimpleImageLoadingListener() {

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                        if ((loadedImage != null) && HeaderFragment.this.isVisible()) {
                            Resources res = HeaderFragment.this.getResources();
                            int portraitHeight = res.getDimensionPixelSize(R.dimen.action_bar_height_portrait);
                            // The bitmap is scaled to the portrait bar height, and the controller
                            // then resizes the title view's width for the current orientation.
                            Bitmap scaledImage = Utils.Images.scaleImage(loadedImage, -1, portraitHeight, true);
                            headerIv.setImageBitmap(scaledImage);
                            HeaderFragment.this.mHeaderController.setHeaderImageWidth(res.getConfiguration());
                        }
                    }
                });

            } // stub != null
        } // root != null
    }

    /**
     * Stored for the back area click, which calls it only when the back count is zero.
     */
    @Override
    public void setHomeClickListener(View.OnClickListener homeClickListener) {
        this.mHomeClickListener = homeClickListener;
    }

    /**
     * Hides the refresh strip and lets the controller switch to the navigation-page header.
     */
    @Override
    public void onNavigationPageDisplaying() {
        this.showRefreshState(null);
        this.mHeaderController.onNavigationPageDisplaying();
    }

    @Override
    public void onPageChanged(String newTitle) {
        this.showRefreshState(null);
        this.mHeaderController.onPageChanged(newTitle);
    }

    @Override
    public void setFeedsNavigation(List<String> feedsTitles, OnFeedChangeListener onFeedChangeListener) {
        this.mHeaderController.setFeedsNavigation(feedsTitles, onFeedChangeListener);
    }

    /**
     * Selects the shown feed title; it needs setFeedsNavigation to have built the popup first.
     */
    @Override
    public void displayFeed(int feedIndex) {
        this.mHeaderController.setCurrentFeed(feedIndex);
    }

    /**
     * Clears both the stored list and the container's views, without applying a new display limit.
     */
    @Override
    public void emptyActions() {
        this.mActionBarActions.clear();

        if (this.mActionsLayout != null) {
            this.mActionsLayout.removeAllViews();
        }
    }

    /**
     * A null action is ignored; an equal action already present is removed and appended, for
     * example adding A to [A, B, C] gives [B, C, A], and the container is rebuilt on every call.
     */
    @Override
    public void addAction(Action action) {
        if (action != null) {
            int actIndex = this.mActionBarActions.indexOf(action);

            if (actIndex >= 0) {
                this.mActionBarActions.remove(actIndex);
            }

            this.mActionBarActions.add(action);
            rebuildActionsLayout();
        }
    }

    /**
     * Same move-to-end rule as addAction, but the container is rebuilt once at the end, and only
     * when the list had at least one element.
     */
    @Override
    public void addActions(List<Action> actions) {
        if (actions != null) {
            boolean modified = false;

            for (Action act: actions) {
                int actIndex = this.mActionBarActions.indexOf(act);

                if (actIndex >= 0) {
                    this.mActionBarActions.remove(actIndex);
                }

                this.mActionBarActions.add(act);
                modified = true;
            }

            if (modified) {
                rebuildActionsLayout();
            }
        }
    }

    /**
     * Removes only the first action with the given id; when none matches, nothing is rebuilt.
     */
    @Override
    public void removeAction(int actionId) {
        Action toRemove = null;

        for (Action act: this.mActionBarActions) {

            if (act.getId() == actionId) {
                toRemove = act;
                break;
            }
        }

        // Remove the action if found.
        if (toRemove != null) {

            synchronized (this.mActionBarActions) {
                this.mActionBarActions.remove(toRemove);
            }

            this.rebuildActionsLayout();
        }
    }

    /**
     * Does nothing without an activity; otherwise the work is posted to the UI thread, so callers
     * on any thread may use it.
     */
    @Override
    public void showRefreshState(final String statement) {

        if (this.getActivity() != null) {

            this.getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    View root = HeaderFragment.this.getView();
                    if (root != null) {
                        root = root.findViewById(R.id.root);
                    }

                    // The strip is displayed only for a non-blank statement.
                    boolean display = !Utils.Strings.isBlankString(statement);

                    // Check if it is required to set the new text or hide the
                    // stripe bar.
                    if (display) {
                        // Showing the same text again, compared ignoring case, changes nothing.
                        if (statement.equalsIgnoreCase(HeaderFragment.this.mRefreshStatement)) {
                            return;
                        }

                        // The stored statement is updated before the views are looked up, so it
                        // changes even if the root or strip is missing.
                        HeaderFragment.this.mRefreshStatement = statement;
                    } else {

                        // Hiding an already hidden strip returns early.
                        if (HeaderFragment.this.mRefreshStatement == null) {
                            return;
                        }
                        HeaderFragment.this.mRefreshStatement = null;
                    }

                    if ((root != null) && (root instanceof ViewGroup)) {
                        ViewGroup group = (ViewGroup) root;
                        View pullToRefresh = root.findViewById(R.id.pull_to_refresh_text_view);

                        if (pullToRefresh != null) {
                            // Visibility flips only when the strip's current state differs from
                            // the wanted one; for example, with the strip gone and a new text,
                            // display is true and changeVisibility is true.
                            boolean changeVisibility = ((pullToRefresh.getVisibility() == View.VISIBLE) != display);

                            // Fade out existing background visibility to the pull
                            // to refresh text view visibility.
                            if (changeVisibility) {
                                // When showing, every other child of root fades from 1 to 0 and
                                // becomes GONE while the strip fades in; hiding does the reverse,
                                // each over 300 ms.
                                AlphaAnimation aa;
                                int visibility;
                                int count = group.getChildCount();

                                for (int i = 0; i < count; i++) {
                                    View child = group.getChildAt(i);

                                    if (child != pullToRefresh) {

                                        if (display) {
                                            aa = new AlphaAnimation(1.0f, 0.0f);
                                            visibility = View.GONE;
                                        } else {
                                            aa = new AlphaAnimation(0.0f, 1.0f);
                                            visibility = View.VISIBLE;
                                        }

                                        aa.setDuration(300);
                                        child.startAnimation(aa);
                                        child.setVisibility(visibility);
                                    } // endif child != pullToRefresh
                                } // endfor loop.

                                // Animate the pull to refresh text view.
                                if (display) {
                                    aa = new AlphaAnimation(0.0f, 1.0f);
                                    visibility = View.VISIBLE;
                                } else {
                                    aa = new AlphaAnimation(1.0f, 0.0f);
                                    visibility = View.GONE;
                                }

                                aa.setDuration(300);
                                pullToRefresh.startAnimation(aa);
                                pullToRefresh.setVisibility(visibility);
                            } // endif changeVisibility

                            // Update pull to refresh text.
                            TextView textView = (TextView) pullToRefresh;
                            // The text is set even when hiding, so a null or blank statement is
                            // written into the strip too.
                            textView.setText(statement);
                        } // endif pullToRefresh != null
                    } // root is a ViewGroup
                } // OnUIThread
            });
        } // (this.getActivity() != null)
    }

    /**
     * Adds one extra back record to the controller's count, which can make the back icon active
     * without a fragment back-stack entry.
     */
    @Override
    public void addBackButton() {
        this.mHeaderController.addBackRecord();
    }

    @Override
    public void removeBackButton() {
        // Drops all extra back records added through addBackButton.
        this.mHeaderController.resetBackStack();
    }

    @Override
    public void setBackHandler(BackListener backListener) {
        this.mBackListener = backListener;
    }

    /**
     * Returns false when no back listener is set; otherwise returns whatever the listener reports.
     */
    @Override
    public boolean handleBackAction() {
        boolean result = false;

        if (this.mBackListener != null) {
            result = this.mBackListener.handleBackPressed();
        }

        return result;
    }

    /**
     * Actions are rebuilt first because their limit depends on orientation, then the bar height
     * and the controller's sizes are updated for the new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.rebuildActionsLayout();

        configureHeaderHeight(this.getView(), newConfig);
    }

    // Private methods.

    private void rebuildActionsLayout() {
        // Display limits: tablets allow 5 in landscape and 4 in portrait; phones allow 3 in
        // landscape and 1 in portrait, dropping to 0 when an image header is used with the
        // app-header controller.
        Resources res = HeaderFragment.this.getResources();
        boolean isTablet = res.getBoolean(R.bool.isMultipane);
        boolean isLandScape = Configuration.ORIENTATION_LANDSCAPE == res.getConfiguration().orientation;

        int maxItemsCount;

        if (isTablet) {

            if (isLandScape) {
                maxItemsCount = 5;
            } else {
                maxItemsCount = 4;
            }
        } else {

            if (isLandScape) {
                maxItemsCount = 3;
            } else {
                maxItemsCount = 1;

                // Image header with the app header controller.
                if ((Injector.getInstance().inject(IAppData.class).getApplicationHeader().getType() == 1) &&
                    (this.mHeaderController != null) &&
                    (this.mHeaderController instanceof HeaderControllerAppHeader)) {
                    // For example, a phone in portrait with header type 1 and display type other
                    // than 1 ends with a limit of 0.
                    maxItemsCount--;
                }
            }
        }

        // Before applyHeader has created the container, the list is only stored and nothing is
        // built.
        if (this.mActionsLayout != null) {
            this.mActionsLayout.setActionDisplayLimit(maxItemsCount);
            this.mActionsLayout.buildAction(this.mActionBarActions);
        }
    }

    /**
     * Writes the landscape or portrait bar height into the view's layout params, then lets the
     * controller adjust its own views; the view must already be laid out in a parent.
     */
    private void configureHeaderHeight(View view, Configuration config) {
        int heightInPx;

        if (Configuration.ORIENTATION_LANDSCAPE == config.orientation) {
            heightInPx = this.getResources().getDimensionPixelSize(R.dimen.action_bar_height_landscape);
        } else {
            heightInPx = this.getResources().getDimensionPixelSize(R.dimen.action_bar_height_portrait);
        }

        view.getLayoutParams().height = heightInPx;

        if (this.mHeaderController != null) {
            this.mHeaderController.onConfigurationChanged(config);
        }
    }

    /**
     * Operations HeaderFragment forwards to the active header variant; the controller owns the
     * title, back area and feed selector views.
     */
    private interface IHeaderController {
        void setLayout(View layout, View titleView);

        void onNavigationPageDisplaying();

        void onPageChanged(String newTitle);

        void setFeedsNavigation(List<String> feedsTitles, OnFeedChangeListener listener);

        void setCurrentFeed(int feedIndex);

        void onConfigurationChanged(Configuration configuration);

        void setHeaderImageWidth(Configuration configuration);

        void addBackRecord();

        void resetBackStack();
    }

    /**
     * Shows either the header content or a page title with a back area and an optional feed
     * selector. Its back count adds fragment back-stack entries, its own extra records and one
     * more when the back listener has a back action. Every method except the constructor needs
     * setLayout to have run.
     */
    private class HeaderControllerPageTitle implements IHeaderController, FragmentManager.OnBackStackChangedListener {
        protected View mTitleView;
        protected View mAppIcon;
        protected TextView mPageTitle;
        protected TextView mFeedSpinnerTitle;
        protected ImageView mFeedSpinnerIcon;
        protected View mFeedSelectionView;
        protected ImageView mBackIcon;
        protected View mBackArea;

        protected PopupWindow mFeedWindow;
        protected OnFeedChangeListener mFeedChangeListener;
        /**
         * Extra back records added through addBackRecord and cleared by resetBackStack or a page
         * change.
         */
        protected int mBackStackSize = 0;

        public HeaderControllerPageTitle() {
            super();

            HeaderFragment.this.getFragmentManager().addOnBackStackChangedListener(this);
        }

        /**
         * Looks up the views, loads the app icon with memory and file caching and a drawable named
         * icon as fallback, and wires the back and feed areas. The feed selector starts hidden and
         * unclickable, and onBackStackChanged is called last to sync the back icon with the views
         * just found.
         */
        @Override
        public void setLayout(final View layout, View titleView) {
            mTitleView = titleView;

            mBackArea = layout.findViewById(R.id.back_area);
            mPageTitle = (TextView)layout.findViewById(R.id.title);

            mBackIcon = (ImageView)mBackArea.findViewById(R.id.back_icon);
            mAppIcon = mBackArea.findViewById(R.id.icon);

            String iconUrl = Injector.getInstance().inject(IAppData.class).getApplicationIcon();
            AQuery iconLoader = new AQuery(mAppIcon);
            iconLoader.image(iconUrl, true, true, 0, getResources().getIdentifier("icon", "drawable", getActivity().getPackageName()), new BitmapAjaxCallback() {

                @Override
                protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {

                    // A missing bitmap leaves the view as it is instead of clearing it.
                    if (bm != null) {
                        iv.setImageBitmap(bm);
                    }
                }
            });

            mBackArea.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The back count is taken at click time, so records added since the layout was
                    // set are included.
                    final int backStackSize = getBackStackSize();

                    InputMethodManager inputMgr =
                        (InputMethodManager)getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    View focused = getActivity().getCurrentFocus();

                    // Hides the soft keyboard before navigating so it does not stay open over the
                    // next page.
                    if (focused != null) {
                        inputMgr.hideSoftInputFromWindow(focused.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                    }

                    // With a positive back count, a synthetic back key down and up pair goes
                    // through the activity; otherwise the home listener runs if set.
                    if (backStackSize > 0) {
                        getActivity().dispatchKeyEvent(
                            new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                        getActivity().dispatchKeyEvent(
                            new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                    } else {

                        if (mHomeClickListener != null) {
                            mHomeClickListener.onClick(view);
                        }
                    }
                }
            });

            mFeedSpinnerTitle = (TextView)layout.findViewById(R.id.description);
            mFeedSpinnerIcon = (ImageView)layout.findViewById(R.id.spinner_icon);
            mFeedSelectionView = layout.findViewById(R.id.feed_selection_area);

            mFeedSelectionView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Shows the popup built by setFeedsNavigation; the area is clickable only when
                    // more than one feed exists.
                    PopupUtils.handlePopupWindowDisplaying(mFeedWindow, view, layout);
                }
            });

            mFeedSelectionView.setClickable(false);

            mFeedSpinnerTitle.setVisibility(View.GONE);
            mFeedSpinnerIcon.setVisibility(View.GONE);

            this.onBackStackChanged();
        }

        /**
         * True shows the header content and hides the app icon and page title, and false does the
         * reverse; the feed title and spinner icon are always hidden here and shown again only by
         * setFeedsNavigation.
         */
        protected void setTitleVisible(boolean isVisible) {
            int backVisibility = isVisible ? View.GONE : View.VISIBLE;

            mTitleView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            mAppIcon.setVisibility(backVisibility);
            mPageTitle.setVisibility(backVisibility);
            mFeedSpinnerTitle.setVisibility(View.GONE);
            mFeedSpinnerIcon.setVisibility(View.GONE);
        }

        /**
         * Switches to header content, hides the feed row's parent and lets an image title use the
         * full screen width.
         */
        @Override
        public void onNavigationPageDisplaying() {
            this.setTitleVisible(true);

            mFeedSelectionView.setClickable(false);
            ((View)mFeedSelectionView.getParent()).setVisibility(View.GONE);

            if (mTitleView instanceof ImageView) {
                DisplayMetrics displayMetric = HeaderFragment.this.getResources().getDisplayMetrics();
                int maxWidth = Utils.UI.getScreenDimensions(HeaderFragment.this.getActivity(), null, displayMetric).x;
                ((ImageView)mTitleView).setMaxWidth(maxWidth);
            }

            // Without a home listener the back area stops taking clicks; onPageChanged makes it
            // clickable again.
            if (mHomeClickListener == null) {
                mBackArea.setClickable(false);
            }
        }

        /**
         * Clears extra back records, shows the page title in place of the header, and keeps the
         * old text when newTitle is null. The feed listener is dropped until setFeedsNavigation
         * runs, and an image title is capped at half the screen width, for example 540 px on a
         * 1080 px wide screen.
         */
        @Override
        public void onPageChanged(String newTitle) {
            this.resetBackStack();

            this.setTitleVisible(false);

            if (newTitle != null) {
                mPageTitle.setText(newTitle);
            }

            mFeedChangeListener = null;
            mFeedSelectionView.setClickable(false);
            ((View)mFeedSelectionView.getParent()).setVisibility(View.VISIBLE);
            mActionsLayout.setVisibility(View.VISIBLE);

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)mPageTitle.getLayoutParams();
            params.gravity = (mIsRtl ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL;
            mBackArea.setClickable(true);

            if (mTitleView instanceof ImageView) {
                DisplayMetrics displayMetric = HeaderFragment.this.getResources().getDisplayMetrics();
                int maxWidth = Utils.UI.getScreenDimensions(HeaderFragment.this.getActivity(), null, displayMetric).x / 2;
                ((ImageView)mTitleView).setMaxWidth(maxWidth);
            }
        }

        /**
         * Null titles are ignored; otherwise the popup is rebuilt for the new list. The selector
         * and spinner icon appear only for two or more titles, and then the page title's gravity
         * moves from vertical center to top.
         */
        @Override
        public void setFeedsNavigation(List<String> feedsTitles, final OnFeedChangeListener listener) {
            if ((feedsTitles != null)) {
                mFeedChangeListener = listener;
                mFeedWindow = PopupUtils.getPopupWindow(mFeedSelectionView.getContext(), feedsTitles,
                    mIsRtl, new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int position,
                            long id) {
                            // The listener is read from the field at click time, so it is the one
                            // stored by the latest setFeedsNavigation call.
                            mFeedChangeListener.onFeedChanged(position);
                            Object item = adapterView.getAdapter().getItem(position);
                            mFeedSpinnerTitle.setText(item.toString());
                        }
                    });

                if (feedsTitles.size() > 1) {
                    mFeedSpinnerTitle.setVisibility(View.VISIBLE);

                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)mPageTitle.getLayoutParams();
                    params.gravity = (mIsRtl ? Gravity.RIGHT : Gravity.LEFT) | Gravity.TOP;

                    mFeedSelectionView.setClickable(true);
                    mFeedSpinnerIcon.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Looks up the popup's list by android.R.id.list and ignores indexes outside the adapter's
         * range.
         */
        @Override
        public void setCurrentFeed(int feedIndex) {
            ListView feedListView =
                (ListView)mFeedWindow.getContentView().findViewById(android.R.id.list);

            Adapter adapter = feedListView.getAdapter();
            if ((feedIndex >= 0) && (feedIndex < adapter.getCount())) {
                Object item = adapter.getItem(feedIndex);
                mFeedSpinnerTitle.setText(item.toString());
            }
        }

        /**
         * Reads dimension resources as strings and cuts the last three characters before parsing,
         * so a value rendered as "18.0dip" becomes 18.0. The feed title is bold only on
         * non-multipane devices in landscape.
         */
        @SuppressWarnings("deprecation")
        @Override
        public void onConfigurationChanged(Configuration configuration) {
            Resources res = HeaderFragment.this.getResources();
            int containerHeight =
                res.getDimensionPixelSize(R.dimen.action_bar_feed_selection_height);
            String valuePageTitle = res.getString(R.dimen.action_bar_page_title_font_size);
            String valueFeedTitle = res.getString(R.dimen.action_bar_feed_title_font_size);
            boolean isFeedTitleBold = false;

            isFeedTitleBold =
                (!res.getBoolean(R.bool.isMultipane))
                    && (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE);

            mPageTitle.setTextSize(
                TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(valuePageTitle.substring(0,
                    valuePageTitle.length() - 3)));

            mFeedSpinnerTitle.setTextSize(
                TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(valueFeedTitle.substring(0,
                    valueFeedTitle.length() - 3)));
            mFeedSpinnerTitle.setTypeface(null, isFeedTitleBold ? Typeface.BOLD : Typeface.NORMAL);

            // The feed row height comes from resources so it follows the new configuration.
            mFeedSelectionView.getLayoutParams().height = containerHeight;

            this.setHeaderImageWidth(configuration);
        }

        /**
         * No extra padding in this variant; the app-header variant returns 40 dp when the title is
         * an image.
         */
        @SuppressWarnings("static-method")
        protected int getAdditionalPadding() {
            return 0;
        }

        /**
         * Resets the back arrow for the current direction and pads both sides of it. The extra
         * padding goes on the left in RTL and on the right in LTR. The navigation provider then
         * decides how the icon shows for the count, and the title padding is updated.
         */
        @Override
        public void onBackStackChanged() {
            mBackIcon.setImageResource(mIsRtl ? R.drawable.ic_action_back_rtl
                : R.drawable.ic_action_back_ltr);

            int pBottom = mBackIcon.getPaddingBottom();
            int pTop = mBackIcon.getPaddingTop();
            int sidesPadding =
                HeaderFragment.this.getResources().getDimensionPixelSize(
                    R.dimen.action_bar_back_icon_padding);

            mBackIcon.setPadding(sidesPadding + (mIsRtl ? this.getAdditionalPadding() : 0), pTop,
                sidesPadding + (mIsRtl ? 0 : this.getAdditionalPadding()), pBottom);

            final int backStackSize = getBackStackSize();
            INavigationProvider navProvider =
                Injector.getInstance().inject(INavigationProvider.class);
            navProvider.handleBackIcon(mBackIcon, backStackSize);
            this.handleBackStackChanged(backStackSize);
        }

        /**
         * Sums three sources, for example 2 fragment entries, 1 extra record and a listener with a
         * back action give 4.
         */
        private int getBackStackSize() {
            int backStackEntryCount =
                HeaderFragment.this.getFragmentManager().getBackStackEntryCount();
            backStackEntryCount += mBackStackSize;

            if ((HeaderFragment.this.mBackListener != null)
                && (HeaderFragment.this.mBackListener.hasBackAction())) {
                backStackEntryCount++;
            }

            return backStackEntryCount;
        }

        /**
         * Only text titles get padding: 5 dp on the start side while there is any back count, 18
         * dp when it is zero, applied on the right in RTL and on the left in LTR.
         */
        protected void handleBackStackChanged(int backStackCount) {
            int leftPadding = 0;
            int rightPadding = 0;

            if (mTitleView instanceof TextView) {

                if (HeaderFragment.this.mIsRtl) {
                    rightPadding = Utils.UI.convertDpToPx(backStackCount != 0 ? 5 : 18);
                } else {
                    leftPadding = Utils.UI.convertDpToPx(backStackCount != 0 ? 5 : 18);
                }

                mTitleView.setPadding(leftPadding, 0, rightPadding, 0);
            } // mTitleView instanceof TextView
        }

        /**
         * Uses the drawable's intrinsic width, or the screen width when there is none. In
         * landscape it scales by the landscape-to-portrait bar height ratio, for example 400 px
         * with heights 96 and 112 gives 342 px.
         */
        @Override
        public void setHeaderImageWidth(Configuration configuration) {
            if (mTitleView instanceof ImageView) {
                int imageWidth =
                    Utils.UI.getScreenDimensions(HeaderFragment.this.getActivity(), null, null).x;

                Drawable headerImage = ((ImageView)mTitleView).getDrawable();
                if (headerImage != null) {
                    imageWidth = headerImage.getIntrinsicWidth();
                }

                float scale = 1.f;

                if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    Resources res = HeaderFragment.this.getResources();
                    scale =
                        (float)res.getDimensionPixelSize(R.dimen.action_bar_height_landscape)
                            / res.getDimensionPixelSize(R.dimen.action_bar_height_portrait);
                }

                mTitleView.getLayoutParams().width = (int)(imageWidth * scale);
            } // mTitleView instanceof ImageView
        }

        /**
         * The count changes at once, while the icon refresh is posted to the UI thread; the
         * fragment must have an activity.
         */
        @Override
        public void addBackRecord() {
            ++this.mBackStackSize;

            HeaderFragment.this.getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    HeaderControllerPageTitle.this.onBackStackChanged();
                }

            });
        }

        /**
         * Does nothing when there are no extra records, so no refresh is posted.
         */
        @Override
        public void resetBackStack() {

            if (this.mBackStackSize != 0) {
                this.mBackStackSize = 0;

                HeaderFragment.this.getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        HeaderControllerPageTitle.this.onBackStackChanged();
                    }

                });
            }
        }
    };

    /**
     * Keeps the header content visible at all times, hides the app icon, and shows the page title
     * next to the content when a page is active.
     */
    private class HeaderControllerAppHeader extends HeaderControllerPageTitle {

        private HeaderControllerAppHeader() {
            super();
        }

        @Override
        public void setLayout(View layout, View titleView) {
            super.setLayout(layout, titleView);

            mAppIcon.setVisibility(View.GONE);

            // Raises the feed title and spinner icon by 8 dp each; the casts expect their parents
            // to be a FrameLayout and a RelativeLayout.
            int additionalMargin = Utils.UI.convertDpToPx(8);
            ((FrameLayout.LayoutParams)mFeedSpinnerTitle.getLayoutParams()).bottomMargin += additionalMargin;
            ((RelativeLayout.LayoutParams)mFeedSpinnerIcon.getLayoutParams()).bottomMargin += additionalMargin;
        }

        /**
         * Unlike the base class, the header content stays visible in both states and only the page
         * title toggles.
         */
        @Override
        protected void setTitleVisible(boolean isVisible) {
            int pageTitleVisibility = isVisible ? View.GONE : View.VISIBLE;

            mTitleView.setVisibility(View.VISIBLE);
            mAppIcon.setVisibility(View.GONE);
            mPageTitle.setVisibility(pageTitleVisibility);
            mFeedSpinnerTitle.setVisibility(View.GONE);
            mFeedSpinnerIcon.setVisibility(View.GONE);
        }

        /**
         * Passes null so the page title text is never changed here, then keeps the title centered
         * and hides the spinner icon's parent.
         */
        @Override
        public void onPageChanged(String newTitle) {
            super.onPageChanged(null);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)mPageTitle.getLayoutParams();
            params.gravity = (mIsRtl ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL;

            View v = (View)mFeedSpinnerIcon.getParent();
            v.setVisibility(View.GONE);
        }

        /**
         * Restores centered gravity after the base class may set it to top, and shows the spinner
         * icon's parent even when only one feed exists.
         */
        @Override
        public void setFeedsNavigation(List<String> feedsTitles, OnFeedChangeListener listener) {
            super.setFeedsNavigation(feedsTitles, listener);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)mPageTitle.getLayoutParams();
            params.gravity = (mIsRtl ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL;
            View v = (View)mFeedSpinnerIcon.getParent();
            v.setVisibility(View.VISIBLE);
        }

        /**
         * Tablets keep whatever width is already set. Phones in landscape scale the image like the
         * base class, and phones in portrait cap it at the screen width minus 64 dp.
         */
        @SuppressWarnings("deprecation")
        @Override
        public void setHeaderImageWidth(Configuration configuration) {
            if (mTitleView instanceof ImageView) {
                Resources res = HeaderFragment.this.getResources();
                boolean isTablet = res.getBoolean(R.bool.isMultipane);

                if (!isTablet) {
                    boolean isLandScape =
                        Configuration.ORIENTATION_LANDSCAPE == configuration.orientation;
                    int max_width =
                        Utils.UI.getScreenDimensions(HeaderFragment.this.getActivity(), null, null).x;
                    int imageWidth = max_width;


                    Drawable headerImage = ((ImageView)mTitleView).getDrawable();
                    if (headerImage != null) {
                        imageWidth = headerImage.getIntrinsicWidth();
                    }

                    if (!isLandScape) {
                        // In portrait, keep room beside the image and limit it to that width.
                        int subtractAdditionalItems = 56;
                        // For example, a 720 px screen at density 2 gives 720 - 128 = 592, so an
                        // 800 px image is set to 592 px.
                        max_width -= Utils.UI.convertDpToPx(subtractAdditionalItems + 8);

                        mTitleView.getLayoutParams().width = max_width < imageWidth ? max_width
                            : imageWidth;
                    } else {
                        float scale =
                            (float)res.getDimensionPixelSize(R.dimen.action_bar_height_landscape)
                                / res.getDimensionPixelSize(R.dimen.action_bar_height_portrait);
                        mTitleView.getLayoutParams().width = (int)(imageWidth * scale);
                    }
                }
            }
        }

        /**
         * An image title gets 40 dp of extra back-icon padding on the title side; a text title
         * falls back to the base value of 0.
         */
        @Override
        protected int getAdditionalPadding() {
            int additionalPadding = 0;

            if (mTitleView instanceof ImageView) {
                additionalPadding = Utils.UI.convertDpToPx(40);
            } else {
                additionalPadding = super.getAdditionalPadding();
            }

            return additionalPadding;
        }
    }
}
