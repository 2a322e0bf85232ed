package com.zalnovio.stub.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnovio.app.ConduitApplication;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.R;
import com.zalnovio.stub.server.BackendStub;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the backend stand-in (stubs/server) plus the real ConduitApplication and ConduitFragAct on
 * Robolectric, their host here. Idles the main looper until the app is shown, prints the visible texts of the
 * screen and writes target/screens/start.png. main runs this class through JUnitCore, since Robolectric needs its
 * runner; its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ConduitApplication.class, qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    private static final long TIMEOUT_MS = 60000;

    public static void main(String[] args) throws Exception {
        BackendStub backend = BackendStub.start(Integer.getInteger("stub.port", 8765));
        System.setProperty("facebook.graph.url", System.getProperty("facebook.graph.url", backend.getBaseUrl() + "/graph"));
        System.out.println("Backend stand-in at " + backend.getBaseUrl());
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        backend.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        warmUpNativeGraphics();
        Activity activity = Robolectric.buildActivity(ConduitFragAct.class).setup().get();
        View application = activity.findViewById(R.id.application);
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (application.getVisibility() != View.VISIBLE) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("The app was not shown within " + TIMEOUT_MS / 1000 + " s");
            }
            idle();
        }
        // The first page loads its feed and images on worker threads.
        for (int i = 0; i < 30; i++) {
            idle();
        }
        View decor = activity.getWindow().getDecorView();
        System.out.println("Visible texts:");
        printTexts(decor);
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screens/start.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + file);
    }

    /**
     * Decodes one image from a file descriptor on this thread. The native graphics runtime sets up its JNI
     * constants on first use, and several image-loader threads doing that at once hang or abort the JVM.
     */
    public static void warmUpNativeGraphics() throws IOException {
        try (FileInputStream in = new FileInputStream(new File(System.getProperty("stub.data", "stubs/data"),
                "images/default.png"))) {
            BitmapFactory.decodeFileDescriptor(in.getFD());
        }
    }

    /** Runs what is due on the main looper, moving its clock on with real time. */
    private static void idle() throws InterruptedException {
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
