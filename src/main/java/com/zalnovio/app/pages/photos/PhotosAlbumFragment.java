/*
 * Shows the photos of one album as a grid of thumbnails about 110dp wide, with columns stretched
 * to fill the width and 4dp gaps. The adapter reads straight from the album, so the grid shows
 * whatever photos the album holds at that moment. PhotosController.loadAllPhotos fetches the
 * remaining pages and then calls notifyDataSetChanged, which redraws the grid with the whole
 * album. A tap passes the album and the tapped position to PhotosController.showGallery.
 */
package com.zalnovio.app.pages.photos;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.photos.data.IPhotosPageData.IPhotosFeedData;

/**
 * The photos of the active album as a grid of thumbnails, shown beside the albums on a tablet;
 * a thumbnail opens the gallery at that photo.
 */
public class PhotosAlbumFragment extends Fragment {

	/**
	 * Shared by the adapter, the click handler and loadAllPhotos, so a grid position is also an
	 * index into this album's feed items.
	 */
	private final IPhotosFeedData mAlbum;

	public PhotosAlbumFragment(IPhotosFeedData album) {
		mAlbum = album;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Cell height in pixels; columns may stretch wider than this, but each cell's height stays
		// at this value.
		final int size = Utils.UI.convertDpToPx(110);
		final AQuery query = new AQuery(getActivity());
		GridView grid = new GridView(getActivity());
		grid.setColumnWidth(size);
		grid.setNumColumns(GridView.AUTO_FIT);
		grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		grid.setHorizontalSpacing(Utils.UI.convertDpToPx(4));
		grid.setVerticalSpacing(Utils.UI.convertDpToPx(4));
		final BaseAdapter adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return mAlbum.getFeedItemsCount();
			}

			@Override
			public Object getItem(int position) {
				return mAlbum.getFeedItem(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Recycled cells are always ImageViews made below, so the cast holds; only new
				// cells get center crop and the fixed height.
				ImageView image = (ImageView) convertView;
				if (image == null) {
					image = new ImageView(parent.getContext());
					image.setScaleType(ImageView.ScaleType.CENTER_CROP);
					image.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, size));
				}
				// Loads the medium image with memory and file cache on and no target width,
				// fallback, preset or animation.
				query.id(image).image(mAlbum.getFeedItem(position).getPhotoMediumImage(), true, true, 0, 0, null, 0);
				return image;
			}
		};
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped position becomes the gallery's start index in the same album.
				PhotosController.showGallery(getActivity(), mAlbum, position);
			}
		});
		// Runs once getFeedNextItems has brought the count up to getTotalPhotosNum or a page came
		// back empty; until then only the photos already held are shown.
		PhotosController.loadAllPhotos(mAlbum, new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
		return grid;
	}
}
