package com.zalnovio.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnovio.app.data.initialization.AppEngine;
import com.zalnovio.stub.server.BackendStub;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Runs the real app on Robolectric against the backend stand-in, which listens where
 * R.string.servicemap_url points.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestBase.TestApplication.class)
public abstract class AppTestBase {

    /**
     * The app, with an engine that forgets the app id of the test before: the engine is a static
     * singleton that outlives each test's application and would otherwise load that app too.
     */
    public static class TestApplication extends ConduitApplication {
        @Override
        protected void initialAppEngine() {
            // The reset has to come before the engine starts loading.
            AppEngine.getInstance().resetAppId();
            super.initialAppEngine();
        }
    }

    protected static BackendStub sBackend;

    @BeforeClass
    public static void startBackend() throws IOException {
        // The fixed port must match the address in R.string.servicemap_url and the URLs the tests
        // expect.
        sBackend = BackendStub.start(8765);
        System.setProperty("facebook.graph.url", sBackend.getBaseUrl() + "/graph");
    }

    @AfterClass
    public static void stopBackend() {
        sBackend.stop();
    }

    /** Launches ConduitFragAct and waits until the loaded app is shown with its first page's rows. */
    protected ConduitFragAct launchApp() {
        ActivityController<ConduitFragAct> controller = Robolectric.buildActivity(ConduitFragAct.class).setup();
        final ConduitFragAct activity = controller.get();
        waitFor(() -> activity.findViewById(R.id.application).getVisibility() == View.VISIBLE);
        idle(3000);
        return activity;
    }

    /** Runs the main looper, moving its clock on with real time, until the condition holds (30 s at most). */
    protected static void waitFor(BooleanSupplier condition) {
        // Real time, not looper time: 30 s of wall clock.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            idle(100);
        }
    }

    /** Lets worker threads run and the main looper's clock move on by the given time. */
    protected static void idle(long millis) {
        // Each 100 ms of looper time costs 20 ms of real sleep, so idle(3000) sleeps 600 ms. Times
        // round up to 100 ms steps, so idle(150) advances 200 ms.
        for (long done = 0; done < millis; done += 100) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The texts of the shown TextViews under the view, in tree order. */
    protected static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<String>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // isShown is false under any hidden ancestor, so hidden subtrees are skipped whole.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
