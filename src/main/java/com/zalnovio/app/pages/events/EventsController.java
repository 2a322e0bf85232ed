package com.zalnovio.app.pages.events;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.data.IPageData;

/**
 * Page controller for events pages: a list of the active feed's events.
 */
public class EventsController extends BaseCmsPageController {

	public EventsController(IPageData pageData, Context context) {
		super(pageData, context);
	}

	@Override
	public Fragment getPageFragment() {
		// A new fragment on every call, each bound to this controller for the page's feeds.
		return new EventsListFragment(this);
	}
}
