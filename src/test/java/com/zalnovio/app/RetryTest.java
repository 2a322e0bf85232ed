/*
 * Checks the retry dialog the main activity shows when startup loading fails: with the backend
 * stopped, with an app id whose settings are not served, and with an unknown app id.
 * waitForErrorDialog polls for a showing dialog and checks its message; the local shadowOf
 * overload gives the dialog's shadow without a static import.
 */
package com.zalnovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.zalnovio.stub.server.BackendStub;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Load failure: the retry dialog, Retry once the backend answers, and Cancel. */
public class RetryTest extends AppTestBase {

    private static AlertDialog waitForErrorDialog() {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please Try Again", shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    private static org.robolectric.shadows.ShadowAlertDialog shadowOf(AlertDialog dialog) {
        return org.robolectric.Shadows.shadowOf(dialog);
    }

    @Test
    public void backendDownThenRetryShowsTheApp() throws Exception {
        // Stopping the backend before the activity is built makes the first load fail.
        sBackend.stop();
        ConduitFragAct activity = Robolectric.buildActivity(ConduitFragAct.class).setup().get();
        AlertDialog dialog = waitForErrorDialog();
        // Restarted before Retry so the repeated load succeeds; it also leaves a backend running
        // for later tests.
        sBackend = BackendStub.start(8765);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.findViewById(R.id.application).getVisibility() == View.VISIBLE);
    }

    @Test
    public void appDataWithoutItsSettingsFailsWithTheRetryDialog() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConduitFragAct.class)
                .putExtra(ConduitFragAct.KEY_APP_ID, "4004");
        Robolectric.buildActivity(ConduitFragAct.class, intent).setup();
        waitForErrorDialog();
    }

    @Test
    public void unknownAppIdFailsAndCancelClosesTheApp() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConduitFragAct.class)
                .putExtra(ConduitFragAct.KEY_APP_ID, "9999");
        ConduitFragAct activity = Robolectric.buildActivity(ConduitFragAct.class, intent).setup().get();
        AlertDialog dialog = waitForErrorDialog();
        // Cancel finishes the activity instead of retrying.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertTrue(activity.isFinishing());
    }
}
