/*
 * Shows web content for a page. The controller copies the URL and HTML from WebTemplateDataImpl
 * into the arguments of a new WebPageFragment. In onCreateView the fragment reads them back, loads
 * the URL when it is not blank and otherwise renders the HTML, then applies the theme colours to
 * the inflated view. Apart from the page data held by its base class, the controller keeps no
 * state.
 */
package com.zalnovio.app.pages;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.WebTemplateDataImpl;

/**
 * The default controller: shows the page's web content (WebTemplateDataImpl's URL or HTML) in a
 * web view. Data of another kind shows an empty page.
 */
public class WebPageController extends BasePageController {

    private static final String ARG_URL = "url";
    private static final String ARG_HTML = "html";

    public WebPageController(IPageData pageData, Context context) {
        super(pageData, context);
    }

    @Override
    public Fragment getPageFragment() {
        // Each call builds a fresh fragment. The values travel in its arguments Bundle, which the
        // framework restores when it recreates the fragment. For any other data type the bundle
        // stays empty.
        Bundle args = new Bundle();
        if (getIPageData() instanceof WebTemplateDataImpl) {
            WebTemplateDataImpl data = (WebTemplateDataImpl) getIPageData();
            args.putString(ARG_URL, data.getUrl());
            args.putString(ARG_HTML, data.getHtml());
        }
        Fragment fragment = new WebPageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Loads the "url" argument, else shows the "html" argument; links open inside the page.
     */
    public static class WebPageFragment extends ConduitFragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.web_module_native, container, false);
            WebView webView = (WebView) root.findViewById(R.id.web_module_web_view);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient());
            // The URL takes precedence; the HTML argument is used only when the URL is blank.
            String url = getArguments().getString(ARG_URL);
            if (!Utils.Strings.isBlankString(url)) {
                webView.loadUrl(url);
            } else {
                // Bundle.getString with a default returns "" when the key is missing or holds
                // null, so the web view is never handed null data. The base URL is null.
                webView.loadDataWithBaseURL(null, getArguments().getString(ARG_HTML, ""), "text/html", "utf-8", null);
            }
            // Runs after inflation so that the inflated views get the theme colours.
            LayoutApplier.getInstance().applyColors(root);
            return root;
        }
    }
}
