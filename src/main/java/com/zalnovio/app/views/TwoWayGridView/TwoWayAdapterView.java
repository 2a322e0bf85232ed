package com.zalnovio.app.views.TwoWayGridView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * A view whose children come from an Adapter and can be clicked as items; the base of
 * TwoWayGridView.
 */
public abstract class TwoWayAdapterView<T extends Adapter> extends ViewGroup {

	/** Told when an item of the view is clicked. */
	public interface OnItemClickListener {
		void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id);
	}

	private OnItemClickListener mOnItemClickListener;

	public TwoWayAdapterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	/** Calls the item click listener; false when there is none. */
	public boolean performItemClick(View view, int position, long id) {
		// Without a listener a click is reported as unhandled.
		if (mOnItemClickListener == null) {
			return false;
		}
		// The parent passed is always this view.
		mOnItemClickListener.onItemClick(this, view, position, id);
		return true;
	}
}
