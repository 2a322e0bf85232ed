package com.zalnovio.app.pages.events;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.events.data.IEventsPageData;

/**
 * Page controller for events pages: a list of the active feed's events; an event shows its venue
 * on the map when the venue has coordinates, else opens its tickets link.
 */
public class EventsController extends BaseCmsPageController {

	public EventsController(IPageData pageData, Context context) {
		super(pageData, context);
	}

	@Override
	public Fragment getPageFragment() {
		return new EventsListFragment(this);
	}

	@Override
	public void onItemClicked(FragmentActivity activity, int pos, boolean forceExpantion) {
		IEventsPageData.IEventsFeedItemData event = (IEventsPageData.IEventsFeedItemData) getActiveFeed().getFeedItem(pos);
		if (event == null) {
			return;
		}
		IEventsPageData.IVenue venue = event.getVenue();
		if (venue != null && venue.hasGPSMapLocation()) {
			((ConduitFragAct) activity).showMap(venue.getLatitude(), venue.getLongitude(), event.getTitle(), venue.getAddress());
		} else if (!Utils.Strings.isBlankString(event.getTicketUrl())) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(event.getTicketUrl())));
		}
	}
}
