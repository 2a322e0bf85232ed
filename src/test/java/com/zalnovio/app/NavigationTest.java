/*
 * Checks how the main activity moves between pages: tabs, the header's title and feed selector,
 * the back stack of opened fragments, the actions strip with its overflow menu, and page
 * backgrounds. Tests start the activity with launchApp or with start, which can pass an app id to
 * load a different app. Helpers read texts from header_container and app_content. chooseFeed works
 * the header's popup list of feeds. Steps that change the page are followed by idle, so fragment
 * transactions and loads finish before the assertions run.
 */
package com.zalnovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

/** Moving between pages, back steps, the header's feed selector, actions and page backgrounds. */
public class NavigationTest extends AppTestBase {

    /** Starts the app, with the app id as the intent's extra when given, and waits until it is shown. */
    private ActivityController<ConduitFragAct> start(String appId) {
        // A null appId leaves the extra out, so the default app loads.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConduitFragAct.class);
        if (appId != null) {
            intent.putExtra(ConduitFragAct.KEY_APP_ID, appId);
        }
        ActivityController<ConduitFragAct> controller = Robolectric.buildActivity(ConduitFragAct.class, intent).setup();
        waitFor(() -> controller.get().findViewById(R.id.application).getVisibility() == View.VISIBLE);
        // The activity is visible before its feeds have loaded, so the test waits longer.
        idle(3000);
        return controller;
    }

    private static View tab(ConduitFragAct activity, String label) {
        ViewGroup tabs = (ViewGroup) activity.findViewById(R.id.tabs_container);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            // Each tab child holds a tabsText label, which is what the tabs are matched on.
            TextView text = (TextView) tabs.getChildAt(i).findViewById(R.id.tabsText);
            if (label.equals(text.getText().toString())) {
                return tabs.getChildAt(i);
            }
        }
        throw new AssertionError("no tab " + label);
    }

    private static void open(ConduitFragAct activity, String label) {
        tab(activity, label).performClick();
        idle(1500);
    }

    private static List<String> header(ConduitFragAct activity) {
        return shownTexts(activity.findViewById(R.id.header_container));
    }

    private static List<String> content(ConduitFragAct activity) {
        return shownTexts(activity.findViewById(R.id.app_content));
    }

    private static void waitShown(ConduitFragAct activity, String text) {
        waitFor(() -> content(activity).contains(text));
    }

    /** Opens the header's feed selector and chooses the feed with the title. */
    private static void chooseFeed(ConduitFragAct activity, String title) {
        activity.findViewById(R.id.feed_selection_area).performClick();
        // The popup is the latest window the application's shadow recorded after the click.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView list = (ListView) popup.getContentView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            // Items are compared to the title with equals, so only a String item equal to the
            // title matches.
            if (title.equals(list.getItemAtPosition(i))) {
                // Child i is taken as the view for position i, which holds only while the popup
                // list starts at its first item.
                list.performItemClick(list.getChildAt(i), i, i);
                // Choosing a feed closes the popup.
                assertFalse(popup.isShowing());
                idle(1500);
                return;
            }
        }
        throw new AssertionError("no feed " + title);
    }

    @Test
    public void secondPageAndBackWithPageTitleHeader() {
        ConduitFragAct activity = start("3003").get();
        // App 3003 shows the page title and the feed title.
        assertEquals("[Blog, Company News]", header(activity).toString());
        waitShown(activity, "We moved to a new office");
        // A second call keeps the header controller that has the layout.
        activity.getHeaderFrag().applyHeader();

        open(activity, "Events");
        assertEquals("[Events]", header(activity).toString());
        waitShown(activity, "Summer concert in the park");
        assertFalse(content(activity).contains("We moved to a new office"));

        // Back on a page other than the first: the navigation returns to the first page.
        activity.onBackPressed();
        idle(1500);
        // The first back press does not finish the activity.
        assertFalse(activity.isFinishing());
        assertEquals("[Blog, Company News]", header(activity).toString());
        waitShown(activity, "We moved to a new office");

        // Back on the first page finishes the app.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void feedSelectorSwitchesFeedsOfTwoFeedPage() {
        ConduitFragAct activity = launchApp();
        // The default app shows the app name and the current feed's title.
        assertEquals("[Zalnovio Sample, Company News]", header(activity).toString());

        chooseFeed(activity, "Tips & Tricks");
        assertEquals("[Zalnovio Sample, Tips & Tricks]", header(activity).toString());
        waitShown(activity, "Save pages for later");
        assertFalse(content(activity).contains("We moved to a new office"));

        // A one-feed page has no selector.
        open(activity, "Events");
        assertEquals("[Zalnovio Sample]", header(activity).toString());
    }

    @Test
    public void refreshActionShowsStripAndReloadsFeed() {
        ConduitFragAct activity = launchApp();
        ViewGroup actions = (ViewGroup) activity.findViewById(R.id.actions_container);
        // This app's page has a single action, the Refresh button.
        assertEquals(1, actions.getChildCount());
        View refresh = actions.getChildAt(0);
        assertEquals("Refresh", refresh.getContentDescription());

        refresh.performClick();
        // The strip shows at once after the click, and the next wait is for it to go away.
        assertTrue(header(activity).contains("Refreshing..."));
        waitFor(() -> !header(activity).contains("Refreshing..."));
        waitShown(activity, "We moved to a new office");
        assertEquals(1, actions.getChildCount());
    }

    @Test
    public void actionBeyondDisplayLimitGoesToOverflowMenu() {
        // An image header on a phone in portrait leaves no room: the refresh goes into the overflow.
        ConduitFragAct activity = start("2002").get();
        ViewGroup actions = (ViewGroup) activity.findViewById(R.id.actions_container);
        assertEquals(1, actions.getChildCount());
        // The single child has no content description, unlike the Refresh button, which marks it
        // as the overflow button.
        assertNull(actions.getChildAt(0).getContentDescription());

        actions.getChildAt(0).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(1, menu.getMenu().size());
        assertEquals("רענון", menu.getMenu().getItem(0).getTitle().toString());
        // The menu item's listener is invoked directly, as a menu click would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        // The translated refreshing strip shows and then goes away.
        assertTrue(header(activity).contains("מרענן..."));
        waitFor(() -> !header(activity).contains("מרענן..."));
    }

    @Test
    public void backStepsGoOneAtATimeAndPageChangeDropsThem() {
        ConduitFragAct activity = launchApp();
        FragmentManager fm = activity.getSupportFragmentManager();
        View backIcon = activity.findViewById(R.id.back_icon);
        open(activity, "Videos");
        // The back icon stays hidden while the back stack is empty.
        assertEquals(View.GONE, backIcon.getVisibility());

        // The other feed opens as a list fragment with a back step.
        chooseFeed(activity, "Event Highlights");
        // The other feed adds one back stack entry.
        assertEquals(1, fm.getBackStackEntryCount());
        assertEquals(View.VISIBLE, backIcon.getVisibility());
        waitShown(activity, "Spring meetup");
        ListView list = (ListView) activity.findViewById(R.id.app_content).findViewById(R.id.adapter_view);
        // A null view at position 0 opens the first item as a second entry.
        list.performItemClick(null, 0, 0);
        waitFor(() -> fm.getBackStackEntryCount() == 2);

        // The header's back area and the back key each go back one step.
        activity.findViewById(R.id.back_area).performClick();
        idle(500);
        assertEquals(1, fm.getBackStackEntryCount());
        assertEquals(View.VISIBLE, backIcon.getVisibility());
        activity.onBackPressed();
        idle(500);
        assertEquals(0, fm.getBackStackEntryCount());
        assertEquals(View.GONE, backIcon.getVisibility());
        waitShown(activity, "Getting started");

        // Choosing another page drops the opened fragments.
        chooseFeed(activity, "Event Highlights");
        assertEquals(1, fm.getBackStackEntryCount());
        open(activity, "Blog");
        // Changing tabs empties the back stack and hides the back icon.
        assertEquals(0, fm.getBackStackEntryCount());
        assertEquals(View.GONE, backIcon.getVisibility());
        waitShown(activity, "We moved to a new office");
    }

    @Test
    public void pageBackgroundCurrentPageAndPausedChoice() {
        ActivityController<ConduitFragAct> controller = start(null);
        ConduitFragAct activity = controller.get();
        View background = activity.findViewById(R.id.custom_page_background);
        // The default page has no custom background.
        assertEquals(View.GONE, background.getVisibility());

        open(activity, "Menu");
        waitFor(() -> background.getVisibility() == View.VISIBLE);
        waitShown(activity, "About us");

        // Choosing the shown page again keeps its fragment.
        Object shown = activity.getSupportFragmentManager().findFragmentById(R.id.app_content);
        ViewGroup tabs = (ViewGroup) activity.findViewById(R.id.tabs_container);
        // onPageClicked returns false for the page already shown, and the same fragment instance
        // stays in app_content.
        assertFalse(activity.onPageClicked(tabs.indexOfChild(tab(activity, "Menu"))));
        idle(500);
        assertSame(shown, activity.getSupportFragmentManager().findFragmentById(R.id.app_content));
        open(activity, "Events");
        assertEquals(View.GONE, background.getVisibility());
        waitShown(activity, "Summer concert in the park");

        // A choice while paused opens on resume.
        controller.pause();
        // While paused, the choice returns false and the content does not change until the
        // activity resumes.
        assertFalse(activity.onPageClicked(0));
        idle(500);
        assertFalse(content(activity).contains("We moved to a new office"));
        controller.resume();
        waitShown(activity, "We moved to a new office");
    }
}
