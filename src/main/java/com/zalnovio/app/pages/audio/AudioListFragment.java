/*
 * Gives BaseListFragment the layouts for an audio album. There is one header type and one row
 * type, each mapped to a pair of layouts whose second member is the _rtl-named variant. The header
 * shows the active album's image, title and author. Each row shows a track title, read through a
 * TextView that processNewRowType caches on the row view and bindRow reads back.
 */
package com.zalnovio.app.pages.audio;

import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.audio.data.IAudioPageData.IAudioFeedData;
import com.zalnovio.app.pages.audio.data.IAudioPageData.IAudioTrack;
import com.zalnovio.app.pages.data.IPageData.IPageFeedData;
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.pages.generic.IFragmentListController;

import java.util.HashMap;
import java.util.Map;

/**
 * The tracks of an album, under the album's header; a click plays the track (the controller).
 */
public class AudioListFragment extends BaseListFragment<IAudioTrack> {

	public AudioListFragment(IFragmentListController controller) {
		super(controller);
		mLayoutType = 0;
	}

	@Override
	public Map<Integer, Pair<Integer, Integer>> getHeaderViewTypesMap() {
		// Key 0 is the only header type offered.
		Map<Integer, Pair<Integer, Integer>> layouts = new HashMap<Integer, Pair<Integer, Integer>>();
		layouts.put(0, new Pair<Integer, Integer>(R.layout.audio_page_tracks_list_header, R.layout.audio_page_tracks_list_header_rtl));
		return layouts;
	}

	@Override
	public boolean bindHeaderView(View header, IPageFeedData activeFeed, int headerType) {
		// The cast throws a ClassCastException if the active feed is not an IAudioFeedData.
		IAudioFeedData album = (IAudioFeedData) activeFeed;
		Utils.UI.setImage((ImageView) header.findViewById(R.id.audio_page_list_header_image), album.getImageUrl(), 4);
		setValueIfNotEmpty(header.findViewById(R.id.audio_page_list_header_title), album.getTitle());
		setValueIfNotEmpty(header.findViewById(R.id.audio_page_list_header_author), album.getAuthor());
		return false;
	}

	@Override
	public Map<Integer, Pair<Integer, Integer>> getRowViewTypesMap() {
		// Key 0 is the only row type, so every row uses the same pair of layouts.
		Map<Integer, Pair<Integer, Integer>> layouts = new HashMap<Integer, Pair<Integer, Integer>>();
		layouts.put(0, new Pair<Integer, Integer>(R.layout.audio_page_list_item, R.layout.audio_page_list_item_rtl));
		return layouts;
	}

	@Override
	public void processNewRowType(View rowView, int rowType) {
		// Runs once for each newly created row view. It stores the title TextView under
		// VIEW_HOLDER_TAG so that bindRow skips findViewById on reused rows. If a row layout lacks
		// that id, bindRow fails with a NullPointerException.
		rowView.setTag(VIEW_HOLDER_TAG, rowView.findViewById(R.id.audio_page_list_item_track_name));
	}

	@Override
	public void bindRow(View rowView, int rowType, IAudioTrack track, int position, ViewGroup parent) {
		((TextView) rowView.getTag(VIEW_HOLDER_TAG)).setText(track.getTitle());
	}
}
