package com.zalnovio.app.pages.events.data;

import com.zalnovio.app.pages.data.IPageData;

import java.util.Date;
import java.util.List;

/**
 * An events page: feeds of events.
 */
public interface IEventsPageData extends IPageData<IPageData.IPageFeedData<Void, IEventsPageData.IEventsFeedItemData>> {

	/**
	 * An event.
	 */
	public interface IEventsFeedItemData {

		/**
		 * @return the event day (local midnight) in milliseconds since the epoch
		 */
		public long getTime();

		/**
		 * Empty, not null, when the event omits it.
		 */
		public String getTitle();

		/**
		 * @return the venue name, empty when unknown
		 */
		public String getLocation();

		/**
		 * From "allDay", false when absent; an all-day event may still carry times.
		 */
		public boolean isAllDayEvent();

		/**
		 * @return the event's times, null when it gives none
		 */
		public List<IEventsPageData.IEventTime> getTimes();

		/**
		 * @return the tickets URL, empty when none
		 */
		public String getTicketUrl();

		/**
		 * @return the venue, null when unknown
		 */
		public IVenue getVenue();

		/**
		 * @return the image URL, empty when none
		 */
		public String getImageUrl();
	}

	/**
	 * One start (and optional end) of an event, in the event's local time.
	 */
	public interface IEventTime {

		/**
		 * Never null for parsed events; only the end is optional.
		 */
		public EventHour getStartLocal();

		/**
		 * @return the end, null when open ended
		 */
		public EventHour getEndLocal();

		/**
		 * A local wall-clock time (held as the same wall-clock time in the device's time zone) and the
		 * offset of its time zone from GMT in whole hours.
		 */
		public class EventHour {

			/**
			 * The Date's instant is the wall clock read in the device zone; e.g. 20:00 with offset
			 * 2 is 18:00 GMT.
			 */
			private final Date mLocalTime;
			private final int mTimeZoneOffset;

			public EventHour(Date localTime, int timeZoneOffset) {
				mLocalTime = localTime;
				mTimeZoneOffset = timeZoneOffset;
			}

			public Date getLocalTime() {
				return mLocalTime;
			}

			public int getTimeZoneOffset() {
				return mTimeZoneOffset;
			}
		}
	}

	/**
	 * Where an event takes place.
	 */
	public interface IVenue {

		/**
		 * @return whether the venue has map coordinates
		 */
		public boolean hasGPSMapLocation();
	}
}
