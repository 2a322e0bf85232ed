package com.zalnovio.app.pages.audio.data;

import com.zalnovio.app.pages.data.IPageData;

/**
 * An audio page: its feeds are albums of tracks.
 */
public interface IAudioPageData extends IPageData<IAudioPageData.IAudioFeedData> {

	/**
	 * An album: a feed of tracks.
	 */
	public interface IAudioFeedData extends IPageData.IPageFeedData<IAudioFeedData, IAudioTrack> {

		/**
		 * Author and image belong to the album as a whole; tracks carry only a title and an
		 * address.
		 */
		public String getAuthor();

		public String getImageUrl();
	}

	/**
	 * A track.
	 */
	public interface IAudioTrack {

		public String getTitle();

		/**
		 * @return the address of the track's audio
		 */
		public String getUrl();
	}
}
