package com.zalnovio.app.views;

import java.util.List;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;

/**
 * The header's drop-down list: a popup window holding a ListView of titles.
 */
public class PopupUtils {

	/** Shows the popup under the header, aligned with the anchor, or hides it when shown. */
	public static void handlePopupWindowDisplaying(PopupWindow popup, View anchor, View header) {
		// A null popup makes this a no-op.
		if (popup == null) {
			return;
		}
		// A second call on a showing popup closes it, so the header button toggles.
		if (popup.isShowing()) {
			popup.dismiss();
			return;
		}
		int[] anchorLoc = new int[2];
		int[] headerLoc = new int[2];
		anchor.getLocationOnScreen(anchorLoc);
		header.getLocationOnScreen(headerLoc);
		// Moves the popup from the anchor's bottom down to the header's bottom. For example,
		// anchor at y 40 with height 48 and header at y 24 with height 80 give 24 + 80 - 40 - 48 =
		// 16.
		popup.showAsDropDown(anchor, 0, headerLoc[1] + header.getHeight() - anchorLoc[1] - anchor.getHeight());
	}

	/** A popup listing the titles; a click reaches listener and closes the popup. */
	public static PopupWindow getPopupWindow(Context context, List<String> titles, boolean isRtl,
			final AdapterView.OnItemClickListener listener) {
		ListView list = (ListView) LayoutInflater.from(context).inflate(R.layout.action_bar_drop_down_list, null);
		list.setAdapter(new ArrayAdapter<String>(context,
				isRtl ? R.layout.action_bar_drop_down_item_rtl : R.layout.action_bar_drop_down_item_ltr, R.id.text, titles));
		// 240 dp wide and focusable, so it takes key events such as back.
		final PopupWindow popup = new PopupWindow(list, Utils.UI.convertDpToPx(240), ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A transparent background lets outside touches close the popup while the list layout
		// keeps its own look.
		popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popup.setOutsideTouchable(true);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The caller's listener runs before the popup closes.
				listener.onItemClick(parent, view, position, id);
				popup.dismiss();
			}
		});
		return popup;
	}
}
