/*
 * Turns a list of actions into icon buttons in a horizontal row. buildAction sorts a copy of the
 * list by descending priority, adds the first mDisplayLimit actions as icons and puts any rest
 * behind a single overflow button whose popup lists them by title; both paths call the action's
 * responder. setIsRtl and setActionDisplayLimit have to be called before buildAction, because
 * addButton reads mIsRtl as each button is added and the limit is read once per build.
 */
package com.zalnovio.app.views;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.IPageEnvironment.Action;

/**
 * The header's action buttons: the actions of highest priority show as icons, up to the display
 * limit, and the rest go into an overflow menu. Right to left mirrors the order.
 */
public class ActionsContainer extends LinearLayout {

	private boolean mIsRtl;
	/**
	 * Stays 0 until set, in which case no icons are shown and every action goes to the overflow
	 * menu.
	 */
	private int mDisplayLimit;

	public ActionsContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
	}

	public void setIsRtl(boolean isRtl) {
		mIsRtl = isRtl;
	}

	public void setActionDisplayLimit(int limit) {
		mDisplayLimit = limit;
	}

	/** Rebuilds the buttons from the actions; a press calls the action's responder. */
	public void buildAction(List<Action> actions) {
		removeAllViews();
		// Sorting a copy leaves the caller's list in its order; the overflow sublist taken below
		// is a view of this copy and stays reachable from the click listener.
		final List<Action> sorted = new ArrayList<Action>(actions);
		Collections.sort(sorted, new Comparator<Action>() {
			@Override
			public int compare(Action a, Action b) {
				// Higher priority comes first: for a of priority 5 and b of priority 2 this
				// returns 2 - 5 = -3, so a sorts before b; equal priorities keep their input order
				// because the sort is stable.
				return b.getActionPriority() - a.getActionPriority();
			}
		});
		// With a limit of 3 and 5 actions, 3 icons are shown and 2 go to the overflow; with a
		// limit of 3 and 2 actions, both are shown and no overflow button is added.
		int shown = Math.min(mDisplayLimit, sorted.size());
		for (int i = 0; i < shown; i++) {
			final Action action = sorted.get(i);
			ImageView button = addButton(action.getActionIcon(), title(action));
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					action.getActionResponder().onActionPressed(action);
				}
			});
		}
		if (shown < sorted.size()) {
			final List<Action> overflow = sorted.subList(shown, sorted.size());
			// The overflow button is added last, so in right-to-left mode, where each button is
			// inserted at the front, it ends up leftmost.
			addButton(android.R.drawable.ic_menu_more, null).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					PopupMenu menu = new PopupMenu(getContext(), v);
					for (int i = 0; i < overflow.size(); i++) {
						// Each item's id is its index in overflow, which is how the item click
						// listener below maps a menu item back to its action; the menu is rebuilt
						// on every press.
						menu.getMenu().add(0, i, i, title(overflow.get(i)));
					}
					menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							Action action = overflow.get(item.getItemId());
							action.getActionResponder().onActionPressed(action);
							return true;
						}
					});
					menu.show();
				}
			});
		}
	}

	private ImageView addButton(int icon, String description) {
		ImageView button = new ImageView(getContext());
		button.setImageResource(icon);
		button.setContentDescription(description);
		button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		int padding = Utils.UI.convertDpToPx(8);
		button.setPadding(padding, padding, padding, padding);
		// Each button is 48dp wide and fills the container's height, with 8dp of padding around
		// the icon.
		LayoutParams params = new LayoutParams(Utils.UI.convertDpToPx(48), LayoutParams.MATCH_PARENT);
		// Inserting every new button at index 0 reverses the visual order, so the highest priority
		// icon, added first, sits at the right edge.
		if (mIsRtl) {
			addView(button, 0, params);
		} else {
			addView(button, params);
		}
		return button;
	}

	private static String title(Action action) {
		return LocalizationManager.getInstance().getTranslatedString(action.getActionTitleKey(),
				action.getActionTitleOverride(), null);
	}
}
