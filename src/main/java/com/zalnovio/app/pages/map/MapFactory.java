package com.zalnovio.app.pages.map;

import java.util.ArrayList;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.zalnovio.app.Utils;

/**
 * Gives the map displays.
 */
public class MapFactory {

	/**
	 * A display that opens a marker in a maps app through a geo: intent; with several markers the
	 * user first picks one from a list titled with the page title. showMap returns null.
	 */
	public static IMapDisplay getExternalMapDisplay() {
		return new IMapDisplay() {
			@Override
			public Object showMap(final Activity activity, String pageTitle, final ArrayList<MapMarker> markers) {
				// Exactly one marker opens without asking. Zero markers show an empty list.
				if (markers.size() == 1) {
					open(activity, markers.get(0));
				} else {
					String[] labels = new String[markers.size()];
					for (int i = 0; i < labels.length; i++) {
						labels[i] = label(markers.get(i));
					}
					new AlertDialog.Builder(activity).setTitle(pageTitle).setItems(labels, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// which indexes labels, which are in the same order as markers.
							open(activity, markers.get(which));
						}
					}).show();
				}
				return null;
			}
		};
	}

	private static String label(IMapDisplay.MapMarker marker) {
		if (!Utils.Strings.isBlankString(marker.getTitle())) {
			return marker.getTitle();
		}
		// The label falls back from the title to the address, then to "lat,lng", such as
		// "1.5,2.5".
		return Utils.Strings.isBlankString(marker.getAddress()) ? marker.getLatitude() + "," + marker.getLongitude() : marker.getAddress();
	}

	private static void open(Activity activity, IMapDisplay.MapMarker marker) {
		String point = marker.getLatitude() + "," + marker.getLongitude();
		// The label is encoded so that spaces or brackets in it do not break the query. For
		// example, point 1.5,2.5 with the label Cafe gives geo:1.5,2.5?q=1.5,2.5(Cafe).
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + point + "?q=" + point + "(" + Uri.encode(label(marker)) + ")")));
	}
}
