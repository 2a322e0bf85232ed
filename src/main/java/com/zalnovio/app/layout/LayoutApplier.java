package com.zalnovio.app.layout;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Singleton applying the style template's colours to views.
 * A view's plain String tag is a space-separated list of colour keys "clr_<group>_<element>":
 * the group is the part up to the first '_' after "clr_", the element all the rest, e.g.
 * "clr_contTypeB_sideAlbums_item_bg" is group contTypeB, element sideAlbums_item_bg. The element's
 * type says how it applies: bg background, brdr border (one 1dp stroke around the background),
 * txt text colour, icon image tint; its selected colour shows when pressed, selected, checked or
 * activated. Keys without an applier, and non-String tags, are skipped.
 */
public class LayoutApplier {

	private static final String KEY_PREFIX = "clr_";
	private static final int[] SELECTED_STATES = { android.R.attr.state_pressed, android.R.attr.state_selected,
			android.R.attr.state_checked, android.R.attr.state_activated };

	private static LayoutApplier sInstance;

	/**
	 * Volatile, so a map set on one thread is seen by applyColors on another.
	 */
	private volatile HashMap<String, HashMap<String, ColorApplier>> mColorAppliers;

	public static synchronized LayoutApplier getInstance() {
		if (sInstance == null) {
			sInstance = new LayoutApplier();
		}
		return sInstance;
	}

	public void setColorAppliersMap(HashMap<String, HashMap<String, ColorApplier>> colorAppliers) {
		mColorAppliers = colorAppliers;
	}

	/**
	 * Applies the colours named by the tags of the view and all its descendants.
	 */
	public void applyColors(View root) {
		// Read once, so a map swapped mid-walk never mixes two maps in one pass.
		HashMap<String, HashMap<String, ColorApplier>> appliers = mColorAppliers;
		if (appliers != null && root != null) {
			apply(root, appliers);
		}
	}

	private void apply(View view, HashMap<String, HashMap<String, ColorApplier>> appliers) {
		if (view.getTag() instanceof String) {
			ColorApplier background = null;
			ColorApplier border = null;
			for (String key : ((String) view.getTag()).trim().split("\\s+")) {
				// The '_' search starts after "clr_": in "clr_contTypeB_sideAlbums_item_bg" the
				// first '_' from index 4 is at 13. The group is "contTypeB", the element
				// "sideAlbums_item_bg".
				int groupEnd = key.indexOf('_', KEY_PREFIX.length());
				if (!key.startsWith(KEY_PREFIX) || groupEnd < 0) {
					continue;
				}
				HashMap<String, ColorApplier> group = appliers.get(key.substring(KEY_PREFIX.length(), groupEnd));
				ColorApplier applier = group != null ? group.get(key.substring(groupEnd + 1)) : null;
				if (applier == null) {
					continue;
				}
				// Background and border are gathered, the last of each kind winning, and applied
				// together, so a border does not wipe the fill.
				if ("bg".equals(applier.mType)) {
					background = applier;
				} else if ("brdr".equals(applier.mType)) {
					border = applier;
				} else if ("txt".equals(applier.mType) && view instanceof TextView) {
					((TextView) view).setTextColor(applier.getColors());
				} else if ("icon".equals(applier.mType) && view instanceof ImageView) {
					((ImageView) view).setImageTintList(applier.getColors());
				}
			}
			// A view with no bg or brdr key keeps its own background.
			if (background != null || border != null) {
				setBackground(view, background, border);
			}
		}
		// Descendants are walked whether or not this view had a tag.
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				apply(group.getChildAt(i), appliers);
			}
		}
	}

	/**
	 * Replaces the background by a state list of shapes; a shape background's corner radius is kept.
	 */
	private static void setBackground(View view, ColorApplier background, ColorApplier border) {
		Drawable old = view.getBackground();
		// Only a shape background keeps its corner radius; any other background is replaced whole.
		float radius = old instanceof GradientDrawable ? ((GradientDrawable) old).getCornerRadius() : 0;
		// 1dp in pixels, at least 1: density 2.625 gives 3px, density 0.75 gives 1px.
		int stroke = Math.max(1, Math.round(view.getResources().getDisplayMetrics().density));
		StateListDrawable states = new StateListDrawable();
		// A state list takes its first match, so the selected shapes must come before the
		// catch-all default.
		for (int state : SELECTED_STATES) {
			states.addState(new int[] { state }, shape(background, border, true, radius, stroke));
		}
		states.addState(new int[0], shape(background, border, false, radius, stroke));
		view.setBackground(states);
	}

	private static GradientDrawable shape(ColorApplier background, ColorApplier border, boolean selected, float radius, int stroke) {
		GradientDrawable shape = new GradientDrawable();
		shape.setCornerRadius(radius);
		// Without a bg key the fill is transparent, so a border-only tag drops the former fill.
		shape.setColor(background == null ? Color.TRANSPARENT : background.getColor(selected));
		if (border != null) {
			shape.setStroke(stroke, border.getColor(selected));
		}
		return shape;
	}

	/**
	 * One template element: how it applies (bg, txt, brdr, icon) and its default and selected colours.
	 */
	public static class ColorApplier {

		final String mType;
		final int mColor;
		final int mSelectedColor;

		public ColorApplier(String type, int color, int selectedColor) {
			mType = type;
			mColor = color;
			mSelectedColor = selectedColor;
		}

		int getColor(boolean selected) {
			return selected ? mSelectedColor : mColor;
		}

		ColorStateList getColors() {
			// Same order as the background: selected states first, the default last, since the
			// first match wins.
			int[][] states = new int[SELECTED_STATES.length + 1][];
			int[] colors = new int[states.length];
			for (int i = 0; i < SELECTED_STATES.length; i++) {
				states[i] = new int[] { SELECTED_STATES[i] };
				colors[i] = mSelectedColor;
			}
			states[SELECTED_STATES.length] = new int[0];
			colors[SELECTED_STATES.length] = mColor;
			return new ColorStateList(states, colors);
		}
	}
}
