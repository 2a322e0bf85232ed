/*
 * Drives the launched app under Robolectric to check the blog list and the events page against
 * what the test backend serves. Each test starts the activity, either through launchApp or through
 * an intent it builds itself. It waits on the UI with waitFor and idle, then reads rows from the
 * ListView inside app_content. Rows and texts are found by a depth-first walk of the view tree for
 * a TextView whose text matches exactly. Scrolling uses setSelection or scrollListBy followed by
 * an idle, so the list lays out its new children before any lookup.
 */
package com.zalnovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Blog and events pages: rows bound from the backend's feeds, paging, refresh, the empty events view. */
public class BlogEventsTest extends AppTestBase {

    @Test
    public void blogRowsPageOnScrollAndRefresh() {
        ConduitFragAct activity = launchApp();
        ListView list = shownList(activity);
        // The first load holds ten posts. The paging check further down expects 14, so the next
        // page is appended to these rows rather than replacing them.
        assertEquals(10, list.getCount());
        // Page layout 1: the first row in layout 2, the others in layout 0 (image beside the texts).
        View first = row(list, "We moved to a new office");
        // Rows in layout 0 have a blog_item_text_container and this first row has none, which is
        // how the test tells the two layouts apart.
        assertNull(first.findViewById(R.id.blog_item_text_container));
        // Whole 365-day years between now and a fixed seconds value, with integer division
        // dropping the rest. For example, 40,000,000 elapsed seconds gives 1 and the text "1 year
        // ago", while 70,000,000 gives 2 and "2 years ago". The assertion message prints the shown
        // texts when the check fails.
        long years = (System.currentTimeMillis() / 1000 - 1735000000L) / 31536000L;
        assertTrue(shownTexts(first).toString(), shownTexts(first).contains(years == 1 ? "1 year ago" : years + " years ago"));
        assertTrue(shownTexts(first).toString().contains("Post 1 of the company news feed"));

        // Rows past the first ones only exist as child views once the list is scrolled to them, so
        // they are selected first.
        scrollTo(list, 2);
        assertNotNull(row(list, "Our first meetup").findViewById(R.id.blog_item_text_container));
        assertEquals(View.VISIBLE, row(list, "Our first meetup").findViewById(R.id.blog_item_image).getVisibility());
        // One post with an image and one without: the same image view is shown or set to GONE
        // depending on the post.
        assertEquals(View.GONE, row(list, "Meet the support team").findViewById(R.id.blog_item_image).getVisibility());

        // Binding the last row loads the next posts (14 in all).
        scrollTo(list, 9);
        // The load is asynchronous, so the test polls until four more rows have arrived.
        waitFor(() -> list.getCount() == 14);
        scrollTo(list, 13);
        View last = row(list, "Plans for next year");
        // No detail screen: a click opens nothing and the list stays.
        list.performItemClick(last, 13, 13);
        idle(500);
        // getNextStartedActivity returns null when the click started no intent.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(list, shownList(activity));

        // Refresh loads the feed again from its first posts.
        scrollTo(list, 0);
        findDescribed(activity.findViewById(R.id.actions_container), "Refresh").performClick();
        // The strip is read right after the click, before the reload can finish.
        assertTrue(shownTexts(activity.findViewById(R.id.application)).contains("Refreshing..."));
        // The count drops from 14 back to 10, which shows the list was replaced by the first page,
        // not appended to.
        waitFor(() -> list.getCount() == 10);
        assertFalse(shownTexts(activity.findViewById(R.id.application)).toString().contains("HtmlText"));
    }

    /**
     * The Events tab is clicked through the parent of its label TextView.
     */
    @Test
    public void eventsRowsShowDateTimesAndIcons() {
        ConduitFragAct activity = launchApp();
        ((View) findText(activity.findViewById(R.id.application), "Events").getParent()).performClick();
        // The events feed has six items. The list is fetched again afterwards because a new page
        // can bring a different list view.
        waitFor(() -> shownList(activity).getCount() == 6);
        ListView list = shownList(activity);
        idle(500);
        View concert = row(list, "Summer concert in the park");
        // Text order in a row: month, day, year, title, venue, then the time range with its zone.
        assertEquals(Arrays.asList("Jul", "10", "2026", "Summer concert in the park", "City Park Stage", "19:00 - 22:00 (GMT+2)"),
                shownTexts(concert));
        // The first argument is the ticket icon and the second the map icon; both are visible
        // here.
        assertIcons(concert, View.VISIBLE, View.VISIBLE);
        // The image drawable is set asynchronously, so it is polled for rather than asserted once.
        waitFor(() -> image(concert) != null);
        // All day, venue without coordinates, no tickets.
        View openDay = row(list, "Open day");
        assertEquals(Arrays.asList("Aug", "2", "2026", "Open day", "Zalnovio HQ"), shownTexts(openDay));
        assertIcons(openDay, View.GONE, View.GONE);

        // These rows start below the visible area, so the test scrolls until the whole row is on
        // screen.
        View workshop = scrollUntilShown(list, "Workshop: getting started");
        // An event with a single time shows that time alone, not a range.
        assertEquals("10:00 (GMT-5)", ((TextView) workshop.findViewById(R.id.date)).getText().toString());
        assertIcons(workshop, View.VISIBLE, View.GONE);
        // Rows recycled from events with a time and an image: no time for the all-day event, no image for either.
        View market = scrollUntilShown(list, "Autumn market");
        assertEquals(Arrays.asList("Oct", "3", "2026", "Autumn market", "09:00 - 17:00 (GMT)"), shownTexts(market));
        // A null drawable shows that the image left in the recycled row was cleared when it was
        // bound again.
        assertNull(image(market));
        assertEquals("10:00 - 18:00 (GMT+1)", ((TextView) scrollUntilShown(list, "Winter fair").findViewById(R.id.date)).getText().toString());
        View party = scrollUntilShown(list, "New Year's Eve party");
        assertEquals(Arrays.asList("Dec", "31", "2026", "New Year's Eve party", "Town Square"), shownTexts(party));
        assertIcons(party, View.GONE, View.VISIBLE);
        assertNull(image(party));
    }

    /**
     * App id 2002 loads another app from the backend, one whose texts are translated.
     */
    @Test
    public void emptyEventsFeedShowsTranslatedNoEventsView() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConduitFragAct.class)
                .putExtra(ConduitFragAct.KEY_APP_ID, "2002");
        ConduitFragAct activity = Robolectric.buildActivity(ConduitFragAct.class, intent).setup().get();
        waitFor(() -> activity.findViewById(R.id.application).getVisibility() == View.VISIBLE);
        // This extra idle lets the startup loads finish before the tab is clicked.
        idle(3000);
        ((View) findText(activity.findViewById(R.id.application), "Events").getParent()).performClick();
        // The empty view may not exist until the feed answers, hence the null check before
        // isShown.
        waitFor(() -> activity.findViewById(R.id.page_empty_view) != null && activity.findViewById(R.id.page_empty_view).isShown());
        assertEquals(0, shownList(activity).getCount());
        List<String> texts = shownTexts(activity.findViewById(R.id.app_content));
        // The translated no-events message is the only text shown in the page content.
        assertEquals(Arrays.asList("אין אירועים קרובים"), texts);
    }

    /**
     * Each page's list is found by the id adapter_view inside app_content, so this returns the
     * list of whichever page is current.
     */
    private static ListView shownList(ConduitFragAct activity) {
        return (ListView) activity.findViewById(R.id.app_content).findViewById(R.id.adapter_view);
    }

    private static void scrollTo(ListView list, int position) {
        list.setSelection(position);
        // The idle lets the list lay out rows for the new selection.
        idle(1000);
    }

    /** Scrolls down step by step until the row with the title is wholly shown. */
    private static View scrollUntilShown(ListView list, String title) {
        // At most 40 steps of 40 pixels, 1600 pixels in all, before the lookup fails.
        for (int i = 0; i < 40; i++) {
            for (int c = 0; c < list.getChildCount(); c++) {
                View row = list.getChildAt(c);
                // The bottom within the list's height means the row is wholly visible, not clipped
                // at the lower edge.
                if (findText(row, title) != null && row.getBottom() <= list.getHeight()) {
                    return row;
                }
            }
            list.scrollListBy(40);
            idle(100);
        }
        throw new AssertionError("no row " + title);
    }

    private static Drawable image(View eventRow) {
        return ((ImageView) eventRow.findViewById(R.id.item_image)).getDrawable();
    }

    private static void assertIcons(View row, int ticket, int map) {
        assertEquals(ticket, row.findViewById(R.id.item_ticket_image).getVisibility());
        assertEquals(map, row.findViewById(R.id.item_location_image).getVisibility());
    }

    /** The shown row holding the title. */
    private static View row(ListView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (findText(list.getChildAt(i), title) != null) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static TextView findText(View view, String text) {
        // Matches the exact text only. The result is null when no TextView matches.
        return (TextView) find(view, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    private static View findDescribed(View view, String description) {
        // A view with no content description never matches, since equals(null) is false.
        return find(view, v -> description.equals(v.getContentDescription()));
    }

    /**
     * Pre-order depth-first search: the view itself is tested first, then each child subtree in
     * order, and the first match wins.
     */
    private static View find(View view, Predicate<View> test) {
        if (test.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
