package com.zalnovio.app.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that ends text longer than its maximum line count with an ellipsis, for any number of
 * lines.
 */
public class EllipsizingTextView extends TextView {

	public EllipsizingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// This runs after the attributes are read, so it overrides any ellipsize value set in the
		// layout.
		setEllipsize(TextUtils.TruncateAt.END);
	}
}
