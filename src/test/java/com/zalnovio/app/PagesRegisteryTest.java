/*
 * Checks that PagesRegistery maps a page's JSON type to a page data class and a controller class
 * once registerPages has read the app's registration. Each case builds page JSON with a type and
 * an optional feed. It asks createPageData for the data object, then getPageController for that
 * data's controller, and compares both fully qualified class names. An unregistered type falls
 * back to web template classes, and the menu type's controller depends on its feed's type.
 */
package com.zalnovio.app;

import static org.junit.Assert.assertEquals;

import com.zalnovio.app.pages.BasePageController;
import com.zalnovio.app.pages.data.IPageData;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Page types: the classes base_conduit_settings.xml registers, the web fallback and the built-in menu type. */
@RunWith(RobolectricTestRunner.class)
public class PagesRegisteryTest {

    @Test
    public void pageTypesGetTheirDataAndControllerClasses() throws JSONException {
        // Registration has to run before createPageData, which looks types up in the registry.
        PagesRegistery.getInstance().registerPages(RuntimeEnvironment.getApplication());
        String[] registered = {"blog.Blog", "events.Events", "photos.Photos", "video.Video", "facebook.Facebook",
                "audio.Audio"};
        for (int i = 0; i < registered.length; i++) {
            // "blog.Blog" splits into "blog" and "Blog", which gives blog.data.BlogPageDataImpl
            // and blog.BlogController.
            String[] name = registered[i].split("\\.");
            assertPage(name[0] + ".data." + name[1] + "PageDataImpl", registered[i] + "Controller",
                    "0b1e6f10-0000-4000-8000-00000000000" + (i + 1), "");
        }
        assertPage("data.WebTemplateDataImpl", "WebPageController", "no-such-type", "");

        String menu = "8901e95e-4dc9-411f-835a-0f18a7872122";
        // A menulink feed selects the web module controller.
        assertPage("webmodule.data.WebModulePageDataImpl", "webmodule.WebModuleController", menu,
                "{\"id\":\"m\",\"type\":\"menulink\",\"items\":[{\"title\":\"About\",\"pageId\":\"p\"}]}");
        // The same type with a links feed keeps the web module data but gets WebPageController.
        assertPage("webmodule.data.WebModulePageDataImpl", "WebPageController", menu, "{\"id\":\"m\",\"type\":\"links\"}");
    }

    private static void assertPage(String dataClass, String controllerClass, String type, String feed)
            throws JSONException {
        // An empty feed string leaves the feeds array empty.
        IPageData data = PagesRegistery.getInstance().createPageData(new JSONObject("{\"id\":\"p\",\"type\":\"" + type
                + "\",\"label\":\"Page\",\"meta\":{\"pageLayout\":0,\"feeds\":[" + feed + "]}}"));
        assertEquals("com.zalnovio.app.pages." + dataClass, data.getClass().getName());
        BasePageController controller = PagesRegistery.getInstance().getPageController(data,
                RuntimeEnvironment.getApplication());
        assertEquals("com.zalnovio.app.pages." + controllerClass, controller.getClass().getName());
    }
}
