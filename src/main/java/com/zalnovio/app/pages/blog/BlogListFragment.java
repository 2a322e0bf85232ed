/*
 * Shows blog feed items as list rows for the generic list fragment base, choosing among six row
 * layouts, each with an _rtl counterpart. The base's layout index, lowered by one in the
 * constructor, picks every row's type, except that with type 0 the first row uses the
 * ROW_LAYOUT_TYPE_2 layout. processNewRowType stores a holder of the row's child views under
 * VIEW_HOLDER_TAG, and bindRow reads that holder back to fill in title, description, relative time
 * and the image, whose handling depends on the row type.
 */
package com.zalnovio.app.pages.blog;

import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.blog.data.IBlogPageData;
import com.zalnovio.app.pages.generic.BaseListFragment;
import com.zalnovio.app.pages.generic.IFragmentListController;

import java.util.HashMap;
import java.util.Map;

public class BlogListFragment extends
		BaseListFragment<IBlogPageData.IBlogFeedItemData> {
	
	/**
	 * Row-type keys used both in the layout map and by getRowType; they run 0 to 5 in declaration
	 * order.
	 */
	private final static int ROW_LAYOUT_TYPE_0 = 0;
	private final static int ROW_LAYOUT_TYPE_2 = 1;
	private final static int ROW_LAYOUT_TYPE_3 = 2;
	private final static int ROW_LAYOUT_TYPE_4 = 3;
	private final static int ROW_LAYOUT_TYPE_5 = 4;
	private final static int ROW_LAYOUT_TYPE_6 = 5;
	
	public BlogListFragment(IFragmentListController controller) {
		super(controller);
		// A positive index is lowered by one and zero stays zero, so both 0 and 1 end up as
		// ROW_LAYOUT_TYPE_0, and 6 becomes 5, which is ROW_LAYOUT_TYPE_6.
		if(mLayoutType > 0){
			mLayoutType--;
		}
	}

	@Override
	public Map<Integer, Pair<Integer, Integer>> getRowViewTypesMap() {
		// Maps each row type to a pair of a layout and its _rtl counterpart; a fresh map is built
		// on every call.
		Map<Integer, Pair<Integer, Integer>> layouts = new HashMap<Integer, Pair<Integer,Integer>>();
		layouts.put(ROW_LAYOUT_TYPE_0, new Pair<Integer, Integer>(R.layout.blog_page_list_item_0, R.layout.blog_page_list_item_0_rtl));
		layouts.put(ROW_LAYOUT_TYPE_2, new Pair<Integer, Integer>(R.layout.blog_page_list_item_2, R.layout.blog_page_list_item_2_rtl));
		layouts.put(ROW_LAYOUT_TYPE_3, new Pair<Integer, Integer>(R.layout.blog_page_list_item_3, R.layout.blog_page_list_item_3_rtl));
		layouts.put(ROW_LAYOUT_TYPE_4, new Pair<Integer, Integer>(R.layout.blog_page_list_item_4, R.layout.blog_page_list_item_4_rtl));
		layouts.put(ROW_LAYOUT_TYPE_5, new Pair<Integer, Integer>(R.layout.blog_page_list_item_5, R.layout.blog_page_list_item_5_rtl));
		layouts.put(ROW_LAYOUT_TYPE_6, new Pair<Integer, Integer>(R.layout.blog_page_list_item_6, R.layout.blog_page_list_item_6_rtl));
		return layouts;
	}
	
	@Override
	public int getRowType(IBlogPageData.IBlogFeedItemData rowItem, int position) {
		// Example: with mLayoutType 0, position 0 returns 1 and positions 1 onward return 0; for
		// any other mLayoutType every position returns it unchanged.
		return position == 0 && mLayoutType == ROW_LAYOUT_TYPE_0 ? ROW_LAYOUT_TYPE_2 : mLayoutType;
	}

	@Override
	public void processNewRowType(View rowView, int rowType) {
		BlogViewHolder holder = new BlogViewHolder();
		holder.entryTitle = (TextView) rowView.findViewById(R.id.blog_item_title);
		holder.entryDescription = (TextView) rowView.findViewById(R.id.blog_item_description);
		holder.entryImage = (ImageView) rowView.findViewById(R.id.blog_item_image);
		holder.entryTime = (TextView) rowView.findViewById(R.id.blog_item_date);
		holder.entryQuery = new AQuery(rowView);
		rowView.setTag(VIEW_HOLDER_TAG, holder);
		addRoundEdges((ViewGroup) rowView);
	}

	@Override
	public void bindRow(View rowView, int rowType,
			IBlogPageData.IBlogFeedItemData entry, int position,
			ViewGroup viewGroup) {
		BlogViewHolder holder = (BlogViewHolder) rowView.getTag(VIEW_HOLDER_TAG);
		holder.entryTitle.setText(entry.getTitle());
		holder.entryDescription.setText(entry.getDescription());
		holder.entryTime.setText(Utils.DateTime.toTimeAgo(entry.getDateTime(), getFeedOverrideTranslation()));
		// While AQuery reports that the load should wait, as during fast scrolling, the image view
		// gets a null URL, so nothing is fetched for this row yet.
		if(holder.entryQuery.shouldDelay(position, rowView, viewGroup, entry.getImageUrl())){
            holder.entryQuery.id(holder.entryImage).image(null, 0.75f);
        }
		else{
			switch (rowType) {
			case ROW_LAYOUT_TYPE_0:
				// A blank URL hides the image; otherwise visible() is applied before loading, so a
				// row recycled from a blank entry shows its image again.
				if(Utils.Strings.isBlankString(entry.getImageUrl())){
					holder.entryImage.setVisibility(View.GONE);
				}
				else{
					holder.entryQuery.id(holder.entryImage).visible().image(entry.getImageUrl(), true, true, 0, 0, null, AQuery.FADE_IN_NETWORK);
				}
				break;
			case ROW_LAYOUT_TYPE_2:
			case ROW_LAYOUT_TYPE_3:
			case ROW_LAYOUT_TYPE_4:
			case ROW_LAYOUT_TYPE_5:
				// These types hide the image view with gone() and still pass the URL to AQuery.
				holder.entryQuery.id(holder.entryImage).gone().image(entry.getImageUrl(), true, true, 0, 0, null, AQuery.FADE_IN_NETWORK);
				break;
			case ROW_LAYOUT_TYPE_6:
				// This type always gets a null image URL, so no network image is loaded.
				holder.entryQuery.id(holder.entryImage).image(null, 0.75f);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Child views looked up once per row view, plus an AQuery bound to the row, so binding avoids
	 * repeated findViewById calls.
	 */
	private static class BlogViewHolder {
    	TextView entryTitle;
        TextView entryTime;
        ImageView entryImage;
        TextView entryDescription;
        AQuery entryQuery;
    }

}
