package com.zalnovio.app.pages.generic;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.fragments.IMultiPaneSupport;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.IPageEnvironment;
import com.zalnovio.app.pages.data.IPageData.IPageFeedData;

import java.util.Map;

/**
 * A ListView of the active feed's items, with an optional header bound to the feed. Rows take the
 * page layout as their type unless getRowType says otherwise.
 */
public abstract class BaseListFragment<T> extends BaseAdapterFragment<T> implements IMultiPaneSupport {

	/**
	 * Starts as the page layout.
	 */
	protected int mLayoutType;
	protected boolean mIsMultiPane;

	private View mHeaderView;
	private int mHeaderType;

	public BaseListFragment(IFragmentListController controller) {
		super(controller);
		// The controller must already have its page data, because the layout is read here once.
		mLayoutType = controller.getIPageData().getLayout();
	}

	@Override
	public int getRowType(T item, int position) {
		return mLayoutType;
	}

	/**
	 * Header type -> (LTR layout, RTL layout); null for a list without header.
	 */
	public Map<Integer, Pair<Integer, Integer>> getHeaderViewTypesMap() {
		return null;
	}

	public int getHeaderType(IPageFeedData feedData) {
		return 0;
	}

	/**
	 * Binds the header to the active feed.
	 * @return whether the header row can be selected
	 */
	public boolean bindHeaderView(View header, IPageFeedData activeFeed, int headerType) {
		return false;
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The adapter view exists and the feed is shown once super returns. The header is added
		// afterwards.
		View root = super.onCreateView(inflater, container, savedInstanceState);
		Map<Integer, Pair<Integer, Integer>> headers = getHeaderViewTypesMap();
		IPageFeedData feed = mController.getActiveFeed();
		mHeaderView = null;
		if (headers != null && feed != null) {
			// When a header map is given, the stub layout must hold a ListView.
			ListView list = (ListView) root.findViewById(R.id.adapter_view);
			mHeaderType = getHeaderType(feed);
			// The header type must be a key of the map; otherwise layouts is null and the inflate
			// throws.
			Pair<Integer, Integer> layouts = headers.get(mHeaderType);
			mHeaderView = inflater.inflate(mIsRTL ? layouts.second : layouts.first, list, false);
			// The header is bound before it is added, and the result of the bind decides whether
			// it can be selected.
			list.addHeaderView(mHeaderView, null, bindHeaderView(mHeaderView, feed, mHeaderType));
		}
		// Runs after the header is added, so the header takes the style colours too.
		LayoutApplier.getInstance().applyColors(root);
		return root;
	}

	@Override
	protected void buildActions(IPageEnvironment pageEnvironment) {
		buildActions(pageEnvironment, mController.getActiveFeed());
	}

	/**
	 * Adds the actions for the feed shown; the base adds the refresh action.
	 */
	protected void buildActions(IPageEnvironment pageEnvironment, IPageFeedData feedData) {
		super.buildActions(pageEnvironment);
	}

	/**
	 * Binds the header again, and the shown rows: an item's state (a like) may have changed with it.
	 */
	@Override
	protected void refreshHeader() {
		IPageFeedData feed = mController.getActiveFeed();
		if (mHeaderView != null && feed != null) {
			bindHeaderView(mHeaderView, feed, mHeaderType);
		}
		// All rows are rebound, not only the header; mFeedNavigation is set in super.onCreateView.
		mFeedNavigation.getAdapterController().getAdapter().notifyDataSetChanged();
	}

	/**
	 * Rounds the corners of the row's first child (the bubble) and clips its content to them; its
	 * colour stays, and the style colours applied later keep the rounding.
	 */
	protected void addRoundEdges(ViewGroup row) {
		// With no children, the row itself is rounded.
		View bubble = row.getChildCount() > 0 ? row.getChildAt(0) : row;
		Drawable old = bubble.getBackground();
		GradientDrawable shape = new GradientDrawable();
		// Only a plain colour background keeps its colour; any other drawable becomes transparent.
		shape.setColor(old instanceof ColorDrawable ? ((ColorDrawable) old).getColor() : Color.TRANSPARENT);
		shape.setCornerRadius(Utils.UI.convertDpToPx(6));
		bubble.setBackground(shape);
		bubble.setClipToOutline(true);
	}
}
