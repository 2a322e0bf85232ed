/*
 * Lays out every adapter item as a child in a grid that scrolls along one axis, which isHorizontal
 * picks from the direction setting for the current orientation. setAdapter registers an observer,
 * so each data change rebuilds all children through populate. onMeasure splits the cross axis
 * evenly into lineCount cells and records where each step along the scroll axis starts in
 * mLineOffsets, which onLayout and scrolling then read. Touch handling moves the scroll position
 * along that axis through scrollToMain, clamped to the content length, and mSelection is pushed to
 * Checkable children by updateChecked.
 */
package com.zalnovio.app.views.TwoWayGridView;

import android.content.Context;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Checkable;
import android.widget.ListAdapter;

/**
 * A grid that scrolls either vertically, in columns, or horizontally, in rows; the direction is
 * chosen per orientation (1 horizontal, 0 vertical). Every adapter item is a child; the cells of a
 * line share its size across the scroll axis, and a line is as long as its longest child. Dragging
 * scrolls it; the clicked or selected item is the checked one.
 */
public class TwoWayGridView extends TwoWayAdapterView<ListAdapter> {

	private static final int HORIZONTAL = 1;

	private ListAdapter mAdapter;
	private int mScrollDirectionPortrait;
	private int mScrollDirectionLandscape;
	private int mNumRows;
	private int mNumColumns;
	/**
	 * -1 means nothing is selected; any value that is not a child index leaves every child
	 * unchecked.
	 */
	private int mSelection = -1;
	private boolean mScrollToSelection;
	/**
	 * Start of each step along the scroll axis, plus a last entry holding the total length;
	 * onMeasure fills it, and onLayout and setSelection's scroll read it.
	 */
	private int[] mLineOffsets = new int[1];
	private int mCellCross;
	/**
	 * Total content length along the scroll axis, without padding; it is the upper bound used when
	 * clamping the scroll.
	 */
	private int mContentMain;
	private float mLastMotion;
	private boolean mDragging;
	private final int mTouchSlop;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			populate();
		}

		@Override
		public void onInvalidated() {
			populate();
		}
	};

	public TwoWayGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setAdapter(ListAdapter adapter) {
		// Unregistering from the old adapter stops its later changes from rebuilding this view.
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(mObserver);
		}
		populate();
	}

	/** Checks the item and scrolls it into view at the next layout. */
	public void setSelection(int position) {
		mSelection = position;
		mScrollToSelection = true;
		requestLayout();
	}

	public void setScrollDirectionPortrait(int direction) {
		mScrollDirectionPortrait = direction;
		// The scroll is reset because an offset along one axis has no meaning along the other.
		scrollTo(0, 0);
		requestLayout();
	}

	public void setScrollDirectionLandscape(int direction) {
		mScrollDirectionLandscape = direction;
		scrollTo(0, 0);
		requestLayout();
	}

	public void setNumRows(int rows) {
		mNumRows = rows;
		requestLayout();
	}

	public void setNumColumns(int columns) {
		mNumColumns = columns;
		requestLayout();
	}

	@Override
	public boolean performItemClick(View view, int position, long id) {
		// The clicked item becomes the checked one before the listener is called.
		mSelection = position;
		updateChecked();
		return super.performItemClick(view, position, id);
	}

	private boolean isHorizontal() {
		boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		return (landscape ? mScrollDirectionLandscape : mScrollDirectionPortrait) == HORIZONTAL;
	}

	private int lineCount() {
		// A count of zero or less is treated as 1, so the divisions by the line count during
		// measuring and layout never divide by zero.
		return Math.max(1, isHorizontal() ? mNumRows : mNumColumns);
	}

	/** Rebuilds the children from the adapter. */
	private void populate() {
		// No convertView is passed, so every item gets a fresh view; each click goes through
		// performItemClick with the position captured when the child was made.
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		removeAllViews();
		for (int i = 0; i < count; i++) {
			View child = mAdapter.getView(i, null, this);
			final int position = i;
			child.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					performItemClick(v, position, mAdapter.getItemId(position));
				}
			});
			LayoutParams lp = child.getLayoutParams();
			// Children without layout params get WRAP_CONTENT both ways, since onMeasure reads
			// lp.width and lp.height.
			addView(child, lp != null ? lp : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
		updateChecked();
	}

	private void updateChecked() {
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof Checkable) {
				((Checkable) getChildAt(i)).setChecked(i == mSelection);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		boolean horizontal = isHorizontal();
		int lines = lineCount();
		int crossSpec = horizontal ? heightMeasureSpec : widthMeasureSpec;
		int crossPadding = horizontal ? getPaddingTop() + getPaddingBottom() : getPaddingLeft() + getPaddingRight();
		boolean crossExact = MeasureSpec.getMode(crossSpec) == MeasureSpec.EXACTLY;
		// With an exact cross size, each cell gets an equal share after padding: an exact width of
		// 330 with padding 10 and 20 and 3 columns gives (330 - 30) / 3 = 100 px per column.
		// Otherwise cells are measured unconstrained and the largest child sets the cell size.
		int cellSpec = crossExact
				? MeasureSpec.makeMeasureSpec(Math.max(0, MeasureSpec.getSize(crossSpec) - crossPadding) / lines, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int mainSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int count = getChildCount();
		// Rounds up: 7 items in 3 lines give (7 + 2) / 3 = 3 steps.
		int steps = (count + lines - 1) / lines;
		mLineOffsets = new int[steps + 1];
		int maxCross = 0;
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			LayoutParams lp = child.getLayoutParams();
			if (horizontal) {
				child.measure(getChildMeasureSpec(mainSpec, 0, lp.width), getChildMeasureSpec(cellSpec, 0, lp.height));
			} else {
				child.measure(getChildMeasureSpec(cellSpec, 0, lp.width), getChildMeasureSpec(mainSpec, 0, lp.height));
			}
			int step = i / lines;
			int main = horizontal ? child.getMeasuredWidth() : child.getMeasuredHeight();
			// Each step's slot first holds the largest size along the scroll axis among its
			// children.
			mLineOffsets[step + 1] = Math.max(mLineOffsets[step + 1], main);
			maxCross = Math.max(maxCross, horizontal ? child.getMeasuredHeight() : child.getMeasuredWidth());
		}
		// A running sum turns step sizes into start offsets: sizes 40, 60 and 50 become offsets 0,
		// 40 and 100, and a total of 150.
		for (int s = 1; s <= steps; s++) {
			mLineOffsets[s] += mLineOffsets[s - 1];
		}
		mContentMain = mLineOffsets[steps];
		mCellCross = crossExact ? MeasureSpec.getSize(cellSpec) : maxCross;
		int contentWidth = (horizontal ? mContentMain : mCellCross * lines) + getPaddingLeft() + getPaddingRight();
		int contentHeight = (horizontal ? mCellCross * lines : mContentMain) + getPaddingTop() + getPaddingBottom();
		// resolveSize lets an exact or at-most size from the parent take precedence over the
		// content size.
		setMeasuredDimension(resolveSize(contentWidth, widthMeasureSpec), resolveSize(contentHeight, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		boolean horizontal = isHorizontal();
		int lines = lineCount();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Child i sits in step i / lines at slot i % lines across it, so items fill across
			// before moving along the scroll axis; with 3 lines, item 4 is in step 1 at slot 1.
			int main = mLineOffsets[i / lines];
			int cross = (i % lines) * mCellCross;
			int left = getPaddingLeft() + (horizontal ? main : cross);
			int top = getPaddingTop() + (horizontal ? cross : main);
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
		}
		// The selection is scrolled to only on the first layout after setSelection and only if it
		// has a child; every other layout re-clamps the current scroll in case the content or the
		// view's size changed.
		if (mScrollToSelection && mSelection >= 0 && mSelection < getChildCount()) {
			mScrollToSelection = false;
			scrollToMain(mLineOffsets[mSelection / lines]);
		} else {
			scrollToMain(horizontal ? getScrollX() : getScrollY());
		}
	}

	/** Scrolls along the scroll axis, kept within the content. */
	private void scrollToMain(int offset) {
		boolean horizontal = isHorizontal();
		int viewport = horizontal ? getWidth() - getPaddingLeft() - getPaddingRight() : getHeight() - getPaddingTop() - getPaddingBottom();
		// With content 150 and viewport 100 the offset is kept within 0 to 50; when the content is
		// shorter than the viewport, the upper bound is negative and the offset becomes 0.
		offset = Math.max(0, Math.min(offset, mContentMain - viewport));
		scrollTo(horizontal ? offset : 0, horizontal ? 0 : offset);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Once a move along the scroll axis exceeds the touch slop, the gesture is taken from the
		// children, so taps still reach items while drags scroll the grid.
		float pos = isHorizontal() ? ev.getX() : ev.getY();
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mLastMotion = pos;
			mDragging = false;
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(pos - mLastMotion) > mTouchSlop) {
			mDragging = true;
			// The last position is reset to where the slop was exceeded, so the first scroll step
			// does not jump by the distance already covered.
			mLastMotion = pos;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean horizontal = isHorizontal();
		float pos = horizontal ? ev.getX() : ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotion = pos;
			return true;
		case MotionEvent.ACTION_MOVE:
			// Moving the finger toward smaller coordinates scrolls forward: going from 200 to 170
			// adds 30 to the scroll offset.
			scrollToMain((horizontal ? getScrollX() : getScrollY()) + Math.round(mLastMotion - pos));
			mLastMotion = pos;
			return true;
		default:
			// Up, cancel and any other action end the drag, so interception starts fresh on the
			// next gesture.
			mDragging = false;
			return true;
		}
	}

	@Override
	protected int computeHorizontalScrollRange() {
		// Reports the content length as the scroll range only for the scrolling axis and leaves
		// the other to the default.
		return isHorizontal() ? mContentMain : super.computeHorizontalScrollRange();
	}

	@Override
	protected int computeVerticalScrollRange() {
		return isHorizontal() ? super.computeVerticalScrollRange() : mContentMain;
	}
}
