/*
 * Exercises push handling end to end: a broadcast to the GCM receiver starts GCMIntentService,
 * which the test runs by hand, and a rich push then starts DownloadRichNotificationService, also
 * run by hand. With no activity registered in the NotificationHandler singleton, a push becomes a
 * notification whose content intent, passed through a parcel, later launches the app and turns the
 * push into a dialog; with the app open the dialog shows at once. Pending pushes are kept in
 * preferences under the simple and rich keys the tests check, and the backend stub keeps the usage
 * records that hasPushRecord reads.
 */
package com.zalnovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcel;
import android.preference.CheckBoxPreference;
import android.webkit.WebView;

import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.gcm.DownloadRichNotificationService;
import com.zalnovio.app.gcm.GCMIntentService;
import com.zalnovio.app.gcm.NotificationHandler;
import com.zalnovio.app.gcm.RichPushObj;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Simple and rich pushes delivered to the GCM receiver, with the app closed and open. */
public class PushTest extends AppTestBase {

    /**
     * The application pushes are broadcast to; its notification manager and started-service queue
     * are what the tests inspect.
     */
    private Application mApp;

    @Before
    public void noActivityYet() {
        mApp = RuntimeEnvironment.getApplication();
        // The handler is a process singleton: an activity of an earlier test must not count as open.
        NotificationHandler.getInstance().setMainActivity(null);
    }

    /** Sends a push broadcast to the manifest's GCM receiver and runs the push service it starts. */
    private void deliverPush(String message, String id, boolean rich) {
        // Grants the permission GCM senders hold, so a receiver guarded by it accepts the
        // broadcast.
        shadowOf(mApp).grantPermissions("com.google.android.c2dm.permission.SEND");
        // The category is the package name, addressing the broadcast to this app; a null message
        // still adds the extra, with a null value.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(mApp.getPackageName())
                .putExtra("message", message).putExtra("id", id);
        if (rich) {
            // is_extra marks the push as rich, which routes it through the download service.
            push.putExtra("is_extra", "true");
        }
        mApp.sendBroadcast(push);
        // Idling delivers the broadcast, after which the receiver's started service intent can be
        // taken from the queue.
        idle(100);
        Intent service = shadowOf(mApp).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), service.getComponent().getClassName());
        // Robolectric records started services without running them, so the test builds the
        // service from the captured intent and calls startCommand itself.
        Robolectric.buildService(GCMIntentService.class, service).create().startCommand(0, 1);
        if (rich) {
            // The download service can be started after startCommand returns, so the test polls
            // with peek, which leaves the intent queued for the read below.
            waitFor(() -> shadowOf(mApp).peekNextStartedService() != null);
            Intent download = shadowOf(mApp).getNextStartedService();
            assertEquals(DownloadRichNotificationService.class.getName(), download.getComponent().getClassName());
            Robolectric.buildService(DownloadRichNotificationService.class, download).create().startCommand(0, 2);
        }
    }

    private NotificationManager notifications() {
        return (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Notification waitForNotification() {
        waitFor(() -> shadowOf(notifications()).getAllNotifications().size() > 0);
        // Index 0 is read each time, so a later push in the same test is checked through the same
        // slot.
        return shadowOf(notifications()).getNotification(0);
    }

    private AlertDialog waitForDialog() {
        // The dialog must be showing, not just created, since a dismissed dialog stays the latest
        // one.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The intent the notification starts, handed over a parcel as the system does. */
    private static Intent launchIntent(android.app.PendingIntent pending) {
        Intent intent = shadowOf(pending).getSavedIntent();
        Parcel parcel = Parcel.obtain();
        // Writing the intent out and reading it back means only extras that survive parceling
        // reach the activity, as across processes.
        intent.writeToParcel(parcel, 0);
        // Rewinds to the start so createFromParcel reads what was just written.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    /**
     * Starts the app with the given intent, waits for the main view and idles 3 s so startup
     * loading and any pending push dialog settle.
     */
    private static ConduitFragAct launchApp(Intent intent) {
        final ConduitFragAct activity = Robolectric.buildActivity(ConduitFragAct.class, intent).setup().get();
        waitFor(() -> activity.findViewById(R.id.application).getVisibility() == android.view.View.VISIBLE);
        idle(3000);
        return activity;
    }

    @Test
    public void simplePushWithAppClosedPostsNotificationThenDialogOnLaunch() {
        deliverPush("Doors open at nine", "77", false);
        // With no activity open the push ends as a notification with a fixed title and the message
        // as its text.
        Notification notification = waitForNotification();
        assertEquals("Zalnovio", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Doors open at nine", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = launchIntent(notification.contentIntent);
        assertEquals(ConduitFragAct.class.getName(), open.getComponent().getClassName());

        // Opening the app from the notification turns the pending push into a dialog and clears
        // the notification.
        launchApp(open);
        AlertDialog dialog = waitForDialog();
        assertEquals("New Notification", shadowOf(dialog).getTitle().toString());
        assertEquals("Doors open at nine", shadowOf(dialog).getMessage().toString());
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        // The backend must get a usage record for message 77 with action code 3; it is polled
        // because reporting runs asynchronously.
        waitFor(() -> hasPushRecord("77"));

        // Dismissing with the negative button removes the stored simple push, so it does not show
        // again.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(200);
        assertNull(PreferencesWrapper.getStringValue("simple_push_obj_key"));
    }

    private static boolean hasPushRecord(String messageId) {
        for (JSONObject map : sBackend.getUsageRecords()) {
            // messageId.equals is called on the argument, so a record without messageID fails the
            // match.
            if (messageId.equals(map.opt("messageID")) && Integer.valueOf(3).equals(((Number) map.opt("action")).intValue())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void simplePushWithAppOpenShowsDialogAgainAfterRecreation() {
        // The activity is started before the push, so the push shows directly as a dialog and no
        // notification is posted.
        ActivityController<ConduitFragAct> controller = Robolectric.buildActivity(ConduitFragAct.class).setup();
        waitFor(() -> controller.get().findViewById(R.id.application).getVisibility() == android.view.View.VISIBLE);
        deliverPush("Lunch is served", "78", false);
        AlertDialog dialog = waitForDialog();
        assertEquals("New Notification", shadowOf(dialog).getTitle().toString());
        assertEquals("Lunch is served", shadowOf(dialog).getMessage().toString());
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

        // The recreation dismisses the dialog, not the user: the push stays for the new activity.
        controller.recreate();
        idle(1000);
        // The stored push survives recreation and the new activity shows it again.
        assertNotNull(PreferencesWrapper.getStringValue("simple_push_obj_key"));
        assertEquals("Lunch is served", shadowOf(waitForDialog()).getMessage().toString());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void pushWithoutMessageOrSwitchedOffInSettingsDoesNothing() {
        // A push without a message stores nothing.
        deliverPush(null, "79", false);
        idle(1000);
        assertNull(PreferencesWrapper.getStringValue("simple_push_obj_key"));

        SettingsScreen settings = Robolectric.buildActivity(SettingsScreen.class).setup().get();
        ((CheckBoxPreference) settings.findPreference("set_push_notification")).setChecked(false);
        deliverPush("Not for you", "80", false);
        idle(1000);
        // The switched-off push leaves neither a notification nor a stored push.
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        assertNull(PreferencesWrapper.getStringValue("simple_push_obj_key"));
    }

    @Test
    public void richPushWithAppClosedPostsRichNotificationThatOpensPageAndTab() {
        // The service map, loaded at the process start, leaves the push-data template in prefs.
        waitFor(() -> PreferencesWrapper.getStringValue("NOTIFICATIONDATA_PUSHDATA_GET") != null);
        deliverPush("Summer sale", "101", true);
        // The rich notification takes its title and text from the downloaded push data and carries
        // a big picture, a large icon and one action.
        Notification notification = waitForNotification();
        assertEquals("Summer sale", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Tap to see deals", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));
        assertNotNull(notification.getLargeIcon());
        assertEquals(1, notification.actions.length);
        assertEquals("Open", notification.actions[0].title.toString());
        // A rich push does not use the simple push key.
        assertNull(PreferencesWrapper.getStringValue("simple_push_obj_key"));

        // The notification's default action: page p-photos, tab 1.
        ConduitFragAct activity = launchApp(launchIntent(notification.contentIntent));
        List<String> texts = shownTexts(activity.findViewById(R.id.application));
        // An album title is shown, so the app opened on the photos page.
        assertTrue(texts.toString(), texts.contains("Into the Hills"));
    }

    @Test
    public void richPushWithoutImagesActionsOrInAppPartAfterOneWithImages() {
        // Sends a rich push with images and then one without, to check nothing of the first
        // carries over to the second.
        waitFor(() -> PreferencesWrapper.getStringValue("NOTIFICATIONDATA_PUSHDATA_GET") != null);
        deliverPush("Summer sale", "101", true);
        waitForNotification();
        deliverPush("Gates open", "103", true);
        // Polls until notification 0 has the new title; String.valueOf turns a missing title into
        // "null" instead of throwing.
        waitFor(() -> "Gates open".equals(String.valueOf(
                shadowOf(notifications()).getNotification(0).extras.getCharSequence(Notification.EXTRA_TITLE))));
        Notification notification = shadowOf(notifications()).getNotification(0);
        assertNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));
        // Without a picture the notification shows its longer body as big text.
        assertEquals("Parking is free today", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        // Without actions it still opens the app, and without an in-app part no dialog shows.
        launchApp(launchIntent(notification.contentIntent));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(PreferencesWrapper.getStringValue("rich_push_obj_Key"));
    }

    @Test
    public void richPushCodesMayBeNumbersOrMissing() {
        // Codes numeric or absent: defaultAction type 2 gives NAVIGATE_TO_PAGE, inApp without a
        // display gives DIALOG, and an empty action object gives OPEN_APP.
        RichPushObj push = RichPushObj.richPushObjFromJsonStr("{\"result\":{\"pushData\":{"
                + "\"initial\":{\"defaultAction\":{\"type\":2}},\"inApp\":{\"buttons\":[{\"actions\":[{}]}]}}}}");
        assertEquals(RichPushObj.RichPushActionType.NAVIGATE_TO_PAGE,
                push.getPushDataObj().getInitialObj().getRichPushActions().get(0).getRichPushActionType());
        assertEquals(RichPushObj.RichPushInAppDisplayType.DIALOG, push.getPushDataObj().getInAppObj().getDisplay());
        assertEquals(RichPushObj.RichPushActionType.OPEN_APP, push.getPushDataObj().getInAppObj()
                .getRichPushButtons().get(0).getRichPushActions().get(0).getRichPushActionType());
    }

    @Test
    public void richPushWithAppOpenShowsHtmlDialogWhoseButtonOpensPage() {
        ConduitFragAct activity = launchApp();
        deliverPush("Summer sale", "101", true);
        AlertDialog dialog = waitForDialog();
        assertEquals("Summer sale", shadowOf(dialog).getTitle().toString());
        WebView web = (WebView) dialog.findViewById(R.id.notificationWebView);
        // The in-app body is HTML, loaded as data into the dialog's web view.
        assertEquals("<p>20% off until Sunday</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
        assertEquals("Show me", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // The positive button runs its action, here opening the photos page, and the stored rich
        // push is cleared.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1000);
        List<String> texts = shownTexts(activity.findViewById(R.id.application));
        assertTrue(texts.toString(), texts.contains("City Walks"));
        assertNull(PreferencesWrapper.getStringValue("rich_push_obj_Key"));
    }
}
