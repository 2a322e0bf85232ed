/*
 * Covers the web and menu pages, the registry's fallback to the web page, the maps launcher, the
 * input box and the hidden web view behind a launch URL. Tests launch the app, switch pages by tab
 * label and read the page web view's last loaded data or URL through its shadow. Started intents
 * are taken from the application's queue. The map test swaps IAppData in the Injector for a proxy
 * and restores it in finally, so later code gets the original.
 */
package com.zalnovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.initialization.AppEngine;
import com.zalnovio.app.pages.BasePageController;
import com.zalnovio.app.pages.WebPageController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.data.WebTemplateDataImpl;
import com.zalnovio.app.pages.map.IMapDisplay;
import com.zalnovio.app.pages.webmodule.data.WebModulePageDataImpl;

import java.util.ArrayList;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** The web page, the menu page, the hidden web view, the map and the input box. */
public class WebMenuMapInputTest extends AppTestBase {

    /**
     * The page type the menu JSON below is built with.
     */
    private static final String MENU_TYPE = "8901e95e-4dc9-411f-835a-0f18a7872122";

    /**
     * Clicks the tab whose label matches exactly, then idles for the page switch; no match fails
     * with an AssertionError.
     */
    private static void clickTab(ConduitFragAct activity, String label) {
        ViewGroup tabs = (ViewGroup) activity.findViewById(R.id.tabs_container);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            TextView text = (TextView) tabs.getChildAt(i).findViewById(R.id.tabsText);
            if (label.equals(text.getText().toString())) {
                tabs.getChildAt(i).performClick();
                idle(500);
                return;
            }
        }
        throw new AssertionError("no tab " + label);
    }

    private static ShadowWebView pageWebView(Activity activity) {
        // The lookup starts inside app_content, so only the page's web view is found, not the
        // hidden one.
        return shadowOf((WebView) activity.findViewById(R.id.app_content).findViewById(R.id.web_module_web_view));
    }

    private static Intent nextStarted(Activity activity) {
        // Takes and removes the next intent started through the application.
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    @Test
    public void webPageShowsItsContent() {
        ConduitFragAct activity = launchApp();
        clickTab(activity, "About");
        // The web page loads its HTML as data, not by URL.
        String html = pageWebView(activity).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<h1>About Zalnovio Sample</h1>"));
        BasePageController controller = activity.getController(6);
        // The controller at index 6 must be a web page controller holding template data.
        assertTrue(controller instanceof WebPageController && controller.getIPageData() instanceof WebTemplateDataImpl);
    }

    @Test
    public void menuPageListsItsLinksAndOpensThem() {
        ConduitFragAct activity = launchApp();
        clickTab(activity, "Menu");
        ListView list = (ListView) activity.findViewById(R.id.app_content).findViewById(R.id.list_view);
        // Only the two link titles show, in order.
        assertEquals("[About us, Our website]", shownTexts(list).toString());

        // Item 1 links outside the app, so it starts a view intent for the browser.
        shadowOf(list).performItemClick(1);
        Intent browser = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.com/", browser.getDataString());

        // Item 0 opens the About page inside the app.
        shadowOf(list).performItemClick(0);
        idle(500);
        assertTrue(pageWebView(activity).getLastLoadDataWithBaseURL().data.contains("About Zalnovio Sample"));
    }

    /** Unregistered types get the web page (url before html); a menu shows links only when its first feed is "menulink". */
    @Test
    public void pageTypesFallBackToTheWebPage() throws Exception {
        ConduitFragAct activity = launchApp();
        PagesRegistery registry = PagesRegistery.getInstance();

        IPageData web = registry.createPageData(new JSONObject(
                "{'id':'w','type':'unknown-type','label':'W','meta':{'url':'http://localhost:8765/w.html','html':'<p>x</p>'}}"));
        // With both url and html in meta, the fallback web page loads the url.
        assertTrue(registry.getPageController(web, activity).selectPage(activity, -1));
        idle(300);
        assertEquals("http://localhost:8765/w.html", pageWebView(activity).getLastLoadedUrl());

        // The two cases miss the menulink rule differently: an rss first feed and an empty feed
        // list.
        for (String feeds : new String[] {"[{'id':'f','type':'rss','items':[{'title':'L','url':'http://a'}]}]", "[]"}) {
            IPageData menu = registry.createPageData(new JSONObject(
                    "{'id':'m','type':'" + MENU_TYPE + "','label':'M','meta':{'feeds':" + feeds + "}}"));
            assertTrue(menu instanceof WebModulePageDataImpl);
            BasePageController controller = registry.getPageController(menu, activity);
            assertTrue(feeds, controller instanceof WebPageController);
            assertTrue(controller.selectPage(activity, -1));
            idle(300);
            // The fallback page loads empty HTML data.
            assertEquals("", pageWebView(activity).getLastLoadDataWithBaseURL().data);
        }
    }

    @Test
    public void showMapOpensTheMarkersInAMapsApp() {
        ConduitFragAct activity = launchApp();
        // One marker opens a geo URI centred on it, with the label in parentheses.
        activity.showMap(32.1, 34.8, "Office", null);
        assertEquals("geo:32.1,34.8?q=32.1,34.8(Office)", nextStarted(activity).getDataString());

        // Two markers first show a picker, titled Blog when no title is given, listing the names;
        // item 1 picks the second marker.
        activity.showMap(new double[] {1.5, 2.5}, new double[] {3.5, 4.5}, null, new String[] {"North", "South"});
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Blog", shadowOf(picker).getTitle().toString());
        shadowOf(picker).clickOnItem(1);
        assertEquals("geo:2.5,4.5?q=2.5,4.5(South)", nextStarted(activity).getDataString());

        // A display that embeds a map (returns a fragment): the markers also go to the maps app.
        final IAppData appData = Injector.getInstance().inject(IAppData.class);
        final IMapDisplay embedded = (act, title, markers) -> new Fragment();
        // The proxy answers getMapDisplayer with the embedding display and forwards every other
        // call to the original app data.
        Injector.getInstance().registerInjection(IAppData.class, (IAppData) Proxy.newProxyInstance(
                IAppData.class.getClassLoader(), new Class<?>[] {IAppData.class},
                (proxy, method, args) -> "getMapDisplayer".equals(method.getName()) ? embedded : method.invoke(appData, args)));
        try {
            activity.showMap(5.0, 6.0, "Depot", "Dock 4");
        } finally {
            // Restored in finally, so a throwing showMap cannot leave the proxy in place for later
            // tests.
            Injector.getInstance().registerInjection(IAppData.class, appData);
        }
        assertEquals("geo:5.0,6.0?q=5.0,6.0(Depot)", nextStarted(activity).getDataString());

        // Invalid pairs: a null list on either side, two empty lists, and lists of different
        // lengths; each makes showMap return false and start nothing.
        double[][][] wrong = {{null, {1}}, {{1}, null}, {{}, {}}, {{1, 2}, {1}}};
        for (double[][] lists : wrong) {
            assertFalse(activity.showMap(lists[0], lists[1], null, null));
        }
        assertNull(nextStarted(activity));
    }

    @Test
    public void inputBoxSendsItsTextAndHides() {
        ConduitFragAct activity = launchApp();
        final List<String> sent = new ArrayList<String>();
        // Hint, initial text and button label, with a callback that records each sent text.
        activity.showInputBox("Your comment", "Hi", "Post", text -> sent.add(text));
        idle(300);
        ViewGroup container = (ViewGroup) activity.findViewById(R.id.input_box_container);
        EditText input = (EditText) container.findViewById(R.id.input_box_et);
        assertEquals("Your comment", input.getHint().toString());
        assertEquals("[Hi, Post]", shownTexts(container).toString());

        input.setText("Hello there");
        container.findViewById(R.id.input_box_send_btn).performClick();
        // Send passes the current text to the callback once.
        assertEquals("[Hello there]", sent.toString());

        activity.hideInputBox();
        idle(300);
        // Hiding removes both the box's views and its fragment.
        assertEquals(0, container.getChildCount());
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.input_box_container));
    }

    @Test
    public void hiddenWebViewLoadsTheLaunchUrlAndServesPlugins() throws Exception {
        String url = sBackend.getBaseUrl() + "/www/start.html";
        // A launch URL in the intent makes the activity load it in a hidden web view.
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra(ConduitFragAct.KEY_URL, url);
        final ConduitFragAct activity = Robolectric.buildActivity(ConduitFragAct.class, launch).setup().get();
        waitFor(() -> activity.findViewById(R.id.application).getVisibility() == View.VISIBLE);
        idle(1000);

        View hidden = activity.getSupportFragmentManager().findFragmentById(R.id.webview_container).getView();
        assertEquals(View.GONE, hidden.getVisibility());
        WebView webView = (WebView) hidden.findViewById(R.id.webview);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());

        // Robolectric does not run page loads, so the client's callback is called by hand; it sets
        // the engine's finished flag, and an onPageStarted message clears it again.
        webView.getWebViewClient().onPageFinished(webView, url);
        assertTrue(AppEngine.getInstance().getWebPageFinishedLoading());
        activity.onMessage("onPageStarted", url);
        assertFalse(AppEngine.getInstance().getWebPageFinishedLoading());

        // The 5 s timeout keeps a stuck thread pool from hanging the test.
        assertEquals("ran", activity.getThreadPool().submit(() -> "ran").get(5, TimeUnit.SECONDS));

        final List<String> results = new ArrayList<String>();
        Intent pick = new Intent(Intent.ACTION_PICK);
        // Starting an activity for a plugin routes the result back to that plugin with the same
        // request code.
        activity.startActivityForResult(new CordovaPlugin() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent intent) {
                results.add(requestCode + " " + resultCode + " " + intent.getStringExtra("picked"));
            }
        }, pick, 7);
        assertEquals(pick, nextStarted(activity));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("picked", "photo-1"));
        // RESULT_OK is -1, so the recorded line reads 7 -1 photo-1.
        assertEquals("[7 -1 photo-1]", results.toString());
    }
}
