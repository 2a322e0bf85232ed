/*
 * Drives the photos and video pages of the launched app, clicking views found by their shown text
 * or id and checking the texts, visibilities and intents that result. Each test launches the app,
 * opens a page by clicking its navigation label, then uses waitFor and idle so data from the
 * backend stub arrives before the assertions. The tablet tests use a wide landscape qualifier, so
 * an album pane or a feed grid sits beside the main grid. The helpers search the view tree
 * depth-first for a shown label, climb to its clickable ancestor, and walk the detail container
 * down to the album pane's adapter view.
 */
package com.zalnovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.zalnovio.app.gallery.GalleryActivity;
import com.zalnovio.app.views.TwoWayGridView.TwoWayAdapterView;
import com.zalnovio.stub.server.BackendStub;

import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** Photos page (albums, gallery, tablet album pane) and video page (list, details, grid). */
public class PhotosVideoTest extends AppTestBase {

    @Test
    public void albumOpensItsPhotosInTheGallery() {
        ConduitFragAct activity = launchApp();
        View app = activity.findViewById(R.id.application);
        clickText(app, "Photos");
        // Album titles arrive asynchronously, so the test polls for the first one before it reads
        // every shown text.
        waitFor(() -> shownTexts(app).contains("City Walks"));
        List<String> texts = shownTexts(app);
        // Both albums are listed with their photo counts: 7 for the first and 4 for the second,
        // matching the URL count checked below.
        assertTrue(texts.toString(), texts.contains("Into the Hills") && texts.contains("7") && texts.contains("4"));
        // selectionType 0 (no feed navigation): no album selector in the header
        idle(500);
        assertFalse(activity.findViewById(R.id.feed_selection_area).isClickable());
        // Counting exact matches shows the album title appears once only, so the header does not
        // repeat it.
        assertEquals(texts.toString(), 1, texts.stream().filter("City Walks"::equals).count());

        AdapterView<?> grid = (AdapterView<?>) activity.findViewById(R.id.photos_page_albums_container);
        // Clicking cell 0 does not show the photos in place; the activity starts the gallery
        // activity with them.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda keep what it polled, since a lambda can only
        // capture effectively final locals; getNextStartedActivity removes the intent from the
        // queue, so the first non-null value must be stored.
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(GalleryActivity.class.getName(), started[0].getComponent().getClassName());
        String[] urls = started[0].getStringArrayExtra(GalleryActivity.EXTRA_URLS);
        // The gallery gets every photo URL of the album in order: 7 entries, city_1 through
        // city_7.
        assertEquals(7, urls.length);
        assertTrue(urls[0], urls[0].endsWith("/images/city_1.png"));
        assertTrue(urls[6], urls[6].endsWith("/images/city_7.png"));

        // The gallery is built from the captured intent, so it reads the same URL extras the
        // system would hand it.
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, started[0]).setup().get();
        idle(300);
        List<String> shown = shownTexts(gallery.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("Old town square"));
    }

    @Test
    public void albumsWhosePhotosFailToLoadStayShown() throws IOException {
        ConduitFragAct activity = launchApp();
        View app = activity.findViewById(R.id.application);
        // The backend is stopped after launch, so later requests fail; the album titles must still
        // be shown.
        sBackend.stop();
        try {
            clickText(app, "Photos");
            waitFor(() -> shownTexts(app).contains("City Walks"));
            // The pause lets the failing photo requests finish, so a list that dropped albums on
            // error would have done so before the check.
            idle(1000);
            assertTrue(shownTexts(app).contains("Into the Hills"));
        } finally {
            // Restarting in finally keeps a backend for the tests that follow, even when an
            // assertion above fails.
            sBackend = BackendStub.start(8765);
        }
    }

    @Test
    @Config(qualifiers = "sw600dp-w1280dp-h800dp-land")
    public void tabletAlbumOpensBesideTheGrid() {
        ConduitFragAct activity = launchApp();
        View app = activity.findViewById(R.id.application);
        clickText(app, "Photos");
        waitFor(() -> shownTexts(app).contains("Our Team"));
        // The extra idle lets the cells bind their thumbnail groups before their visibilities are
        // read.
        idle(1000);
        AdapterView<?> albums = (AdapterView<?>) activity.findViewById(R.id.photos_page_albums_container);
        // 7 photos: big image and four small ones; 4: big image and two small; 2: two big images
        assertThumbnails(albums.getChildAt(0), View.VISIBLE, View.VISIBLE, View.GONE);
        assertThumbnails(albums.getChildAt(1), View.GONE, View.VISIBLE, View.GONE);
        // The third cell passes null, so its left group is not checked.
        assertThumbnails(albums.getChildAt(2), null, View.GONE, View.VISIBLE);
        // the first album opens beside the grid by itself
        assertEquals(7, photosBeside(activity));
        // Selecting the second album replaces the pane's contents; waitFor polls until it holds
        // that album's 4 photos.
        albums.performItemClick(albums.getChildAt(1), 1, 1);
        waitFor(() -> photosBeside(activity) == 4);
        // The album grid stays shown next to the pane instead of being replaced by it.
        assertTrue(activity.findViewById(R.id.photos_page_albums_container).isShown());
        // a photo of the pane opens the gallery at that photo
        AdapterView<?> photos = albumPane(activity);
        // Position 2 in the pane is the third photo: the gallery gets start index 2, and entry 2
        // of its URLs is nature_3, since positions count from 0 and file names from 1.
        photos.performItemClick(photos.getChildAt(2), 2, 2);
        // Read without waiting, because the click starts the gallery directly.
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(2, gallery.getIntExtra(GalleryActivity.EXTRA_START, -1));
        assertTrue(gallery.getStringArrayExtra(GalleryActivity.EXTRA_URLS)[2].endsWith("/images/nature_3.png"));
    }

    @Test
    public void videoOpensDetailsAndGridSwitchesIt() {
        ConduitFragAct activity = launchApp();
        View app = activity.findViewById(R.id.application);
        clickText(app, "Videos");
        waitFor(() -> shownTexts(app).contains("Getting started"));
        // the header's feed selector opens the other feed
        idle(300);
        activity.findViewById(R.id.feed_selection_area).performClick();
        // The feed selector shows its feeds in a popup window; its list is reached through the
        // application's latest popup.
        AdapterView<?> feeds = (AdapterView<?>) shadowOf(activity.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(android.R.id.list);
        // A null view is accepted by performItemClick; position 1 picks the second feed.
        feeds.performItemClick(null, 1, 1);
        waitFor(() -> shownTexts(app).contains("Spring meetup"));
        AdapterView<?> list = (AdapterView<?>) activity.findViewById(R.id.adapter_view);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The details are open once the count-and-time view exists, so a non-null lookup is the
        // signal.
        waitFor(() -> activity.findViewById(R.id.count_time_video_details) != null);
        idle(500);
        View video = activity.findViewById(R.id.video);
        List<String> texts = shownTexts(video);
        assertTrue(texts.toString(), texts.contains("Spring meetup")
                && texts.contains("Talks and demos from the spring meetup."));
        String details = ((TextView) video.findViewById(R.id.count_time_video_details)).getText().toString();
        // The details line holds the author and the view count formatted with a thousands
        // separator.
        assertTrue(details, details.contains("Events Crew") && details.contains("4,410"));

        // Clicking the preview image starts an ACTION_VIEW intent whose data is the video's file
        // URL.
        video.findViewById(R.id.image).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertTrue(play.getDataString(), play.getDataString().endsWith("/videos/videos_events_1.mp4"));

        // The same id now holds a two-way grid of the feed's videos rather than a plain list.
        TwoWayAdapterView<?> grid = (TwoWayAdapterView<?>) activity.findViewById(R.id.adapter_view);
        // Waits until at least three cells are laid out, so child 2 exists.
        waitFor(() -> grid.getChildCount() > 2);
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        idle(300);
        texts = shownTexts(activity.findViewById(R.id.video));
        // The details switch to the clicked video instead of keeping the first one.
        assertTrue(texts.toString(), texts.contains("Hackathon recap") && !texts.contains("Spring meetup"));
        // the header's share action shares the video shown now
        ((ViewGroup) activity.findViewById(R.id.actions_container)).getChildAt(0).performClick();
        // The share action starts a chooser; the actual share intent, with the video title in its
        // text, is wrapped in EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).contains("Hackathon recap"));
    }

    @Test
    @Config(qualifiers = "sw600dp-w1280dp-h800dp-land")
    public void tabletVideoFeedsBesideVideosOpenDetails() {
        ConduitFragAct activity = launchApp();
        View app = activity.findViewById(R.id.application);
        clickText(app, "Videos");
        waitFor(() -> shownTexts(app).contains("Getting started"));
        // On a tablet the feeds have their own grid beside the videos, so the second feed is
        // picked by clicking its cell, not through the header popup.
        AdapterView<?> feeds = (AdapterView<?>) activity.findViewById(R.id.grid_view_feed_collection);
        feeds.performItemClick(feeds.getChildAt(1), 1, 1);
        waitFor(() -> shownTexts(app).contains("Summer concert"));
        // The header above the videos takes the picked feed's name.
        assertEquals("Event Highlights", ((TextView) activity.findViewById(R.id.collection_header)).getText().toString());
        AdapterView<?> videos = (AdapterView<?>) activity.findViewById(R.id.grid_view_collection);
        videos.performItemClick(videos.getChildAt(1), 1, 1);
        // more_text exists only once the video details are shown, so its lookup marks that they
        // opened.
        waitFor(() -> activity.findViewById(R.id.more_text) != null);
        idle(500);
        List<String> texts = shownTexts(activity.findViewById(R.id.video));
        assertTrue(texts.toString(), texts.contains("Summer concert"));
        // The line below the details names the feed the video belongs to.
        assertEquals("More from Event Highlights", ((TextView) activity.findViewById(R.id.more_text)).getText().toString());
    }

    /**
     * Asserts the visibility of an album cell's three thumbnail groups; leftSmall is boxed so a
     * caller can pass null to skip that group.
     */
    private static void assertThumbnails(View cell, Integer leftSmall, int rightSmall, int rightBig) {
        if (leftSmall != null) {
            assertEquals(leftSmall.intValue(), cell.findViewById(R.id.leftTwoSmallImagesCheckedLinearLayout).getVisibility());
        }
        assertEquals(rightSmall, cell.findViewById(R.id.rightFourImagesCheckedLinearLayout).getVisibility());
        assertEquals(rightBig, cell.findViewById(R.id.rightBigImage).getVisibility());
    }

    /** Number of photos in the album pane beside the grid, or -1 when there is none. */
    private static int photosBeside(ConduitFragAct activity) {
        AdapterView<?> pane = albumPane(activity);
        // getCount counts adapter items, not laid-out children, so it gives the whole album size
        // even when not every cell is drawn.
        return pane == null ? -1 : pane.getCount();
    }

    /**
     * Descends from the detail container through the first child at each level until it reaches an
     * AdapterView; it returns null if the container is missing, or the path ends at an empty group
     * or a leaf view first.
     */
    private static AdapterView<?> albumPane(ConduitFragAct activity) {
        ViewGroup pane = (ViewGroup) activity.findViewById(R.id.page_detail_container);
        while (pane != null && pane.getChildCount() > 0 && !(pane instanceof AdapterView)) {
            View child = pane.getChildAt(0);
            pane = child instanceof ViewGroup ? (ViewGroup) child : null;
        }
        return pane instanceof AdapterView ? (AdapterView<?>) pane : null;
    }

    /** Clicks the clickable view holding the shown text. */
    private static void clickText(View root, String text) {
        View view = find(root, text);
        assertNotNull(text, view);
        // Climbs parents until one has a click listener, since a label inside a cell or tab often
        // is not clickable itself; with no such ancestor the climb ends in an exception at the top
        // of the tree.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /**
     * Depth-first in child order, returning the first shown TextView whose characters equal the
     * given text; contentEquals compares the CharSequence's characters, so styled text still
     * matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
