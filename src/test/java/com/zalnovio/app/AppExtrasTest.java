/*
 * Drives the running app into four areas: settings opened from the options menu, audio started
 * from an audio page, the banner in the ads container, and usage records sent to the backend.
 * launch builds ConduitFragAct, waits for the application view to show and idles so that loading
 * finishes; the tests then act on views found by their text and check results through Robolectric
 * shadows and the records kept by sBackend. Some steps rely on shared state: sBackend is static
 * and is restarted within one test, and preferences written in one step are read by the app in the
 * next.
 */
package com.zalnovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.gcm.GCMIntentService;
import com.zalnovio.app.gcm.NotificationHandler;
import com.zalnovio.app.pages.audio.AudioService;
import com.zalnovio.stub.server.BackendStub;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Settings, audio, banner ads and analytics, each through the running app. */
public class AppExtrasTest extends AppTestBase {

    /**
     * The text expected both as the extra handed to the settings screen and as the message of its
     * EULA dialog.
     */
    private static final String EULA = "This sample app is provided as is, without warranty of any kind. "
            + "By using it you agree to these terms.";

    @Test
    public void settingsItemOpensSettingsWhosePushSwitchStopsPushes() {
        ConduitFragAct activity = launch().get();
        Menu menu = new RoboMenu(activity);
        // The options menu is built into a RoboMenu by hand so the settings item can be found and
        // selected as a tap would.
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_settings));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsScreen.class.getName(), started.getComponent().getClassName());
        assertEquals(EULA, started.getStringExtra("eulaUrl"));

        PreferenceActivity settings = Robolectric.buildActivity(SettingsScreen.class, started).setup().get();
        clickPreference(settings, "eula");
        assertEquals(EULA, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The key is then read with true as its default, so false can only come from the switch
        // having been turned off by this click.
        clickPreference(settings, "set_push_notification");
        assertFalse(PreferencesWrapper.getBooleanValue("set_push_notification", true));

        // With pushes turned off, the incoming message is expected to make the service stop itself
        // without saving a message id.
        Intent push = new Intent(activity, GCMIntentService.class).putExtra("message", "Sale today").putExtra("id", "7");
        GCMIntentService gcm = Robolectric.buildService(GCMIntentService.class, push).create().startCommand(0, 1).get();
        waitFor(() -> shadowOf(gcm).isStoppedBySelf());
        assertNull(PreferencesWrapper.getStringValue("messageId"));
    }

    @Test
    public void chosenTrackPlaysInAudioServiceAndShowsInPanel() {
        ActivityController<ConduitFragAct> controller = launch();
        View app = controller.get().findViewById(R.id.application);
        click(findText(app, "Audio"));
        idle(3000);
        View row = findText(app, "Evening Song");
        // Climbs from the title's TextView to the row that is the ListView's direct child, since
        // getPositionForView needs that row.
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        ListView list = (ListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));

        Application application = RuntimeEnvironment.getApplication();
        Intent started = shadowOf(application).getNextStartedService();
        assertEquals("http://localhost:8765/audio/audio_live_2.mp3", started.getStringExtra(AudioService.EXTRA_URL));
        // ShadowMediaPlayer needs media info registered for the data source before the service
        // prepares it: a 60000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(started.getStringExtra(AudioService.EXTRA_URL)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        ServiceController<AudioService> service = Robolectric.buildService(AudioService.class, started).create()
                .startCommand(0, 1);
        idle(500);
        View panel = controller.get().findViewById(R.id.music_layout_container);
        assertEquals("[Evening Song]", shownTexts(panel).toString());
        ImageView playPause = (ImageView) panel.findViewById(R.id.music_control);
        // While playing, the control shows the pause icon; a click pauses playback and switches it
        // to the play icon.
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        playPause.performClick();
        assertEquals(android.R.drawable.ic_media_play, shadowOf(playPause.getDrawable()).getCreatedFromResId());

        // Another screen on top; the track's notification opens the app anew, with its panel and banner.
        controller.pause().stop();
        // Takes the first notification posted, the one for the playing track.
        Notification playing = shadowOf((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        ActivityController<ConduitFragAct> again = launch(shadowOf(playing.contentIntent).getSavedIntent());
        assertEquals("[Evening Song]", shownTexts(again.get().findViewById(R.id.music_layout_container)).toString());
        assertEquals("[Ad]", shownTexts(again.get().findViewById(R.id.ads_container)).toString());

        controller.destroy();
        // Destroying the first activity should leave exactly one connection unbound, the
        // activity's binding to the audio service; the service itself is destroyed last.
        assertEquals(1, shadowOf(application).getUnboundServiceConnections().size());
        service.destroy();
    }

    @Test
    public void bannerShowsInAdsContainerAtItsHeightAlsoAfterRotation() {
        ActivityController<ConduitFragAct> controller = launch();
        LinearLayout ads = (LinearLayout) controller.get().findViewById(R.id.ads_container);
        // Banner height is 50dp in pixels: density 1.0 gives 50 px and 2.0 gives 100 px.
        int height = Math.round(50 * ads.getResources().getDisplayMetrics().density);
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertEquals(height, ads.getLayoutParams().height);
        assertEquals("[Ad]", shownTexts(ads).toString());

        Configuration landscape = new Configuration(ads.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // After the orientation change, the same container is expected to stay visible at the same
        // height.
        controller.configurationChange(landscape);
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertEquals(height, ads.getLayoutParams().height);
    }

    /** The first-load record reaches the usage service; a push indication made while it is down goes later. */
    @Test
    public void analyticsRecordsReachTheUsageServiceEvenAfterAnOutage() throws IOException {
        // sBackend is shared across the class, so records from earlier launches are counted first
        // and only the record after them is checked.
        int loads = usageValues("action", "loadingTime").size();
        launch();
        waitFor(() -> usageValues("action", "loadingTime").size() > loads);
        assertEquals("8", usageValues("action", "loadingTime").get(loads));

        // With the backend down, the indication for message 41 cannot be delivered yet; the test
        // expects it to arrive after the restart, before 42.
        sBackend.stop();
        PreferencesWrapper.saveString("messageId", "41", true);
        NotificationHandler.getInstance().sendPushIndicationToAnalyticsIfHaveAny();
        idle(500);
        // The backend restarts on the same port the app's URL points to, and the field is
        // reassigned so @AfterClass stops this new instance.
        sBackend = BackendStub.start(8765);
        PreferencesWrapper.saveString("messageId", "42", true);
        NotificationHandler.getInstance().sendPushIndicationToAnalyticsIfHaveAny();
        waitFor(() -> usageValues("messageID", "messageID").size() == 2);
        assertEquals("[41, 42]", usageValues("messageID", "messageID").toString());
    }

    /** The field of each usage record the backend stand-in kept that has the other field. */
    private static List<String> usageValues(String field, String having) {
        List<String> values = new ArrayList<String>();
        for (JSONObject fields : sBackend.getUsageRecords()) {
            // opt returns null for a missing key, so records without the second field are skipped;
            // String.valueOf turns a missing first field into "null".
            if (fields.opt(having) != null) {
                values.add(String.valueOf(fields.opt(field)));
            }
        }
        return values;
    }

    private ActivityController<ConduitFragAct> launch() {
        return launch(new Intent(RuntimeEnvironment.getApplication(), ConduitFragAct.class));
    }

    private ActivityController<ConduitFragAct> launch(Intent intent) {
        ActivityController<ConduitFragAct> controller = Robolectric.buildActivity(ConduitFragAct.class, intent).setup();
        View app = controller.get().findViewById(R.id.application);
        // The application view becomes visible once the app has loaded, and the idle after it lets
        // the first page finish.
        waitFor(() -> app.getVisibility() == View.VISIBLE);
        idle(3000);
        return controller;
    }

    private static void clickPreference(PreferenceActivity settings, String key) {
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches the adapter item to the preference by identity, then clicks that row with no
            // view, passing its index as both position and id.
            if (list.getAdapter().getItem(i) == settings.findPreference(key)) {
                list.performItemClick(null, i, i);
            }
        }
    }

    private static void click(View view) {
        // Climbs to the nearest ancestor with a click listener, since the text found is often
        // inside a clickable row rather than clickable itself.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static View findText(View view, String text) {
        // Depth-first search in tree order that returns the first TextView with exactly this text,
        // or null if there is none.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
