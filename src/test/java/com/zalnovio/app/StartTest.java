package com.zalnovio.app;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** Start and load: the app definition, style and translation from the backend build the shown app. */
public class StartTest extends AppTestBase {

    @Test
    public void startShowsHeaderNavigationAndFirstPage() {
        ConduitFragAct activity = launchApp();
        List<String> texts = shownTexts(activity.findViewById(R.id.application));
        assertTrue(texts.toString(), texts.contains("Zalnovio Sample"));
        for (String page : new String[] {"Blog", "Events", "Photos", "Videos", "Facebook", "Audio", "Menu"}) {
            assertTrue(page + " in " + texts, texts.contains(page));
        }
        assertTrue(texts.toString(), texts.contains("We moved to a new office"));
    }
}
