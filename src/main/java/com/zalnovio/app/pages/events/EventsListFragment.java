/*
 * Lists calendar events in rows of a single layout with an _rtl counterpart, and supplies an
 * empty-state view. onCreateView first resolves the time pattern from the feed's translation
 * override, and bindRow uses it for each row's start and end times. processNewRowType caches each
 * row's child views in a holder, which bindRow reads back to set the day, translated month name
 * and year, title and venue, a time range with GMT offset, ticket and map indicators, and the
 * background image. The date line, map icon and image are reset on each bind, so recycled rows do
 * not keep a previous event's state.
 */
package com.zalnovio.app.pages.events;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.events.data.IEventsPageData;
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.pages.generic.IFragmentListController;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventsListFragment extends BaseListFragment<IEventsPageData.IEventsFeedItemData> {
	
	/**
	 * Translation key looked up in onCreateView for the short time pattern that replaces the
	 * default HH:mm.
	 */
	public static final String SHORT_TIME_LOCALIZATION = "_shortTimeUNI";
	/**
	 * Each fragment's own, so a pattern set by one feed is not reused by a later fragment whose
	 * feed gives no override.
	 */
	private String mTimePattern = "HH:mm";

	public EventsListFragment(IFragmentListController controller) {
		super(controller);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// An empty or missing translation keeps the default pattern.
		String timePattern = getFeedTranslatedString(SHORT_TIME_LOCALIZATION, null);
		if(timePattern != null && timePattern.length() > 0){
			mTimePattern = timePattern;
		}
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public View getNoItemsView(LayoutInflater inflater, ViewGroup parent) {
		return createEmptyView(inflater, parent, "HtmlTextEventsNoEventsStr", R.drawable.event_not_events_display);
	}

	@Override
	public Map<Integer, Pair<Integer, Integer>> getRowViewTypesMap() {
		Map<Integer, Pair<Integer, Integer>> layouts = new HashMap<Integer, Pair<Integer,Integer>>();
		// A single row type, key 0, pairing the event layout with its _rtl counterpart.
		layouts.put(0, new Pair<Integer, Integer>(R.layout.events_page_list_item, R.layout.events_page_list_item_rtl));
		return layouts;
	}

	@Override
	public void processNewRowType(View rowView, int rowType) {
		EventsViewHolder holder = new EventsViewHolder();
		holder.mBackgroundImage = (ImageView) rowView.findViewById(R.id.item_image);
		holder.mMonth = (TextView) rowView.findViewById(R.id.item_month);
		holder.mDay = (TextView) rowView.findViewById(R.id.item_day);
		holder.mYear = (TextView) rowView.findViewById(R.id.item_year);
		holder.mTitle = (TextView) rowView.findViewById(R.id.item_title);
		holder.mVenueName = (TextView) rowView.findViewById(R.id.item_location);
		holder.mTickets = (ImageView) rowView.findViewById(R.id.item_ticket_image);
		holder.mLocation = (ImageView) rowView.findViewById(R.id.item_location_image);
		holder.mDate = (TextView) rowView.findViewById(R.id.date);
	    // Unlike the blog rows, this AQuery is built on the background image view rather than on
	    // the whole row.
	    holder.mQuery = new AQuery(holder.mBackgroundImage);
		rowView.setTag(VIEW_HOLDER_TAG, holder);
	}

	@Override
	public void bindRow(View rowView, int rowType,
			IEventsPageData.IEventsFeedItemData object, int position,
			ViewGroup viewGroup) {
		EventsViewHolder holder = (EventsViewHolder) rowView.getTag(VIEW_HOLDER_TAG);
		// Calendar.getInstance uses the device's default time zone, so day, month and year are
		// those of the event time in local time.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(object.getTime());
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int month = cal.get(Calendar.MONTH);
		int year = cal.get(Calendar.YEAR);
		holder.mDay.setText(Integer.toString(day));
		// Calendar months start at 0, so March (2) looks up the key _month3s, with null as the
		// fallback.
		holder.mMonth.setText(getFeedTranslatedString("_month" + (month+1) + "s", null));
		holder.mYear.setText(Integer.toString(year));
		setValueIfNotEmpty(holder.mTitle, object.getTitle());
		setValueIfNotEmpty(holder.mVenueName, object.getLocation());
		// Built for every row from the fragment's pattern.
		SimpleDateFormat dateFormatter = new SimpleDateFormat(mTimePattern);
		holder.mDate.setVisibility(View.GONE);
		// Only the first entry of times is shown. Example: start 09:00, end 11:30 and offset 2
		// give "09:00 - 11:30 (GMT+2)"; a null end drops the range, offset 0 gives "(GMT)", and -3
		// gives "(GMT-3)" because a negative int prints its own sign.
		if(object.isAllDayEvent() == false){
			List<IEventsPageData.IEventTime> times = object.getTimes();
			if(times != null && times.size() > 0) {
				IEventsPageData.IEventTime eventTime = times.get(0);
				IEventsPageData.IEventTime.EventHour startHour = eventTime.getStartLocal();
				// The offset comes from the start hour only and is appended as the raw number.
				int gmtOffset = eventTime.getStartLocal().getTimeZoneOffset();
				StringBuilder time = new StringBuilder(dateFormatter.format(startHour.getLocalTime()));
				IEventsPageData.IEventTime.EventHour endHour = eventTime.getEndLocal();
				if(endHour != null){
					time.append(" - ");
					time.append(dateFormatter.format(endHour.getLocalTime()));
				}
				time.append(" (GMT");
				if(gmtOffset != 0){
					if(gmtOffset > 0){
						time.append('+');
					}
					time.append(gmtOffset);
				}
				time.append(")");
				holder.mDate.setText(time.toString());
				// Hidden above for all-day events and events without times, also on recycled rows.
				holder.mDate.setVisibility(View.VISIBLE);
			}
		}
		setValueIfNotEmpty(holder.mTickets, object.getTicketUrl());
		// Reset on every bind; the map icon shows only for a non-null venue that reports a GPS map
		// location.
		int mapVisibility = View.GONE; 
		if(object.getVenue() != null && object.getVenue().hasGPSMapLocation()){
			mapVisibility = View.VISIBLE;
		}
		holder.mLocation.setVisibility(mapVisibility);
		// A blank URL clears the image a recycled view may still show.
		if(Utils.Strings.isBlankString(object.getImageUrl()) == false){
			holder.mQuery.id(holder.mBackgroundImage).image(object.getImageUrl(), true, true, 0, 0, null, AQuery.FADE_IN_NETWORK);
		}
		else{
			holder.mBackgroundImage.setImageDrawable(null);
		}
	}
   	
	/**
	 * Child views of one event row and the AQuery bound to its background image, cached so that
	 * binding skips findViewById.
	 */
	private static class EventsViewHolder {
    	ImageView mBackgroundImage;
    	TextView mTitle;
    	TextView mMonth;
    	TextView mDay;
    	TextView mYear;
    	TextView mVenueName;
        TextView mDate;
    	ImageView mTickets;
    	ImageView mLocation;
    	AQuery mQuery;
    }
}
