/*
 * Opens the Facebook page of the sample app and checks the posts it lists, the Like, Unlike and
 * Comment actions, and a post's comments screen. Each test goes through openFacebook, finds rows
 * with row and controls with find, and clicks with click, which climbs to the nearest clickable
 * ancestor. Outcomes are read from the latest toast, from counters kept by sBackend, and from its
 * usage records, which social reduces to "type/status" strings. The tall h2000dp screen lays out
 * more rows at once; one test overrides it with h360dp so that rows are recycled.
 */
package com.zalnovio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.FacebookError;
import com.zalnovio.app.gallery.GalleryActivity;
import com.zalnovio.app.pages.facebook.FacebookCommentsFragment;
import com.zalnovio.app.pages.facebook.FacebookListFragment;
import com.zalnovio.app.pages.facebook.FacebookRequest.RequestEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The facebook page: its posts, Like / Unlike / Comment through FacebookRequest to the backend, a post's comments. */
@Config(qualifiers = "h2000dp")
public class FacebookTest extends AppTestBase {

    /**
     * Texts that identify each post's row in the list.
     */
    private static final String SUMMER = "Summer meetup";
    private static final String CONCERT = "Thanks to everyone who came to the spring concert.";
    private static final String VIDEO = "The concert video, for those who missed it.";
    private static final String PARTNERS = "Shared by a partner page: the city festival starts next week.";
    private static final String HOURS = "New opening hours from June: 9:00 to 18:00.";

    @Test
    public void pagePostsAndLikeThenUnlike() {
        ConduitFragAct activity = openFacebook();
        List<String> texts = shownTexts(activity.findViewById(R.id.app_content));
        // The page header (name, category, likes) and the first post's text and title.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Zalnovio Sample", "Community", "1,280",
                "people like this", "Our summer meetup is on! Join us in the park on Saturday.", SUMMER, "+100")));
        // The post age is relative, so it is matched by pattern; the pattern only accepts the
        // plural "years ago".
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.matches("\\d+ years ago")));
        // This post starts out liked, so its action already reads Unlike.
        assertTrue(shownTexts(row(activity, CONCERT)).contains("Unlike"));

        // The checks compare against this starting count rather than a fixed number.
        int before = sBackend.getPostedLikes("fbpost-1");
        click(find(row(activity, SUMMER), "Like"));
        // The toast is the signal that the backend answered the request.
        waitFor(() -> "Like posted".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before + 1, sBackend.getPostedLikes("fbpost-1"));
        // 13 is the feed's 12 plus the new like.
        assertTrue(shownTexts(row(activity, SUMMER)).containsAll(Arrays.asList("13", "Unlike")));
        click(find(row(activity, SUMMER), "Unlike"));
        waitFor(() -> "Unlike posted".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before, sBackend.getPostedLikes("fbpost-1"));
        assertTrue(shownTexts(row(activity, SUMMER)).containsAll(Arrays.asList("12", "Like")));
        // social type 1 like, 2 unlike; status 0 pressed, 1 done
        waitFor(() -> social("fbpost-1").containsAll(Arrays.asList("1/0", "1/1", "2/0", "2/1")));

        // a picture opens the gallery, or the post's video
        row(activity, SUMMER).findViewById(R.id.facebook_list_item_photo).performClick();
        // getNextStartedActivity consumes the intent, so the later call returns the video's
        // intent, not this one.
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        // The gallery receives a one-element array whose URL is built on the backend's base URL.
        assertArrayEquals(new String[] {sBackend.getBaseUrl() + "/images/photo.png"},
                gallery.getStringArrayExtra(GalleryActivity.EXTRA_URLS));
        row(activity, VIDEO).findViewById(R.id.facebook_list_item_photo).performClick();
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals(sBackend.getBaseUrl() + "/images/concert.mp4", video.getDataString());
    }

    @Test
    public void commentThroughInputBox() {
        ConduitFragAct activity = openFacebook();
        int before = sBackend.getPostedComments("fbpost-2").size();
        click(find(row(activity, CONCERT), "Comment"));
        // The input box is added only after Comment is clicked.
        waitFor(() -> activity.findViewById(R.id.input_box_et) != null);
        EditText box = (EditText) activity.findViewById(R.id.input_box_et);
        assertEquals("Write a comment", box.getHint().toString());
        box.setText("Lovely evening");
        activity.findViewById(R.id.input_box_send_btn).performClick();
        waitFor(() -> "Comment posted".equals(ShadowToast.getTextOfLatestToast()));
        List<JSONObject> posted = sBackend.getPostedComments("fbpost-2");
        assertEquals(before + 1, posted.size());
        // The new comment is at index before, after the ones already posted; its text is in the
        // message field.
        assertEquals("Lovely evening", posted.get(before).opt("message"));
        // The box is removed once the comment is sent.
        assertNull(activity.findViewById(R.id.input_box_et));
        // The row's count becomes 2 + before; for example, it shows 2 when the backend had no
        // comments for this post before.
        assertEquals(String.valueOf(2 + before), ((TextView) row(activity, CONCERT)
                .findViewById(R.id.facebook_list_item_comment_count)).getText().toString());
        // Type 3 is the comment record, pressed and then done.
        waitFor(() -> social("fbpost-2").containsAll(Arrays.asList("3/0", "3/1")));
    }

    @Test
    public void likeOnPostUnknownToBackendFails() {
        ConduitFragAct activity = openFacebook();
        click(find(row(activity, VIDEO), "Like"));
        waitFor(() -> "error during post".equals(ShadowToast.getTextOfLatestToast()));
        idle(300);
        assertEquals(0, sBackend.getPostedLikes("fbpost-4"));
        assertTrue(shownTexts(row(activity, VIDEO)).containsAll(Arrays.asList("8", "Like")));
    }

    @Test
    public void postOpensItsComments() {
        ConduitFragAct activity = openFacebook();
        ListView list = (ListView) activity.findViewById(R.id.app_content).findViewById(R.id.adapter_view);
        View post = row(activity, SUMMER);
        // Clicking the post at its own list position opens its comments fragment in app_content.
        list.performItemClick(post, list.getPositionForView(post), 0);
        waitFor(() -> shownTexts(activity.findViewById(R.id.app_content)).contains("Can I bring my dog?"));
        idle(500);
        List<String> texts = shownTexts(activity.findViewById(R.id.app_content));
        // the likes count is Graph's (14), not the feed's (12)
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList(SUMMER, "14 people like this", "2 comments",
                "Comment", "Share", "Dana", "See you there!", "Omer")));
        // The header's like action is kept so it can be clicked after the popup and the comment
        // like.
        View likeAction = find(activity.findViewById(R.id.actions_container), "Like");
        assertTrue(likeAction != null);
        // String.valueOf turns a null text into "null" on both sides. This finds the first shown
        // leaf in actions_container that has no content description, and clicking it opens a popup
        // menu.
        click(find(activity.findViewById(R.id.actions_container), null));
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        assertTrue(menu.getItem(0).getTitle().toString(), "Share".equals(menu.getItem(0).getTitle().toString()));

        // the second comment's like link
        int before = sBackend.getPostedLikes("fbpost-1_c2");
        click(find(row(activity, "Can I bring my dog?"), "Like"));
        waitFor(() -> "Like posted".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before + 1, sBackend.getPostedLikes("fbpost-1_c2"));
        assertTrue(shownTexts(row(activity, "Can I bring my dog?")).contains("Unlike"));

        // the header's like action likes the post
        ShadowToast.reset();
        click(likeAction);
        waitFor(() -> "Like posted".equals(ShadowToast.getTextOfLatestToast()));
        // 15 is the 14 likes from Graph plus this one, and the text now includes the user.
        assertTrue(shownTexts(activity.findViewById(R.id.app_content)).contains("15 people like this, including you"));
        assertTrue(find(activity.findViewById(R.id.actions_container), "Unlike") != null);
    }

    @Test
    @Config(qualifiers = "h360dp")
    public void recycledRowOfPostWithoutIdDoesNothingAndLaterPostLikes() {
        ConduitFragAct activity = openFacebook();
        // on this short screen the row is the first post's view again
        int before = sBackend.getPostedLikes("fbpost-1");
        // A Like and a Comment on this row give no toast and no input box, and they change nothing
        // on the backend for fbpost-1.
        click(find(scrollTo(activity, PARTNERS), "Like"));
        click(find(row(activity, PARTNERS), "Comment"));
        idle(500);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(activity.findViewById(R.id.input_box_et));
        assertEquals(before, sBackend.getPostedLikes("fbpost-1"));
        // the post after it is still found when its like is answered
        click(find(scrollTo(activity, HOURS), "Like"));
        waitFor(() -> "Like posted".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shownTexts(row(activity, HOURS)).contains("Unlike"));
    }

    @Test
    public void graphErrorAnswerFailsAndLateAnswersAfterLeaving() {
        ConduitFragAct activity = openFacebook();
        // The list fragment is kept so its callbacks can be called directly after the page has
        // changed.
        FacebookListFragment posts = (FacebookListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.app_content);
        ListView list = (ListView) activity.findViewById(R.id.app_content).findViewById(R.id.adapter_view);
        list.performItemClick(row(activity, SUMMER), list.getPositionForView(row(activity, SUMMER)), 0);
        waitFor(() -> shownTexts(activity.findViewById(R.id.app_content)).contains("See you there!"));
        FacebookCommentsFragment comments = (FacebookCommentsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.app_content);
        // Graph answers a comment's like with an error object
        comments.onComplete("{\"error\":{\"message\":\"Session expired\"}}", new RequestEntry("fbpost-1_c1", 0));
        idle(300);
        // An error object in the answer gives the "unable to post" toast, and the comment stays at
        // Like.
        assertEquals("unable to post", ShadowToast.getTextOfLatestToast());
        assertTrue(shownTexts(row(activity, "See you there!")).contains("Like"));
        // answers that come once the user is on another page
        click(find(activity.findViewById(R.id.application), "Events"));
        idle(1000);
        comments.onComplete("true", new RequestEntry("fbpost-1_c1", 0));
        posts.onComplete("true", new RequestEntry("fbpost-1", 0));
        posts.onFacebookError(new FacebookError("timeout"), new RequestEntry("fbpost-2", 0));
    }

    private ConduitFragAct openFacebook() {
        ConduitFragAct activity = launchApp();
        click(find(activity.findViewById(R.id.application), "Facebook"));
        // The page counts as loaded once the first post's title is shown.
        waitFor(() -> find(activity.findViewById(R.id.app_content), SUMMER) != null);
        return activity;
    }

    /** Scrolls the list down until a row shows the text. */
    private static View scrollTo(ConduitFragAct activity, String text) {
        ListView list = (ListView) activity.findViewById(R.id.app_content).findViewById(R.id.adapter_view);
        // At most 40 steps of 40 pixels. It stops as soon as the text is found, and row throws if
        // it never is.
        for (int i = 0; i < 40 && find(list, text) == null; i++) {
            list.scrollListBy(40);
            idle(100);
        }
        return row(activity, text);
    }

    /** "type/status" of the social analytics records the backend got for the object. */
    private static List<String> social(String objectId) {
        List<String> found = new ArrayList<String>();
        // Only records whose objectId equals the given id are kept, in the backend's order.
        for (JSONObject r : sBackend.getUsageRecords()) {
            if (objectId.equals(r.opt("objectId"))) {
                found.add(r.opt("type") + "/" + r.opt("status"));
            }
        }
        return found;
    }

    /** The list row showing the text. */
    private static View row(ConduitFragAct activity, String text) {
        ListView list = (ListView) activity.findViewById(R.id.app_content).findViewById(R.id.adapter_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        // The failure message lists every text the list shows.
        throw new AssertionError(text + " not in " + shownTexts(list));
    }

    /** The shown view whose text (or, for other views, content description) is the given one. */
    private static View find(View view, String text) {
        // Hidden views and their whole subtrees are skipped.
        if (!view.isShown()) {
            return null;
        }
        // TextViews are compared by their text and other views by their content description.
        CharSequence s = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        // Only leaves can match, so a ViewGroup is never returned even when its description
        // matches.
        if (!(view instanceof ViewGroup) && String.valueOf(s).equals(String.valueOf(text))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void click(View view) {
        // Climbs until it reaches a clickable view or a parent that is not a View, such as the
        // root. It then clicks that view, which may not be clickable.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }
}
