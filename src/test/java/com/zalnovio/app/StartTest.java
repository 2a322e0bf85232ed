/*
 * Launches the main activity against the backend stub and checks what it builds from the served
 * definition, style and translation: the app title, a navigation label for each page and text from
 * the first page, and, for a right-to-left app id, right-aligned layouts with the header image.
 */
package com.zalnovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Start and load: the app definition, style and translation from the backend build the shown app. */
public class StartTest extends AppTestBase {

    @Test
    public void startShowsHeaderNavigationAndFirstPage() {
        ConduitFragAct activity = launchApp();
        List<String> texts = shownTexts(activity.findViewById(R.id.application));
        assertTrue(texts.toString(), texts.contains("Zalnovio Sample"));
        for (String page : new String[] {"Blog", "Events", "Photos", "Videos", "Facebook", "Audio", "Menu"}) {
            // Each page label must appear in the navigation.
            assertTrue(page + " in " + texts, texts.contains(page));
        }
        assertTrue(texts.toString(), texts.contains("We moved to a new office"));
    }

    @Test
    public void rightToLeftAppUsesTheRtlLayouts() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConduitFragAct.class)
                .putExtra(ConduitFragAct.KEY_APP_ID, "2002");
        ConduitFragAct activity = Robolectric.buildActivity(ConduitFragAct.class, intent).setup().get();
        waitFor(() -> activity.findViewById(R.id.application).getVisibility() == View.VISIBLE);
        // Waits for the shell, then for the first blog item, which is added later.
        waitFor(() -> activity.findViewById(R.id.blog_item_title) != null);
        TextView title = (TextView) activity.findViewById(R.id.blog_item_title);
        // The mask keeps only horizontal gravity, so vertical flags do not affect the comparison
        // with RIGHT.
        assertEquals(Gravity.RIGHT, title.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.header_img).getVisibility());
    }
}
