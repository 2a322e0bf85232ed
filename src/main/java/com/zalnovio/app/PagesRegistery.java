/*
 * Maps page and module type strings to class names read from XML resources, then creates page
 * data, page controllers and module data from those names by reflection. registerPages must run
 * before any lookup. It reads base_conduit_settings, then conduit_settings, so an entry for the
 * same type in the second file replaces the first. Unregistered page types fall back to built-in
 * classes: menu data for MENU_TYPE, web template data for the rest, and WebPageController for
 * controllers. Unregistered modules give null.
 */
package com.zalnovio.app;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.zalnovio.app.fragments.nav.modules.IModule;
import com.zalnovio.app.pages.BasePageController;
import com.zalnovio.app.pages.WebPageController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.webmodule.WebModuleController;
import com.zalnovio.app.pages.webmodule.data.WebModulePageDataImpl;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.HashMap;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class contains conduit system pages and modules, as well as a mechanism for supporting extending them with custom types.
 * To add custom pages/modules to the application, create a conduit_settings.xml file under res/xml according to the following schema:
 * 
 <pre>{@code 
	 	<pages-settings>
	 		<pages>
	 			<page type="Page type GUID" data-class="Data class" controller-class="controller-class" />
	 			<page type="Page type GUID" data-class="Data class" controller-class="controller-class" />
	 		</pages>
	 		<modules>
	 			<module type="Module type GUID" data-class="Data class" />
	 			<module type="Module type GUID" data-class="Data class" />
	 		</modules>
	 	</pages-settings>
 * } </pre>
 *
 */
public class PagesRegistery {
    
	private static final String PAGE_TYPE_KEY = "type";
    /**
     * Used only when this type has no registered entry; a registered entry for it takes
     * precedence.
     */
    private static final String MENU_TYPE = "8901e95e-4dc9-411f-835a-0f18a7872122";
	
	private HashMap<String,PageEntry> mPages = new HashMap<String, PageEntry>();
	private HashMap<String,ModuleEntry> mModules = new HashMap<String, ModuleEntry>();

	private static PagesRegistery sInstance;

	public static PagesRegistery getInstance() {
		if (sInstance == null) {
			sInstance = new PagesRegistery();
		}
		return sInstance;

	}

	/**
	 * This method needs to be called 1st (before you instantiate any pageController/Page Data) passing the application context
	 * 
	 * @param context - application context
	 */
	public void registerPages(Context context) {
		registerPagesByPackage(context, "base_conduit_settings");
		registerPagesByPackage(context, "conduit_settings");
	}

	private void registerPagesByPackage(Context context, String fileName) {
		// getIdentifier returns 0 when the resource is absent, so a missing file is skipped.
		int settingsFileId = context.getResources().getIdentifier(fileName, "xml", context.getPackageName());
	 	if (settingsFileId != 0) {			
	 		XmlResourceParser settingsXml = context.getResources().getXml(settingsFileId);	
	 		try {
				// Walks every parser event and acts only on start tags named "page" or "module";
				// an absent attribute is stored as null.
				for (int eventType = settingsXml.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = settingsXml.next()) {
					if (eventType == XmlPullParser.START_TAG) {
						String tagName = settingsXml.getName();
						if (tagName.equals("page")) {
							String type = settingsXml.getAttributeValue(null, "type");
							String controllerClassName = settingsXml.getAttributeValue(null, "controller-class");
							String dataClassName = settingsXml.getAttributeValue(null, "data-class");
							// A repeated type overwrites the earlier entry.
							mPages.put(type, new PageEntry(controllerClassName, dataClassName));
						}
						else if (tagName.equals("module")) {
							String type = settingsXml.getAttributeValue(null, "type");
							String dataClassName = settingsXml.getAttributeValue(null, "data-class");
							mModules.put(type, new ModuleEntry(dataClassName));
						}
					}
				}
			} catch (XmlPullParserException e) {
			} catch (IOException e) {
			}
	 		// Reached after normal end or a parse error; entries read before an error stay
	 		// registered.
	 		settingsXml.close();
	 	}
	}

	/**
	 * Returns null for an unregistered non-menu type or a class that cannot be loaded. Unlike
	 * createPageData, it has no web template fallback.
	 */
	public Class<?> getPageDataClass(String type) {
		if (mPages.containsKey(type)) {
			try {
				return Class.forName(mPages.get(type).mDataClassName);
			} catch (ClassNotFoundException e) {
				
			}
		}
        else {
            if (MENU_TYPE.equals(type)) {
                return WebModulePageDataImpl.class;
            }
        }
		
		return null;
	}
	
	public IPageData createPageData(JSONObject pageDataJson) {

		// A missing "type" becomes "", which takes the web template path unless "" was registered.
		String type = pageDataJson.optString(PAGE_TYPE_KEY, "");
		Class<?> pageDataClass = null;
		if (mPages.containsKey(type)) {
			try {
				pageDataClass = Class.forName(mPages.get(type).mDataClassName);
			} catch (Exception e) {

			}
		}
        else {
            if (MENU_TYPE.equals(type)) {
    			try {
    			    pageDataClass = Class.forName("com.zalnovio.app.pages.webmodule.data.WebModulePageDataImpl");
    			} catch (Exception e) {
    			}
            }
            else {
    			try {
    			    pageDataClass = Class.forName("com.zalnovio.app.pages.data.WebTemplateDataImpl");
    			} catch (Exception e) {
    			}
            }
        }

		IPageData data = null;

		try {
			// The data class needs a public constructor taking JSONObject. If loading failed,
			// pageDataClass is null, the call throws, the error is logged and null is returned.
			Constructor<?> ctor = pageDataClass.getConstructor(JSONObject.class);
			data = (IPageData) ctor.newInstance(pageDataJson);
		} catch (Exception e) {
			Utils.Log.v(getClass().getName(), e.getMessage());
		} 

		return data;
	}
	
	public BasePageController getPageController(IPageData pageData, Context context) {
		String type = pageData.getType();
		if (mPages.containsKey(type)) {
			try {
				// The controller class needs a public (IPageData, Context) constructor; any
				// failure is logged and falls through to WebPageController.
				Class<?> clazz = Class.forName(mPages.get(type).mControllerClassName);
				Constructor<?> ctor = clazz.getConstructor(IPageData.class, Context.class);
				return (BasePageController) ctor.newInstance(pageData, context);
			} catch (Exception e) {
				Utils.Log.e("PagesRegistry", "Error while creating controller: ", e);
			}
		} else if (MENU_TYPE.equals(type)) {
			/*
			 * retrieve the module type from the WebModulePageData. in case module type is found create a WebModuleController, else return default WebPageController.
			 */
			WebModulePageDataImpl menuPageData = (WebModulePageDataImpl) pageData;
			// Only a first feed of type "menulink" selects WebModuleController; an absent first
			// feed or any other type gets WebPageController.
			if (menuPageData.getFeed(0) != null && "menulink".equals(menuPageData.getFeed(0).getType())) {
				return new WebModuleController(pageData, context);
			}
		}
		// No specific page controller found, will use a WebPageController
		return new WebPageController(pageData, context);
	}

	/**
	 * Only registered module types are built, through a public JSONObject constructor; an unknown
	 * type or any failure returns null.
	 */
	public IModule createModuleData(JSONObject moduleDataJson) {
		String type = moduleDataJson.optString(PAGE_TYPE_KEY, "");
		
		if (mModules.containsKey(type)) {
			try {
				Class<?> moduleDataClass = Class.forName(mModules.get(type).mDataClassName);
				Constructor<?> ctor = moduleDataClass.getConstructor(JSONObject.class);
				return (IModule) ctor.newInstance(moduleDataJson);
			} catch (Exception e) {
			}
		}
		
		return null;
	}
	
	
	private class ModuleEntry {
		
		private String mDataClassName;
		
		private ModuleEntry(String dataClassName) {
			mDataClassName = dataClassName;
		}
	}
	
	/**
	 * Either class name may be null when its attribute is absent from the XML.
	 */
	private static class PageEntry {
		
		private String mControllerClassName;
		private String mDataClassName;

		private PageEntry(String controllerClassName, String dataClassName) {
			mControllerClassName = controllerClassName;
			mDataClassName = dataClassName;
		}
	
	}

}
