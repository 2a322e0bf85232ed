/*
 * Shows the page's photo albums as a grid, either alone or as the list pane of a two-pane layout.
 * The controller passed to the constructor supplies the page data in onCreate. onCreateView builds
 * the layout, binds an adapter over the album feeds and sends album clicks back to the controller.
 * Each cell asks its feed for its first items and lays out one to five thumbnails by how many come
 * back, using a position tag to drop results for recycled cells. onResume and orientation changes
 * set the column count, spacing and pane weights. setMultiPaneDisplay must be called before
 * onCreateView, because the flag chooses the layout.
 */
package com.zalnovio.app.pages.photos;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.fragments.IMultiPaneSupport;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.IController;
import com.zalnovio.app.pages.data.IPageData.IPageFeedData.IPageFeedCallback;
import com.zalnovio.app.pages.photos.data.IPhotosPageData;
import com.zalnovio.app.pages.photos.data.IPhotosPageData.IPhotosFeedData;
import com.zalnovio.app.pages.photos.data.IPhotosPageData.IPhotosFeedItemData;
import com.zalnovio.app.views.CheckedLinearLayout;

import java.util.List;

public class PhotosGridFragment extends ConduitFragment implements IMultiPaneSupport {

	/**
	 * These tag strings are set as plain view tags before LayoutApplier.applyColors runs over the
	 * view tree. The phone and tablet item tags go on different views of the same cell.
	 */
	private static final String DEVICE_ITEM_BG_TAG = "clr_contTypeB_bg";
	private static final String TABLET_ITEM_BG_TAG = "clr_contTypeB_sideAlbums_item_bg clr_contTypeB_sideAlbums_item_brdr";
	private static final String BG_TAG = "clr_appGeneral_bg clr_contTypeB_fullPage4_bg clr_contTypeB_sideAlbums_bg";
	
	/**
	 * These are pane weights for multi-pane mode. In landscape the list takes 1 of 4 parts and the
	 * details pane takes 3. In portrait the list takes 1 of 3 parts and the details pane takes 2.
	 */
	private final int LIST_LAND_WEIGHT = 1;
	private final int DETAILS_LAND_WEIGHT = 3;
	private final int LIST_PORT_WEIGHT = 1;
	private final int DETAILS_PORT_WEIGHT = 2;
	
	/**
	 * Set in onCreate and read in onCreateView, so it is null until onCreate has run.
	 */
	private IPhotosPageData mPageData;
	/**
	 * Defaults to false, which gives the single-pane layout unless setMultiPaneDisplay(true) is
	 * called before the view is created.
	 */
	private boolean mIsMultiPane;
	private PhotosController mController;

	public PhotosGridFragment(IController controller){
		// Any controller that is not a PhotosController makes this cast throw a
		// ClassCastException.
		mController = (PhotosController)controller;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPageData = mController.getIPageData();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = null;
		if(mIsMultiPane){
			// In multi-pane mode the album grid goes inside a pane layout, chosen by reading
			// direction, that also holds the details container.
			root = inflater.inflate(Injector.getInstance().inject(IAppData.class).isRtl() ? R.layout.page_list_pane_view_rtl : R.layout.page_list_pane_view_ltr,
					container,
					false);
			// The stub is replaced by the grid layout. Its inflated id is fixed so that this
			// method and onConfigurationChanged can find the list container by
			// R.id.list_linearlayout_container.
			ViewStub stub = (ViewStub) root.findViewById(R.id.feed_layout_stub);
			stub.setLayoutResource(R.layout.photos_page_multi_albums_grid);	
			stub.setInflatedId(R.id.list_linearlayout_container);
			stub.inflate();
			root.findViewById(R.id.list_linearlayout_container).setTag(BG_TAG);
		}else{
			root = inflater.inflate(R.layout.photos_page_multi_albums_grid, container,	false);
			
		}

		// getView is overridden and inflates its own cell layout, so the resource id here is only
		// passed to ArrayAdapter's constructor. The adapter works on the list returned by
		// getFeeds.
		PhotosArrayAdapter dataAdapter = new PhotosArrayAdapter(getActivity(), Injector.getInstance().inject(IAppData.class).isRtl() ? R.layout.photos_page_item_multi_albums_rtl : R.layout.photos_page_item_multi_albums, 0,
				 mPageData.getFeeds());
		final GridView photosAlbumsContainer = 
				(GridView) root.findViewById(R.id.photos_page_albums_container);
		photosAlbumsContainer.setAdapter(dataAdapter);

		photosAlbumsContainer.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
				// In multi-pane mode, ignore a user click on the album that is already selected
				// (a programmatic click has no view and always goes through)
				if(!isMultiPaneDisplay() || (isMultiPaneDisplay() && (mController.getActiveFeedIndex() != position || v == null))){
					mController.onPhotosAlbumSelected(getActivity(), position);
				}
			}
		});
		
		// This runs after the background tag is set on the list container, so that tag takes
		// effect in the coloring pass.
		LayoutApplier.getInstance().applyColors(root);
		
		if(mIsMultiPane){
			// keep the selected album checked and show it in the second pane
			photosAlbumsContainer.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
			// After a 30 ms delay, the active album is clicked with a null view, which passes the
			// listener's check. In single-choice mode this also checks the item, so it shows as
			// selected and opens in the second pane. A negative index means no album is active and
			// nothing is clicked.
			new Handler().postDelayed(new Runnable(){
				@Override
				public void run() {
					int index = mController.getActiveFeedIndex();
					if(index >= 0){
						photosAlbumsContainer.performItemClick(null, index, 0);	
					}
					
				}
			}, 30);
			
		}

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Calling this with the current configuration applies the columns, padding and pane
		// weights each time the fragment resumes, not only when the orientation changes.
		onConfigurationChanged(getResources().getConfiguration());
	}

	/**
	 * Caches one album cell's child views. It is stored on the cell under the R.id.view_holder key
	 * so that recycled cells skip the findViewById lookups.
	 */
	private static class PhotosAlbumViewHolder{
		TextView headerText;
		TextView headerNumText;
		ImageView leftBigImage;
		ImageView rightBigImage;
		ImageView leftUpSmallImage;
		ImageView leftBottomSmallImage;
		ImageView rightUpSmallImage;
		ImageView rightBottomSmallImage;
		/**
		 * Bound to the cell root and used to load thumbnails into the holder's image views by id.
		 */
		AQuery mQuery;
		CheckedLinearLayout rightFourImagesCheckedLinearLayout;
		CheckedLinearLayout leftTwoSmallImagesCheckedLinearLayout;
		
	}
	
	@SuppressWarnings("unchecked")
	private class PhotosArrayAdapter extends ArrayAdapter<IPhotosFeedData>{
		
		public PhotosArrayAdapter(Context context, int resource, int textViewResourceId, List<IPhotosFeedData> objects) {
								  super(context, resource, textViewResourceId, objects);
		}
		
		@Override
		public View getView(int currentPosition, View convertView, ViewGroup parent) {
			PhotosAlbumViewHolder photosAlbumViewHolder = null;
			
			// A new cell is inflated only when the grid has no recycled view to reuse.
			if (convertView == null) {
				LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);					
				convertView = li.inflate(Injector.getInstance().inject(IAppData.class).isRtl() ? R.layout.photos_page_item_multi_albums_rtl : R.layout.photos_page_item_multi_albums , null);
				// On a phone the background tag goes on the cell root. On a tablet it goes on the
				// inner checked layout.
				if(!isMultiPaneDisplay())
					convertView.setTag(DEVICE_ITEM_BG_TAG);
				else
					convertView.findViewById(R.id.rootFirstChildCheckedLinearLayout).setTag(TABLET_ITEM_BG_TAG);
				
				photosAlbumViewHolder = new PhotosAlbumViewHolder();
				photosAlbumViewHolder.mQuery = new AQuery(convertView);
					
				photosAlbumViewHolder.leftBigImage = (ImageView) convertView.findViewById(R.id.leftBigImage);
				photosAlbumViewHolder.rightBigImage = (ImageView) convertView.findViewById(R.id.rightBigImage);
				photosAlbumViewHolder.leftUpSmallImage = (ImageView) convertView.findViewById(R.id.leftUpSmallImage);
				photosAlbumViewHolder.leftBottomSmallImage = (ImageView) convertView.findViewById(R.id.leftBottomSmallImage);
				photosAlbumViewHolder.rightUpSmallImage = (ImageView) convertView.findViewById(R.id.rightUpSmallImage);
				photosAlbumViewHolder.rightBottomSmallImage = (ImageView) convertView.findViewById(R.id.rightBottomSmallImage);
				photosAlbumViewHolder.leftTwoSmallImagesCheckedLinearLayout = (CheckedLinearLayout) convertView.findViewById(R.id.leftTwoSmallImagesCheckedLinearLayout);
				photosAlbumViewHolder.rightFourImagesCheckedLinearLayout = (CheckedLinearLayout) convertView.findViewById(R.id.rightFourImagesCheckedLinearLayout);
				photosAlbumViewHolder.headerText = (TextView) convertView.findViewById(R.id.header_text);
				photosAlbumViewHolder.headerNumText = (TextView) convertView.findViewById(R.id.header_num_text);
				// The title and the count sit on opposite sides, and RTL swaps them.
				if (Injector.getInstance().inject(IAppData.class).isRtl()) {
					photosAlbumViewHolder.headerText.setGravity(Gravity.RIGHT);
					photosAlbumViewHolder.headerNumText.setGravity(Gravity.LEFT);					
				} else {
					photosAlbumViewHolder.headerText.setGravity(Gravity.LEFT);
					photosAlbumViewHolder.headerNumText.setGravity(Gravity.RIGHT);	
				}
				
				// Using a keyed tag leaves the plain tag free for the background tag string set
				// above.
				convertView.setTag(R.id.view_holder, photosAlbumViewHolder);
				
				LayoutApplier.getInstance().applyColors(convertView);
			} else {
				photosAlbumViewHolder = (PhotosAlbumViewHolder) convertView.getTag(R.id.view_holder);
			}

			IPhotosFeedData feed = getItem(currentPosition);

			// set the image views
			final View root = convertView;
			final int position = currentPosition;
			// Records which position owns this view right now. A recycled view gets a new value,
			// which the callback below compares with the position it captured.
			root.setTag(R.id.track_position, position);
			// The callback may run after the grid has reused this view for another album, so it
			// checks the position before changing anything.
			feed.getFeedInitialItems(new IPageFeedCallback<Void, IPhotosFeedItemData>() {

				@Override
				public void getFeedItemsResult(Void pageFeedHeaderData,
						List<IPhotosFeedItemData> feedItemsList, boolean isOnline) {
					if(root != null){
						Integer viewPosition = (Integer)root.getTag(R.id.track_position);
						PhotosAlbumViewHolder photosViewHolder = (PhotosAlbumViewHolder)root.getTag(R.id.view_holder);
						// skip the result if the view was recycled for another position
						if(position == viewPosition){
							IPhotosFeedData tempFeed = getItem(viewPosition);
							if (tempFeed != null) {
								// set the total photos number and the title
								setValueIfNotEmpty(photosViewHolder.headerNumText, LocalizationManager.getInstance().formatNumber(tempFeed.getTotalPhotosNum()));
								setValueIfNotEmpty(photosViewHolder.headerText, tempFeed.getTitle());
								// A failed load gives no list and is shown as an empty album.
								int feedItemsListSize = feedItemsList == null ? 0 : feedItemsList.size();
								// The cell layout depends on the item count. Five or more items
								// show the big left image plus four small ones, and items past the
								// fifth are ignored. Three or four show the big image plus two on
								// the right, so a fourth item is not shown. Two show two big
								// images, one shows a single big image, and zero shows the
								// placeholder.
								if(feedItemsListSize >= 5){
									// big image on the left
									photosViewHolder.mQuery.id(photosViewHolder.leftBigImage).image(feedItemsList.get(0).getPhotoMediumImage(),true,true, 0, 0, null, 0);
									
									// two small images next to the big one
									photosViewHolder.mQuery.id(photosViewHolder.leftUpSmallImage).image(feedItemsList.get(1).getPhotoMediumImage(),true,true, 0, 0, null, 0);
									
									photosViewHolder.mQuery.id(photosViewHolder.leftBottomSmallImage).image(feedItemsList.get(2).getPhotoMediumImage(),true,true, 0, 0, null, 0);
									
									// two small images on the right
									photosViewHolder.mQuery.id(photosViewHolder.rightUpSmallImage).image(feedItemsList.get(3).getPhotoMediumImage(),true,true, 0, 0, null, 0);
									
									photosViewHolder.mQuery.id(photosViewHolder.rightBottomSmallImage).image(feedItemsList.get(4).getPhotoMediumImage(),true,true, 0, 0, null, 0);
									// These visibility changes reset state left over if the cell
									// was recycled from an album with a different count.
									photosViewHolder.leftTwoSmallImagesCheckedLinearLayout.setVisibility(View.VISIBLE);
									photosViewHolder.rightFourImagesCheckedLinearLayout.setVisibility(View.VISIBLE);
									photosViewHolder.rightBigImage.setVisibility(View.GONE);
								}else{
									if(feedItemsListSize == 3 || feedItemsListSize == 4){
										// With 4 items, item 0 goes to leftBig, 1 to rightUp and 2
										// to rightBottom, and item 3 is unused.
										photosViewHolder.mQuery.id(photosViewHolder.leftBigImage).image(feedItemsList.get(0).getPhotoMediumImage(),true,true, 0, 0, null, 0);
										
										photosViewHolder.mQuery.id(photosViewHolder.rightUpSmallImage).image(feedItemsList.get(1).getPhotoMediumImage(),true,true, 0, 0, null, 0);
										
										photosViewHolder.mQuery.id(photosViewHolder.rightBottomSmallImage).image(feedItemsList.get(2).getPhotoMediumImage(),true,true, 0, 0, null, 0);
										photosViewHolder.leftTwoSmallImagesCheckedLinearLayout.setVisibility(View.GONE);
										photosViewHolder.rightFourImagesCheckedLinearLayout.setVisibility(View.VISIBLE);
										photosViewHolder.rightBigImage.setVisibility(View.GONE);
									}else{
										if(feedItemsListSize == 2){
											
											photosViewHolder.mQuery.id(photosViewHolder.leftBigImage).image(feedItemsList.get(0).getPhotoMediumImage(),true,true, 0, 0, null, 0);
											
											photosViewHolder.mQuery.id(photosViewHolder.rightBigImage).image(feedItemsList.get(1).getPhotoMediumImage(),true,true, 0, 0,null, 0);
											photosViewHolder.rightFourImagesCheckedLinearLayout.setVisibility(View.GONE);
											photosViewHolder.rightBigImage.setVisibility(View.VISIBLE);
										}else {
											if(feedItemsListSize == 1){
												photosViewHolder.mQuery.id(photosViewHolder.leftBigImage).image(feedItemsList.get(0).getPhotoMediumImage(),true,true, 0, 0, null, 0);
												photosViewHolder.rightFourImagesCheckedLinearLayout.setVisibility(View.GONE);
												photosViewHolder.rightBigImage.setVisibility(View.GONE);
											}else{
												// This covers zero items and a failed load. The cell
												// shows the video placeholder instead of thumbnails.
												photosViewHolder.leftBigImage.setImageResource(R.drawable.video_image_placeholder);
												photosViewHolder.leftBigImage.setVisibility(View.VISIBLE);
												photosViewHolder.rightFourImagesCheckedLinearLayout.setVisibility(View.GONE);
											}
										}
									}		
								}
							}
						}
					}
				}
				
			});
			// Shows the placeholder right away for an album with no photos, without waiting for
			// the callback.
			if(feed.getTotalPhotosNum() == 0){
				photosAlbumViewHolder.leftBigImage.setImageResource(R.drawable.video_image_placeholder);
				photosAlbumViewHolder.leftBigImage.setVisibility(View.VISIBLE);
				photosAlbumViewHolder.rightFourImagesCheckedLinearLayout.setVisibility(View.GONE);
			}
			// set the title for the feed
			setValueIfNotEmpty(photosAlbumViewHolder.headerText, feed.getTitle());
			// set the photos number thats in the feed
			setValueIfNotEmpty(photosAlbumViewHolder.headerNumText, LocalizationManager.getInstance().formatNumber(feed.getTotalPhotosNum()));
			
			return convertView;
		}
	
	}

	@Override
	public void setMultiPaneDisplay(boolean multiPaneDisplay) {
		mIsMultiPane = multiPaneDisplay;
		
	}

	@Override
	public boolean isMultiPaneDisplay() {
		return mIsMultiPane;
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		// Looks up the grid by its id. The layout changes below work on this grid.
		GridView grid = ((GridView)getView().findViewById(R.id.photos_page_albums_container));
		switch(configuration.orientation){
		case Configuration.ORIENTATION_PORTRAIT:
			// In multi-pane portrait the list gets a third of the width and always shows a single
			// column.
			if(this.mIsMultiPane){
				if(getView() != null){
					View parentView = getView().findViewById(R.id.list_linearlayout_container);
					View detailsContainer = getView().findViewById(R.id.page_detail_container);
					// The weights change only when both containers exist and the list container
					// has a parent, which is cast to a LinearLayout.
					if(parentView != null && detailsContainer != null && parentView.getParent() != null){
						((LinearLayout)parentView.getParent()).setWeightSum(LIST_PORT_WEIGHT + DETAILS_PORT_WEIGHT);
						((LinearLayout.LayoutParams)detailsContainer.getLayoutParams()).weight = DETAILS_PORT_WEIGHT;
						((LinearLayout.LayoutParams)parentView.getLayoutParams()).weight = LIST_PORT_WEIGHT;
					}
				}
				grid.setNumColumns(1);
			}else{
				// A single-pane portrait layout uses one column with 10dp sides, 15dp top padding
				// and 10dp gaps. With clipToPadding off, items can scroll into the padding.
				grid.setNumColumns(1);
				grid.setPadding(Utils.UI.convertDpToPx(10), Utils.UI.convertDpToPx(15), Utils.UI.convertDpToPx(10), 0);
				grid.setClipToPadding(false);
				grid.setVerticalSpacing(Utils.UI.convertDpToPx(10));		
				grid.setHorizontalSpacing(Utils.UI.convertDpToPx(10));
			}
			
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			// In multi-pane landscape the list gets a quarter of the width and stays at one
			// column.
			if(this.mIsMultiPane){
				if(getView() != null){	
					View parentView = getView().findViewById(R.id.list_linearlayout_container);
					View detailsContainer = getView().findViewById(R.id.page_detail_container);
					if(parentView != null && detailsContainer != null && parentView.getParent() != null){
						((LinearLayout)parentView.getParent()).setWeightSum(LIST_LAND_WEIGHT + DETAILS_LAND_WEIGHT);
						((LinearLayout.LayoutParams)detailsContainer.getLayoutParams()).weight = DETAILS_LAND_WEIGHT;
						((LinearLayout.LayoutParams)parentView.getLayoutParams()).weight = LIST_LAND_WEIGHT;
					}
				}
				grid.setNumColumns(1);
			}else{
				// A single-pane landscape layout uses two columns with the same padding and
				// spacing as portrait.
				grid.setNumColumns(2);
				grid.setPadding(Utils.UI.convertDpToPx(10), Utils.UI.convertDpToPx(15), Utils.UI.convertDpToPx(10), 0);
				grid.setClipToPadding(false);
				grid.setVerticalSpacing(Utils.UI.convertDpToPx(10));		
				grid.setHorizontalSpacing(Utils.UI.convertDpToPx(10));
			}
			
			break;
		}		
	}

	/**
	 * Shows the view and, if it is a text view, sets the given text on it.
	 * If the text is blank the view is hidden (gone) so its padding takes no space.
	 * 
	 * @param view
	 * @param value
	 * @return the view if the text was set, otherwise null
	 */
	protected static View setValueIfNotEmpty(View view, String value){
		// A null view gives null and nothing changes.
		if(view != null){
			if(!Utils.Strings.isBlankString(value)){
				view.setVisibility(View.VISIBLE);
				// A view that is not a TextView is only made visible, yet it is still returned.
				if(view instanceof TextView){
					((TextView)view).setText(value);
					}
				return view;
			}
			// A blank value hides the view and returns null.
			view.setVisibility(View.GONE);
		}
		return null;
	}
			

}
