package com.zalnovio.app.fragments.nav.modules;

/**
 * Data of a navigation module, created by PagesRegistery from its (JSONObject) constructor.
 */
public interface IModule {
}
