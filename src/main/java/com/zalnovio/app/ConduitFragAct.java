package com.zalnovio.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.zalnovio.app.ads.IAdManager;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.INavigationProvider;
import com.zalnovio.app.data.initialization.AppEngine;
import com.zalnovio.app.fragments.AppWebViewFragment;
import com.zalnovio.app.fragments.HeaderFragment;
import com.zalnovio.app.fragments.nav.NavigationListener;
import com.zalnovio.app.gcm.NotificationDialogFragment;
import com.zalnovio.app.gcm.NotificationHandler;
import com.zalnovio.app.gcm.RichPushObj.RichPushAction;
import com.zalnovio.app.gcm.RichPushObj.RichPushActionMeta;
import com.zalnovio.app.gcm.RichPushObj.RichPushActionType;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.BasePageController;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.audio.AudioController;
import com.zalnovio.app.pages.audio.AudioPanelFragment;
import com.zalnovio.app.pages.audio.AudioService;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.facebook.FacebookRequest;
import com.zalnovio.app.pages.inbox.InputBoxFrag;
import com.zalnovio.app.pages.inbox.InputBoxFrag.InputBoxListener;
import com.zalnovio.app.pages.map.IMapDisplay;
import com.zalnovio.app.pages.map.IMapDisplay.MapMarker;
import com.zalnovio.app.pages.map.MapFactory;
import com.zalnovio.app.social.LinkedInSocialProvider;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;

import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;

/**
 * The main activity presenting the application and the controllers of its
 * different pages.<br>
 * When the activity gets created it registers as an observer of the app
 * loading process and shows the application once loading has finished.
 */
public class ConduitFragAct extends FragmentActivity implements NavigationListener, CordovaInterface,
        IAdManager.ManagerDelegate, AppEngine.AppEngineObserver {

    private static final String TAG = "ConduitFragAct";

    public static final String KEY_APP_ID = "appId";

    /**
     * The key holding the URL we need to open cordova with.<br>
     * This is optional, default URL will be <tt>file:///android_asset/www/index.html</tt>
     */
    public static final String KEY_URL = "url";

    /**
     * Sentinel for mPageToOpenOnResume. It must differ from -1, which onPageClicked accepts as
     * "current page".
     */
    private static final int DO_NOT_OPEN = -1234235;

    public static final int FACEBOOK_ACTIVITY_CODE = 32665;
    public static final int QR_ACTIVITY_CODE = 12345;

    /**
     * The Cordova web view fragment, kept hidden and used for messages and the
     * thread pool.
     */
    private AppWebViewFragment mCordovaWvFragment;

    private ArrayList<BasePageController> mPageControllers;
    /**
     * Null until an intent carries actions, then replaced as a whole.
     */
    private ArrayList<RichPushAction> mNotificationsActions;

    private CordovaPlugin mActivityResultCallback;

    private InputBoxListener mInputBoxListener;

    // Dialog showing the splash screen image
    private Dialog mSplashDialog;
    /**
     * Milliseconds.
     */
    private static final int SPLASH_SCREEN_MIN_DISPLAY = 2000;
    private long mSplashScreenDisplayTime;

    // Dialog for displaying fail on initialization retry screen
    private Dialog mRetryDialog;

    private ImageView mCustomBackground;

    private SoftKeyboardListener mSoftKeyboardListener = null;

    private String mCordovaUrl = "file:///android_asset/www/index.html";

    /**
     * Marks if the MainActivity is currently in foreground or background.
     */
    private boolean mIsActive = false;
    private boolean mIsOnCreateCalled = true;

    /**
     * Reference to a banner view that arrived while the activity was not
     * active, to be displayed on resume.
     */
    private View mBannerAd = null;

    /**
     * Indication that opening application should be called in onResume method.
     * This could happen when loading finished while the app was in background.
     */
    private boolean mShouldShowAppOnResume = false;

    /**
     * Holds index of the current page which is displayed.
     */
    private int mCurrentPage = -1;

    /**
     * Flag indicate if applicaton is in paused state. Page selection during the
     * paused state is deferred until the app is back in foreground.
     */
    private boolean mActivityPaused = false;

    /**
     * Indicate the index of page to open in 'onPostResume' method.
     *
     * @see {@link #DO_NOT_OPEN}
     */
    private int mPageToOpenOnResume = DO_NOT_OPEN;

    /**
     * Receiver for new rich push notification actions.
     */
    private final BroadcastReceiver mReceiveNotificationsActions = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the list of actions carried by the intent
            getRichPushActions(intent);
            // Start executing actions
            executeAndRemoveRichPushActions(false);
        }
    };

    /**
     * Receiver for new push notification.
     */
    private final BroadcastReceiver mReceiveNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra counts as a simple push.
            boolean isSimplePush = intent.getBooleanExtra("isSimplePush", true);
            displayNotificationDialogFragment(isSimplePush);
        }
    };

    /**
     * Show splash screen is the app is drawn for the first time.
     */
    private void showSplashScreen() {

        ImageView root = new ImageView(this);
        root.setBackgroundColor(Color.BLACK);
        root.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 0f));
        root.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Resources res = getResources();
        // Looked up by name at run time.
        int imageResource = res.getIdentifier("splash_screen", "drawable", getPackageName());
        // A layer-list is used as the background as is. Anything else is decoded as a bitmap,
        // sampled down to the screen size.
        Drawable dr = getSplashScreen(res, imageResource);
        if (dr != null) {
            // special case where splash screen is layer-list -> backgorund loading progress bar
            root.setBackgroundDrawable(dr);
        } else {
            Point size = Utils.UI.getScreenDimensions(this, null, null);
            Bitmap bgImage = decodeSampledBitmapFromResource(res, imageResource, size.x, size.y);
            root.setImageBitmap(bgImage);
        }

        mSplashDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        // The splash copies the activity's fullscreen flag so both windows match.
        if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
            mSplashDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        mSplashDialog.setContentView(root);
        // Cancelling the splash, for example with the back key, closes the whole app.
        mSplashDialog.setCancelable(true);
        mSplashDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                closeApp();
            }
        });
        mSplashDialog.show();
        mSplashScreenDisplayTime = System.currentTimeMillis();
        Utils.Log.i(TAG, "showSplashScreen");
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The engine id is cleared before this activity registers as an observer, and is set again
        // from the intent or the stored data further down.
        AppEngine.getInstance().resetAppId();
        AppEngine.getInstance().registerObserver(this);

        // Register app special pages
        PagesRegistery.getInstance().registerPages(this);

        FacebookRequest.init(this);
        // Makes the first onResume skip executing push actions.
        mIsOnCreateCalled = true;

        final View contentView = getLayoutInflater().inflate(R.layout.main, null);

        setContentView(contentView);

        showSplashScreen();

        // Custom page background is hidden initially
        mCustomBackground = (ImageView) findViewById(R.id.custom_page_background);
        if (mCustomBackground != null) {
            mCustomBackground.setVisibility(View.GONE);
        }

        // Keyboard check: root height minus the visible frame height. With a 1920 px root and a
        // 1845 px frame the difference is 75, at most 100, so the keyboard counts as hidden. An
        // 800 px keyboard gives 875 and calls nothing. Only hiding is reported.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        contentView.getWindowVisibleDisplayFrame(r);

                        int screenHeight = contentView.getRootView().getHeight();
                        int keypadHeight = screenHeight - (r.bottom - r.top);

                        if (keypadHeight <= 100) {
                            // keyboard is closed
                            if (mSoftKeyboardListener != null) {
                                mSoftKeyboardListener.onKeyboardHidden();
                            }
                        }
                    }
                });

        // Create imageloader configuration
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .memoryCacheSize(2 * 1024 * 1024)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .imageDownloader(new BaseImageDownloader(getApplicationContext()))
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs()
                .build();
        // Initializes the process-wide ImageLoader: a 2 MB memory cache (2*1024*1024 = 2097152
        // bytes), MD5-named disc files, and LIFO order, so the newest request loads first.
        ImageLoader.getInstance().init(config);

        // An app id from the intent wins and is stored into IAppData; otherwise the stored id is
        // reused.
        String appId = getIntent().getStringExtra(KEY_APP_ID);
        if (appId != null) {
            Injector.getInstance().inject(IAppData.class).setAppId(appId);
        } else {
            appId = Injector.getInstance().inject(IAppData.class).getAppId();
        }
        AppEngine.getInstance().setAppId(appId);

        // Set the Class to resume when notification panel audio controls are
        // clicked
        Application app = getApplication();
        if (app instanceof ConduitApplication) {
            ConduitApplication conApp = (ConduitApplication) app;
            // Only the first activity class registered is kept.
            if (conApp.getAudioResumeActivityClass() == null) {
                conApp.setAudioResumeActivityClass(getClass());
            }
        }

        // Must be set before showApplication, which passes mCordovaUrl to the web view fragment.
        String overrideUrl = getIntent().getStringExtra(KEY_URL);
        if (overrideUrl != null) {
            mCordovaUrl = overrideUrl;
        }

        Injector.getInstance().inject(IAdManager.class).setAdsDelegate(this);

    }

    public void closeApp() {
        removeSplashScreen();
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that the onResume that follows reads the rich push actions from this intent
        // rather than the launch intent.
        setIntent(intent);
    }

    /**
     * Decode and sample down a bitmap from resources to the requested width and
     * height.<br>
     * The resource that is used is splash screen of the application.
     * 
     * @param res
     *            The resources object containing the image data
     * @param resId
     *            The resource id of the image data
     * @param reqWidth
     *            The requested width of the resulting bitmap
     * @param reqHeight
     *            The requested height of the resulting bitmap
     * @return A bitmap sampled down from the original in memory
     */
    private static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass only fills outWidth and outHeight, without allocating pixels, so the
        // sample size is known before any bitmap memory is spent.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        // Calculate inSampleSize
        int sampleSize = Utils.Images.calculateInSampleSize(options, reqWidth, reqHeight);
        options.inSampleSize = sampleSize;

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        Bitmap bg = null;
        // The decode is retried until it yields a bitmap. Each OutOfMemoryError doubles the sample
        // size, and each doubling cuts the pixel count by about four. For example, a 2160x3840
        // image decoded at 2 is 1080x1920, and at 4 it is 540x960.
        while (bg == null) {
            try {
                // Reassigned on every pass because the catch block only doubles the local copy.
                options.inSampleSize = sampleSize;
                bg = BitmapFactory.decodeResource(res, resId, options);
            } catch (OutOfMemoryError e) {
                // warning...
                Utils.Log.w("", "Error decoding image (sample size: " + sampleSize + "): ", e);
                sampleSize *= 2;
            }
        }
        return bg;

    }

    /**
     * Returns the drawable only when it is a LayerDrawable. Any Throwable from loading gives null.
     */
    private static Drawable getSplashScreen(Resources res, int resId) {
        Drawable drawable;
        try {
            drawable = res.getDrawable(resId);
            if (drawable instanceof LayerDrawable) {
                return drawable;
            }
        } catch (Throwable e) {
            return null;
        }
        return null;
    }

    private void removeSplashScreen() {
        // Once the dialog is dismissed and nulled, later calls, including the delayed one, do
        // nothing.
        if (mSplashDialog != null && mSplashDialog.isShowing()) {
            long timeDisplayed = System.currentTimeMillis() - mSplashScreenDisplayTime;
            Utils.Log.i(TAG, "removeSplashScreen: " + timeDisplayed);
            // The splash stays up for at least SPLASH_SCREEN_MIN_DISPLAY ms. If removal is asked
            // for after 500 ms, message 1 is sent 1500 ms later and calls this method again, which
            // then passes the check.
            if (timeDisplayed < SPLASH_SCREEN_MIN_DISPLAY) {
                // A Handler built without a Looper binds to the calling thread's Looper, so this
                // method has to run on a Looper thread.
                Handler handler = new Handler(new Handler.Callback() {

                    @Override
                    public boolean handleMessage(Message msg) {
                        if (msg != null) {
                            switch (msg.what) {
                            case 1:
                                removeSplashScreen();
                                break;

                            default:
                                break;
                            }
                        }
                        return false;
                    }
                });
                handler.sendEmptyMessageDelayed(1, SPLASH_SCREEN_MIN_DISPLAY - timeDisplayed);
            } else {
                mSplashDialog.dismiss();
                mSplashDialog = null;
                // The navigation provider is told the app is shown only when the dialog is really
                // dismissed, not on the deferred path.
                Injector.getInstance().inject(INavigationProvider.class).applicationShown();
            }
        }
    }

    private void showMusicControls() {
        FragmentTransaction musicTransaction = getSupportFragmentManager().beginTransaction();
        Fragment musicFragment = new AudioPanelFragment();
        musicTransaction.replace(R.id.music_layout_container, musicFragment);
        musicTransaction.commit();
    }

    private void createPageControllers() {
        mPageControllers = new ArrayList<BasePageController>();

        final LinkedList<IPageData> pages = Injector.getInstance().inject(IAppData.class).getPages();

        // creating pages controllers
        for (IPageData page : pages) {
            BasePageController controller = PagesRegistery.getInstance().getPageController(page, this);
            mPageControllers.add(controller);
        }
    }

    private void setNavigationView() {
        INavigationProvider navProvider = Injector.getInstance().inject(INavigationProvider.class);
        navProvider.createNavigationLayout(this, this, R.id.app_content);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Hidden on every configuration change with its height recomputed. displayBannerAd shows
        // it again.
        View adsContainer = findViewById(R.id.ads_container);
        if (adsContainer != null) {
            adsContainer.setVisibility(View.GONE);
            final LayoutParams layoutParams = adsContainer.getLayoutParams();
            layoutParams.height = Injector.getInstance().inject(IAdManager.class).getAdsHeight();

        }

        Injector.getInstance().inject(INavigationProvider.class).onConfigurationChange(this, newConfig);
        Injector.getInstance().inject(IAdManager.class).onConfigurationChanged(newConfig);

    }

    private void setBackgroundImage() {
        // Set Initial background image
        AQuery aq = new AQuery(this);
        aq.id(findViewById(R.id.background_img)).image(
                Injector.getInstance().inject(IAppData.class).getBackgroundImage());
    }

    @Override
    protected void onDestroy() {
        // The engine singleton would otherwise keep a reference to this destroyed activity.
        AppEngine.getInstance().unregisterObserver(this);
        unBindAudio();
        Injector.getInstance().inject(IAdManager.class).stop();

        super.onDestroy();
    }

    /**
     * mPageControllers is null until showApplication. Only AudioController pages are unbound.
     */
    private synchronized void unBindAudio() {
        if (mPageControllers != null) {
            for (BasePageController controller : mPageControllers) {
                if (controller instanceof AudioController) {
                    ((AudioController) controller).unbindAudioService(this);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == FACEBOOK_ACTIVITY_CODE) {
            FacebookRequest.getInstance().onAuthrizationDone(requestCode, resultCode, intent);
        }
        // Results of other requests are forwarded to the cordova plugin
        if (requestCode != QR_ACTIVITY_CODE) {
            CordovaPlugin callback = mActivityResultCallback;
            if (callback != null) {
                try {
                    callback.onActivityResult(requestCode, resultCode, intent);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Show the input box fragment.
     * 
     * @param hintText
     *            Hint text to set in edittext box.
     * @param initialText
     *            Initial text to use in edittext box.
     * @param sendBtnText
     *            Text to set in Send button.
     * @param listener
     *            Listener notified when the send button is clicked.
     */
    public void showInputBox(String hintText, String initialText, String sendBtnText, InputBoxListener listener) {
        mInputBoxListener = listener;
        Bundle bundle = new Bundle();
        bundle.putString("hintTxt", hintText);
        bundle.putString("initialTxt", initialText);
        bundle.putString("sendBtnTxt", sendBtnText);

        InputBoxFrag inputBoxFragment = new InputBoxFrag();
        inputBoxFragment.setArguments(bundle);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.input_box_container, inputBoxFragment);
        fragmentTransaction.commit();

    }

    /**
     * Hide the input box fragment if it is shown.
     */
    public void hideInputBox() {

        Fragment inputBoxFrag = getSupportFragmentManager().findFragmentById(R.id.input_box_container);

        if (inputBoxFrag != null) {

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.remove(inputBoxFrag);
            fragmentTransaction.commit();
        }
    }

    /**
     * Display custom page background
     * 
     * @param customBg
     *            - custome page background image url
     */
    public void displayCustomBackground(String customBg) {
        mCustomBackground.setVisibility(View.GONE);
        // A blank URL leaves the custom background hidden.
        if (!Utils.Strings.isBlankString(customBg)) {
            AQuery customBGLoader = new AQuery(mCustomBackground);
            customBGLoader.id(mCustomBackground).image(customBg, true, true, 0, 0, null, AQuery.FADE_IN);
        }
    }

    public void setSoftKeyboardListener(SoftKeyboardListener listener) {
        mSoftKeyboardListener = listener;
    }

    public void inputSendClicked(String text) {
        // Needs a listener set by showInputBox first.
        mInputBoxListener.sendButtonClicked(text);
    }

    /**
     * Operations that take place whenever the activity comes back to
     * foreground: registering the notification receivers, showing a pending
     * application or banner, and handling pending notifications.
     */
    protected void onResume() {
        super.onResume();

        // Both receivers are registered here and unregistered in onPause. unregisterReceiver
        // throws IllegalArgumentException for a receiver that is not registered, so the pairs must
        // stay matched.
        IntentFilter filter = new IntentFilter("gotNotification");

        registerReceiver(mReceiveNotification, filter);

        IntentFilter notificationActionsFilter = new IntentFilter("notificationActions");
        registerReceiver(mReceiveNotificationsActions, notificationActionsFilter);

        NotificationHandler.getInstance().setMainActivity(this);
        mIsActive = true;
        mActivityPaused = false;
        // Loading finished while the activity was in the background.
        if (mShouldShowAppOnResume) {
            mShouldShowAppOnResume = false;
            showApplication();
        }

        // Shows a banner that arrived while inactive. displayBannerAd clears mBannerAd.
        if (mBannerAd != null) {
            displayBannerAd(mBannerAd);
        }
        Injector.getInstance().inject(IAdManager.class).start();

        checkIfThereNotificationToShow();

        getRichPushActions(getIntent());

        // The first resume after onCreate skips execution. Those actions are run by
        // showApplication with isAppLaunching true instead.
        if (mIsOnCreateCalled == false) {
            // If this is not the first time of showing the application then do
            // what is needed upon resuming of the application
            executeAndRemoveRichPushActions(false);
        }
        mIsOnCreateCalled = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsActive = false;
        mActivityPaused = true;

        unregisterReceiver(mReceiveNotification);
        unregisterReceiver(mReceiveNotificationsActions);
        NotificationHandler.getInstance().setMainActivity(null);

        // The web view's finished-loading flag is reset on every pause.
        AppEngine.getInstance().setWebViewFinishedLoading(false);

        Injector.getInstance().inject(IAdManager.class).pause();
    }

    /**
     * The engine may call this off the UI thread. The observer is unregistered first, so this is a
     * one-shot notification for this activity.
     */
    @Override
    public void updateFinishUploadData() {

        // Unregister the observer and update the UI thread by it's selves.
        AppEngine.getInstance().unregisterObserver(this);

        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                showApplication();
            }
        });
    }

    /**
     * Start the application: removes the splash screen, creates the page
     * controllers and the navigation layout, and prepares the hidden Cordova
     * web view fragment.<br>
     * If the activity is not active, the showing is deferred to onResume.
     */
    public void showApplication() {
        // Deferred. onResume calls this again once mIsActive is true.
        if (mIsActive == false) {
            mShouldShowAppOnResume = true;
            return;
        }
        removeSplashScreen();

        showHeader();

        // Process application pages list
        createPageControllers();
        View application = findViewById(R.id.application);

        LayoutApplier.getInstance().applyColors(application);

        setBackgroundImage();

        // Now we are ready to show the pages
        setNavigationView();

        application.setVisibility(View.VISIBLE);

        Injector.getInstance().inject(INavigationProvider.class).applicationLoaded();

        // if the audio service is present show the audio control fragment
        if (AudioService.getBinder() != null) {
            showMusicControls();
        }

        // Execute notification action that arrived when app was closed and had
        // to show the splashscreen
        executeAndRemoveRichPushActions(true);

        // Get the Cordova web view fragment, set its URL and hide it
        mCordovaWvFragment = (AppWebViewFragment) getSupportFragmentManager()
                .findFragmentById(R.id.webview_container);
        // The URL is set before the fragment is hidden. getThreadPool and onMessage depend on
        // mCordovaWvFragment, which is assigned only here.
        mCordovaWvFragment.setArgUrl(mCordovaUrl);
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.hide(mCordovaWvFragment);
        trans.commit();
    }

    /**
     * Show a dialog offering to retry the application initialization or to
     * close the app.
     */
    @Override
    public void appLoadingFailed() {
        // The engine reports from its worker threads; the dialog is built on the UI thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    appLoadingFailed();
                }
            });
            return;
        }
        // Built once and reused, and not cancelable, so the user must pick Retry or Cancel. The
        // observer stays registered after a failure, so a retry can still reach
        // updateFinishUploadData.
        if (mRetryDialog == null) {
            mRetryDialog = new AlertDialog.Builder(this)
                    .setTitle("Error")
                    .setMessage("Please Try Again")
                    .setCancelable(false)
                    .setPositiveButton("Retry", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            AppEngine.getInstance().startRetryProcess();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            closeApp();
                        }
                    }).create();
        }
        if (mRetryDialog.isShowing() == false) {
            mRetryDialog.show();
        }
    }

    /**
     * Check if we have some notification to show.<br>
     * Notification to show could be simple notification or rich notification.
     */
    private void checkIfThereNotificationToShow() {
        // A stored simple push takes priority, and at most one dialog is shown per check.
        String simplePushObjStr = PreferencesWrapper.getStringValue("simple_push_obj_key");
        if (simplePushObjStr != null && simplePushObjStr.length() > 0) {
            displayNotificationDialogFragment(true);
        } else {
            String richPushObject = PreferencesWrapper.getStringValue("rich_push_obj_Key");
            if (richPushObject != null && richPushObject.length() > 0) {
                displayNotificationDialogFragment(false);

            }
        }
    }

    /**
     * Display notification dialog which could be simple push or rich push
     * notification.<br>
     * 
     * @param isSimplePush
     *            true if notification is simple push else false i.e. rich push
     *            notification
     */
    private void displayNotificationDialogFragment(boolean isSimplePush) {
        NotificationHandler.getInstance().sendPushIndicationToAnalyticsIfHaveAny();
        NotificationHandler.getInstance().removeNotificationFromNotificationCenter(this, null, 0);

        NotificationDialogFragment newFragment = NotificationDialogFragment.newInstance(isSimplePush);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Any earlier dialog with the same tag is removed in the same transaction, so at most one
        // notification dialog is shown.
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialogFragment");
        if (prev != null) {
            ft.remove(prev);
        }
        newFragment.show(ft, "dialogFragment");
    }

    /**
     * Get's {@link RichPushAction } action of type <b>richPushActionType</b>
     * from list of notifications actions if any.<br>
     * 
     * @param richPushActionType
     *            Type of  {@link RichPushAction } action to get.
     * @return {@link RichPushAction } with requested
     *         <b>richPushActionType</b> if found. Return <tt>null</tt> if not
     *         found or list of actions is empty.
     */
    private RichPushAction getNotificationActionOfType(RichPushActionType richPushActionType) {
        // The loop does not stop at a match, so the last matching action in the list is returned.
        RichPushAction resultAction = null;
        if (mNotificationsActions != null) {
            // Iterate and check each item
            for (RichPushAction richPushAction : mNotificationsActions) {
                if ((richPushAction != null) && (richPushAction.getRichPushActionType() == richPushActionType)) {
                    resultAction = richPushAction;
                }
            }
        }
        return resultAction;
    }

    /**
     * Execute the pending notification actions and remove them from the list.
     * Navigation actions with a page id are kept for the page selection.
     */
    private void executeAndRemoveRichPushActions(boolean isAppLaunching) {
        if (mNotificationsActions != null) {
            // Loop all actions to perform and check what special action need to
            // be handled
            // A copy: onPageClicked removes the navigation action it takes from the list.
            Iterator<RichPushAction> iter = new ArrayList<RichPushAction>(mNotificationsActions).iterator();
            while (iter.hasNext()) {
                boolean isToRemoveItem = true;
                RichPushAction richPushAction = iter.next();

                if (richPushAction.getRichPushActionType().equals(RichPushActionType.NAVIGATE_TO_PAGE)) {

                    if (richPushAction.getRichPushActionMeta().getPageId() != null
                            && richPushAction.getRichPushActionMeta().getPageId().length() > 0) {
                        // Kept in the list because onPageClicked reads the page and tab from it
                        // and removes it. If the activity is paused, onPageClicked only saves the
                        // index, so the action stays pending.
                        isToRemoveItem = false;
                        // Display the specific page described in the action
                        if (Injector.getInstance().inject(INavigationProvider.class).hasHomePage() == true
                                || isAppLaunching == false) {
                            // The 0 is replaced inside onPageClicked by the index found from the
                            // action's page id, and is used as is only when no controller matches.
                            // At launch without a home page, nothing is selected here.
                            onPageClicked(0);
                        }
                    }

                } else if (richPushAction.getRichPushActionType().equals(RichPushActionType.OPEN_APP)) {
                    // Do nothing
                } else if (richPushAction.getRichPushActionType().equals(RichPushActionType.PLAY_AUDIO)) {
                    // Do nothing
                } else if (richPushAction.getRichPushActionType().equals(RichPushActionType.PLAY_VIDEO)) {
                    // Do nothing
                }

                // Actions of the other types are dropped without effect.
                if (isToRemoveItem == true) {
                    mNotificationsActions.remove(richPushAction);
                }
            }
        }
    }

    /**
     * The pending list is replaced only when the intent carries actions. Intents relaunched from
     * history are ignored, so an old push is not replayed.
     */
    private void getRichPushActions(Intent intent) {
        try {
            // Execute only if not launching from history
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
                ArrayList<RichPushAction> richPushActions = null;
                if (intent != null) {
                    richPushActions = intent.getParcelableArrayListExtra(KEY_RICH_PUSH_ACTIONS);
                }
                if (richPushActions != null) {
                    mNotificationsActions = richPushActions;
                }
            }
        } catch (Exception ex) {
            Utils.Log.e(TAG, "getRichPushActions: ", ex);
        }
    }

    @Override
    public void onBackPressed() {

        // Let the page environment handle the back action first
        IPageEnvironment pageEnv = Injector.getInstance().inject(IPageEnvironment.class);

        // The page environment gets the back action first. The default runs only if it declines or
        // none is injected.
        if (pageEnv == null || !pageEnv.handleBackAction()) {
            super.onBackPressed();
        }
    };

    @Override
    public void finish() {
        // Every finish, including closeApp and backButtonClicked, passes through here. The
        // navigation provider keeps the activity open by returning true.
        if (!Injector.getInstance().inject(INavigationProvider.class).handleBackPressed(this)) {
            super.finish();
        }
    };

    /**
     * Select the page with the given index and display it.<br>
     * While paused, the page index is saved and opened on resume.
     */
    @Override
    public boolean onPageClicked(int pageIndex) {

        boolean res = false;

        // While paused, only the index is stored and false is returned. onPostResume replays it,
        // and a later call overwrites an earlier one.
        if (mActivityPaused == true) {
            // Save the page index selected for later (refresh when this instance
            // comes into view)
            mPageToOpenOnResume = pageIndex;
            return res;
        } else {
            Utils.Log.v(TAG, "PageIndex: " + pageIndex + ", currentPage: " + mCurrentPage);
            // -1 means "reselect the current page" and forces reselection even when the index is
            // unchanged. If no page has been selected yet, nothing happens and false is returned.
            boolean isNavigatePage = (pageIndex == -1);
            if (pageIndex == -1) {
                pageIndex = mCurrentPage;
            }
            if (pageIndex == -1) {
                return res;
            }
            int oldPageIndex = mCurrentPage;

            // Setting correct tab index from notification parameters if any.
            int tabIndexToSelect = -1;
            // A pending NAVIGATE_TO_PAGE action overrides the requested index when its page id
            // matches a controller. The tab id must parse to a non-negative int: "2" selects tab
            // 2, while "-1" or "abc" leaves -1, meaning no tab.
            if (mNotificationsActions != null) {
                RichPushAction richPushAction = getNotificationActionOfType(RichPushActionType.NAVIGATE_TO_PAGE);
                if (richPushAction != null) {
                    RichPushActionMeta richPushActionMeta = richPushAction.getRichPushActionMeta();
                    if (richPushActionMeta != null && richPushActionMeta.getPageId() != null
                            && richPushActionMeta.getPageId().length() > 0) {
                        // there is a correct pade id
                        int tmpPageIndex = findPageIndexById(richPushActionMeta.getPageId());
                        if (tmpPageIndex >= 0) {
                            pageIndex = tmpPageIndex;
                        }
                        // Extract tab index if specified
                        if (richPushActionMeta.getTabId() != null && richPushActionMeta.getTabId().length() > 0) {
                            try {
                                int tmpTabIndex = Integer.parseInt(richPushActionMeta.getTabId());
                                if (tmpTabIndex >= 0) {
                                    tabIndexToSelect = tmpTabIndex;
                                }
                            } catch (NumberFormatException exp) {
                                Utils.Log.e(TAG, "Parsing tab index from rich push exception", exp);
                            }
                        }
                    }// End of if setting page id
                    // The action is removed even when no page matched its id, so it is used at
                    // most once.
                    mNotificationsActions.remove(richPushAction);
                }
            }// End of if notif actions not null

            // The same page is reselected only for -1 or when the navigation provider has a home
            // page.
            if ((pageIndex != mCurrentPage) || isNavigatePage
                    || (Injector.getInstance().inject(INavigationProvider.class).hasHomePage())) {
                // Set before selectPage and restored to the old index if the controller refuses
                // the selection.
                mCurrentPage = pageIndex;
                // pageIndex must be inside mPageControllers, which exists only after
                // showApplication.
                BasePageController controller = mPageControllers.get(pageIndex);
                Injector.getInstance().inject(IAppData.class).setCurrentPageControllerInFoucs(controller);
                if (controller != null) {
                    // Notify the ad manager of the new page type
                    String pageType = null;
                    String pageTitle = null;
                    if (controller.getIPageData() != null) {
                        pageType = controller.getIPageData().getType();
                        pageTitle = controller.getIPageData().getLabel();
                    }
                    if (pageType != null) {
                        Injector.getInstance().inject(IAdManager.class).onPageChanged(pageType);
                    }

                    IPageEnvironment pageEnvironment = Injector.getInstance().inject(IPageEnvironment.class);
                    pageEnvironment.emptyActions();

                    res = controller.selectPage(this, tabIndexToSelect);
                    if (res == false) {
                        // Returned false so set current page id back to old
                        // page
                        mCurrentPage = oldPageIndex;
                    }
                    if (pageTitle != null && res == true) {// Notify the page
                                                           // environment of the title
                        pageEnvironment.onPageChanged(pageTitle);
                    }
                }
                if (res == true) {
                    // Reported only when the controller accepted the selection.
                    Injector.getInstance().inject(INavigationProvider.class).onPageRendered(pageIndex);
                }
            } else {
                res = false;
            }
            return res;
        }
    }

    @Override
    public void onNavigationPageDisplay() {
        mCustomBackground.setVisibility(View.GONE);
        Injector.getInstance().inject(IPageEnvironment.class).onNavigationPageDisplaying();
    }

    // ///////////////////////////////////////////////////////////////////
    // Interface Methods
    // ///////////////////////////////////////////////////////////////////
    public BasePageController getController(int pageIndex) {
        return mPageControllers.get(pageIndex);
    }

    public boolean isSelectable(int pageIndex) {

        String type = mPageControllers.get(pageIndex).getControllerType();
        // Controllers of these two types are not selectable; every other type is.
        if ("308af5fa-e91b-d7e7-1926-acfea8f266dc".equals(type) || "ec79d314-f6aa-f396-a651-3f9b3344dd99".equals(type)) {
            return false;
        }
        return true;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * @deprecated call {@link #getActivity()} instead
     */
    @Deprecated
    public Context getContext() {
        return this;
    }

    @Override
    public Object onMessage(String id, Object data) {

        if (mCordovaWvFragment != null) {
            return mCordovaWvFragment.onMessage(id, data);
        } else {
            return null;
        }
    }

    @Override
    public void setActivityResultCallback(CordovaPlugin plugin) {
        mActivityResultCallback = plugin;
    }

    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        // Only one plugin receives results at a time; the last caller wins.
        mActivityResultCallback = command;
        super.startActivityForResult(intent, requestCode);

    }

    /**
     * @return the loaded executor service from the underlying cordova fragment.
     */
    @Override
    public ExecutorService getThreadPool() {
        return mCordovaWvFragment.getThreadPool();
    }

    private void showHeader() {
        HeaderFragment headerFragment = (HeaderFragment) getSupportFragmentManager().findFragmentById(
                R.id.header_container);
        if(headerFragment != null) {
			headerFragment.applyHeader();
		}
    }

    public HeaderFragment getHeaderFrag() {
        return (HeaderFragment) getSupportFragmentManager().findFragmentById(R.id.header_container);
    }

    public void backButtonClicked() {
        // Pops the fragment back stack first and finishes only when the stack is empty.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    public AppWebViewFragment getWebViewFrag() {
        return this.mCordovaWvFragment;
    }

    // /////////////////////////////////////////////////////////////////////////
    // END Interface Methods
    // /////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;
        if (item.getItemId() == R.id.menu_settings) {
            Intent settingsScreenIntent = new Intent(this, SettingsScreen.class);
            settingsScreenIntent.putExtra("eulaUrl", Injector.getInstance().inject(IAppData.class)
                    .getApplicationBrand().getEulaText());
            startActivity(settingsScreenIntent);
        } else {
            res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    @Override
    public Activity getActivityContext() {
        return this;
    }

    @Override
    public void displayBannerAd(View bannerView) {
        // While inactive, only the latest banner is kept and is shown on resume.
        if (mIsActive == false) {
            mBannerAd = bannerView;
            return;
        } else {
            mBannerAd = null;
        }
        LinearLayout adsContainer = (LinearLayout) findViewById(R.id.ads_container);
        if (adsContainer != null) {
            adsContainer.setVisibility(View.VISIBLE);
            final LayoutParams layoutParams = adsContainer.getLayoutParams();
            layoutParams.height = Injector.getInstance().inject(IAdManager.class).getAdsHeight();
            // The container holds one banner at a time.
            adsContainer.removeAllViews();
            adsContainer.addView(bannerView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));

        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // DO_NOT_OPEN is the sentinel here, not -1, because onPageClicked already treats -1 as
        // "reselect the current page". The sentinel is reset after one use, so a saved index opens
        // once.
        if (mPageToOpenOnResume != DO_NOT_OPEN) {
            onPageClicked(mPageToOpenOnResume);
            mPageToOpenOnResume = DO_NOT_OPEN;
        }
    }

    /**
     * Show the map page
     * 
     * @param lat
     *            Coordinate latitude.
     * @param lon
     *            Coordinate longitude.
     * @param title
     *            Label to show near coordinate (Optional, can be null).
     * @param address
     *            Label (address) to show near coordinate (Optional, can be
     *            null).
     */
    public boolean showMap(double lat, double lon, String title, String address) {
        double[] latArr = { lat };
        double[] longArr = { lon };
        String[] titleArr = { title };
        String[] addressArr = { address };
        return showMap(latArr, longArr, titleArr, addressArr);
    }

    /**
     * Show map page
     * 
     * @param lat
     *            List coordinates latitude.
     * @param lon
     *            List coordinates longitude. Must be equal in size to
     *            <b>lat</b>.
     * @param title
     *            List of labels to show near coordinates (Optional, can be null).
     * @param address
     *            List of labels (address) to show near coordinates (Optional, can
     *            be null).
     */
    public boolean showMap(double[] lat, double[] lon, String[] title, String[] address) {
        // check that both coordinates lists given and have same size
        if (lat == null || lat.length <= 0 || lon == null || lon.length <= 0 || lat.length != lon.length) {
            return false;
        }

        // Labels the map with the current page, so mCurrentPage must be a valid index.
        BasePageController controller = mPageControllers.get(mCurrentPage);

        String pageTitle = null;
        if (controller != null && controller.getIPageData() != null) {
            pageTitle = controller.getIPageData().getLabel();
        }

        ArrayList<MapMarker> mapDataList = new ArrayList<MapMarker>();
        // Populate array of marker objects
        int listsSize = lat.length;
        for (int i = 0; i < listsSize; i++) {
            // Title and address arrays may be shorter than the coordinates. With 3 coordinates and
            // 1 title, markers 2 and 3 have no title.
            String itemTitle = (title != null && title.length > i) ? title[i] : null;
            String itemAddress = (address != null && address.length > i) ? address[i] : null;
            mapDataList.add(new MapMarker(lat[i], lon[i], itemTitle, itemAddress));
        }

        // Show map page
        IMapDisplay mapDisplay = Injector.getInstance().inject(IAppData.class).getMapDisplayer();
        Object mapResult = mapDisplay.showMap(this, pageTitle, mapDataList);
        // A Fragment result makes the map show again through the external displayer. True is
        // returned once the markers are built, whatever the display result.
        if (mapResult != null && mapResult instanceof Fragment) {
            // If plugin return Fragment for displaying embedded map
            final IMapDisplay mapDisplayExternal = MapFactory.getExternalMapDisplay();
            mapDisplayExternal.showMap(this, pageTitle, mapDataList);
        }
        return true;
    }

    public static void registerLinkedInProvider(LinkedInSocialProvider linkedin){
        // Do nothing
    }

    /**
     * Interface which is implemented by activity to provide a callback whenever a
     * system keyboard is hidden.
     * 
     */
    public interface SoftKeyboardListener {

        /**
         * Callback whenever the soft keyboard is being hidden.
         */
        void onKeyboardHidden();

    }

    /**
     * Matches the id ignoring case and returns the controller's own page index, not its list
     * position. Returns -1 for a null list, a blank id or no match.
     */
    private int findPageIndexById(String pageId) {
        int pageIndex = -1;
        if (mPageControllers != null && !Utils.Strings.isBlankString(pageId)) {
            for (BasePageController pageController : mPageControllers) {
                if (pageId.equalsIgnoreCase(pageController.getControllerId())) {
                    pageIndex = pageController.getPageIndex();
                    break;
                }
            }
        }
        return pageIndex;

    }

    /**
     * Same string as the broadcast action registered in onResume.
     */
    private static final String KEY_RICH_PUSH_ACTIONS = "notificationActions";
}
