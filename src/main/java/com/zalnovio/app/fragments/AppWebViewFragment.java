package com.zalnovio.app.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalnovio.app.R;
import com.zalnovio.app.data.initialization.AppEngine;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the application's web platform page (Cordova's web view) and the thread pool its plug-ins
 * run on. The page loads once setArgUrl gives its URL, and again on resume when it had not
 * finished loading; AppEngine is told when it has.
 */
public class AppWebViewFragment extends Fragment {

    /**
     * Threads start on demand; under the cached-pool rules an idle thread ends after 60 seconds.
     */
    private final ExecutorService mThreadPool = Executors.newCachedThreadPool();
    private WebView mWebView;
    private String mUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mWebView = (WebView) inflater.inflate(R.layout.cordova_webview, container, false);
        // The platform page needs JavaScript.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Both page events go through onMessage, so the loading state lives in one place,
                // AppEngine.
                onMessage("onPageStarted", url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                onMessage("onPageFinished", url);
            }
        });
        return mWebView;
    }

    /**
     * Sets the page URL and loads it (on resume when the view is not made yet).
     */
    public void setArgUrl(String url) {
        mUrl = url;
        AppEngine.getInstance().setShouldLoadWebView(true);
        // Before onCreateView the web view is null, so the load waits for onResume.
        loadIfNeeded();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mWebView != null) {
            // The web view pauses and resumes with the fragment.
            mWebView.onResume();
        }
        loadIfNeeded();
    }

    @Override
    public void onPause() {
        if (mWebView != null) {
            mWebView.onPause();
        }
        super.onPause();
    }

    private void loadIfNeeded() {
        AppEngine engine = AppEngine.getInstance();
        // Loads only when all four hold. A page that finished loading is not loaded again on
        // resume. The finished flag is AppEngine state, not this fragment's.
        if (mWebView != null && mUrl != null && engine.getShouldLoadWebView() && !engine.getWebPageFinishedLoading()) {
            mWebView.loadUrl(mUrl);
        }
    }

    /**
     * A message of the web platform: "onPageStarted" / "onPageFinished" (data = the URL) mark the
     * page as loading / loaded.
     * 
     * @return always null
     */
    public Object onMessage(String id, Object data) {
        if ("onPageStarted".equals(id)) {
            // A page left mid-load keeps the flag false, so the next resume loads it again.
            AppEngine.getInstance().setWebViewFinishedLoading(false);
        } else if ("onPageFinished".equals(id)) {
            AppEngine.getInstance().setWebViewFinishedLoading(true);
        }
        return null;
    }

    /**
     * The thread pool of the web platform's plug-ins.
     */
    public ExecutorService getThreadPool() {
        return mThreadPool;
    }
}
