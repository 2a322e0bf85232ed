/*
 * Builds events feeds from page JSON and parses each service item into a fixed event. The day and
 * each start and end time are parsed with SimpleDateFormat in the device's default time zone, so
 * they hold the event's wall-clock values, with each time's gmtOffset kept beside it. Any
 * JSONException, including a bad date turned into one by parseDate, drops the whole item in
 * FeedDataImpl's loop.
 */
package com.zalnovio.app.pages.events.data;

import com.zalnovio.app.pages.data.FeedDataImpl;
import com.zalnovio.app.pages.data.FeedsPageDataImpl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Events page data: the feeds listed in the page meta, each loaded as a feed of events:
 * {"title","location","date":"yyyy-MM-dd","allDay":bool,"times":[{"start":"yyyy-MM-dd HH:mm",
 * "end":..,"gmtOffset":hours}],"ticketUrl","imageUrl","venue":{"lat","lon"}}.
 */
public class EventsPageDataImpl extends FeedsPageDataImpl<IEventsPageData.IPageFeedData<Void, IEventsPageData.IEventsFeedItemData>> implements IEventsPageData {

	public EventsPageDataImpl(JSONObject pageData) {
		super(pageData);
	}

	@Override
	protected IPageFeedData<Void, IEventsFeedItemData> createFeed(JSONObject feed) {
		return new EventsFeed(feed);
	}

	/**
	 * A new formatter is made on each call, since SimpleDateFormat objects are not safe to share
	 * between threads; a ParseException becomes a JSONException so the caller treats a bad date
	 * like bad JSON.
	 */
	private static Date parseDate(String pattern, String value) throws JSONException {
		try {
			return new SimpleDateFormat(pattern, Locale.US).parse(value);
		} catch (ParseException e) {
			throw new JSONException("Bad date " + value);
		}
	}

	private static class EventsFeed extends FeedDataImpl<Void, IEventsFeedItemData> {

		private static final String TIME_PATTERN = "yyyy-MM-dd HH:mm";

		EventsFeed(JSONObject feed) {
			super(feed);
		}

		@Override
		protected Void getFeedHeader() {
			return null;
		}

		@Override
		protected IEventsFeedItemData parseItem(JSONObject item) throws JSONException {
			final String title = getStringValueNotNull(item, "title", EMPTY_STRING);
			final String location = getStringValueNotNull(item, "location", EMPTY_STRING);
			// The "date" field is required: getString throws when it is missing, and the day
			// becomes local midnight in milliseconds.
			final long time = parseDate("yyyy-MM-dd", item.getString("date")).getTime();
			final boolean allDay = item.optBoolean("allDay");
			final String ticketUrl = getStringValueNotNull(item, "ticketUrl", EMPTY_STRING);
			final String image = getStringValueNotNull(item, "imageUrl", EMPTY_STRING);
			JSONArray timesArr = item.optJSONArray("times");
			// A missing "times" array gives null times, while an empty array gives an empty list.
			final List<IEventTime> times = timesArr == null ? null : new ArrayList<IEventTime>();
			for (int i = 0; timesArr != null && i < timesArr.length(); i++) {
				JSONObject timeJson = timesArr.getJSONObject(i);
				// gmtOffset is 0 when absent, and the same offset is attached to both start and
				// end.
				int offset = timeJson.optInt("gmtOffset");
				final IEventTime.EventHour start = new IEventTime.EventHour(parseDate(TIME_PATTERN, timeJson.getString("start")), offset);
				// An absent "end" leaves the time open ended with a null end.
				final IEventTime.EventHour end = timeJson.has("end")
						? new IEventTime.EventHour(parseDate(TIME_PATTERN, timeJson.getString("end")), offset) : null;
				times.add(new IEventTime() {
					@Override
					public EventHour getStartLocal() {
						return start;
					}

					@Override
					public EventHour getEndLocal() {
						return end;
					}
				});
			}
			final JSONObject venueJson = item.optJSONObject("venue");
			final IVenue venue = venueJson == null ? null : new IVenue() {
				@Override
				public boolean hasGPSMapLocation() {
					// The coordinates are checked on each call against the venue JSON held, and
					// both lat and lon must be present.
					return venueJson.has("lat") && venueJson.has("lon");
				}
			};
			return new IEventsFeedItemData() {
				@Override
				public long getTime() {
					return time;
				}

				@Override
				public String getTitle() {
					return title;
				}

				@Override
				public String getLocation() {
					return location;
				}

				@Override
				public boolean isAllDayEvent() {
					return allDay;
				}

				@Override
				public List<IEventTime> getTimes() {
					return times;
				}

				@Override
				public String getTicketUrl() {
					return ticketUrl;
				}

				@Override
				public IVenue getVenue() {
					return venue;
				}

				@Override
				public String getImageUrl() {
					return image;
				}
			};
		}
	}
}
