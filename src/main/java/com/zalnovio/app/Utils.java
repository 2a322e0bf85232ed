package com.zalnovio.app;

import java.util.HashMap;

import org.json.JSONObject;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.gallery.GalleryActivity;

/**
 * Static helpers shared by the whole app: logging, strings, bitmaps, view helpers, relative times
 * and navigation. init must run once with the application context before convertDpToPx is used.
 */
public class Utils {

	/**
	 * 1 until init, so before init convertDpToPx returns the dp value rounded.
	 */
	private static float sDensity = 1f;

	public static void init(Context context) {
		sDensity = context.getResources().getDisplayMetrics().density;
	}

	/** Called by AppEngine; nothing reads the version. */
	public static void setApplicationVersion(String version) {
	}

	/**
	 * Wraps android.util.Log; a null message is logged as "null" instead of throwing.
	 */
	public static class Log {

		private static String msg(String message) {
			return message == null ? "null" : message;
		}

		public static void v(String tag, String message) {
			android.util.Log.v(tag, msg(message));
		}

		public static void d(String tag, String message) {
			android.util.Log.d(tag, msg(message));
		}

		public static void i(String tag, String message) {
			android.util.Log.i(tag, msg(message));
		}

		public static void w(String tag, String message, Throwable t) {
			android.util.Log.w(tag, msg(message), t);
		}

		public static void e(String tag, String message) {
			android.util.Log.e(tag, msg(message));
		}

		public static void e(String tag, String message, Throwable t) {
			android.util.Log.e(tag, msg(message), t);
		}
	}

	public static class Strings {

		/** True for null, empty or whitespace-only strings. */
		public static boolean isBlankString(String s) {
			return s == null || s.trim().length() == 0;
		}
	}

	public static class Images {

		/** The largest power of two that keeps both sides at least the requested size. */
		public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
			int sampleSize = 1;
			// Halves only while both sides stay at or above the request. Example: 2000x1000 for
			// 400x300 gives 2, because at 4 the height 250 is below 300.
			while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
				sampleSize *= 2;
			}
			return sampleSize;
		}

		/** A width or height of -1 is computed from the other one, keeping the aspect ratio. */
		public static Bitmap scaleImage(Bitmap bmp, int width, int height, boolean filter) {
			if (width < 0) {
				// Example: 800x400 with height 200 gives width 400. max(1, ...) keeps tiny results
				// from becoming 0, which createScaledBitmap rejects.
				width = Math.max(1, Math.round(bmp.getWidth() * (float) height / bmp.getHeight()));
			} else if (height < 0) {
				height = Math.max(1, Math.round(bmp.getHeight() * (float) width / bmp.getWidth()));
			}
			return Bitmap.createScaledBitmap(bmp, width, height, filter);
		}
	}

	public static class UI {

		/** Screen size in pixels, taken from dm when given, else from the activity's display. outSize is unused. */
		public static Point getScreenDimensions(Activity activity, Point outSize, DisplayMetrics dm) {
			// A given dm is used as it is; the display is not queried.
			if (dm == null) {
				dm = new DisplayMetrics();
				activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			}
			return new Point(dm.widthPixels, dm.heightPixels);
		}

		public static int convertDpToPx(float dp) {
			// Example: 24 dp at density 2.0 gives 48 px.
			return Math.round(dp * sDensity);
		}

		/** Loads url into the view with cache and fade-in; cornerRadiusDp is the corner radius in dp. */
		public static void setImage(ImageView view, String url, int cornerRadiusDp) {
			ImageOptions options = new ImageOptions();
			options.memCache = true;
			options.fileCache = true;
			// AQuery's round option takes pixels, so the dp radius is converted first.
			options.round = convertDpToPx(cornerRadiusDp);
			options.animation = AQuery.FADE_IN_NETWORK;
			new AQuery(view).image(url, options);
		}

		/**
		 * Scales the bitmap to the width dimension, crops it (centered) to the maximum height
		 * dimension and draws a play mark on it when it shows a video. Null gives null.
		 */
		public static Bitmap getBitmap(Resources res, Bitmap bm, int widthDimenId, int maxHeightDimenId, boolean hasVideo) {
			if (bm == null) {
				return null;
			}
			int width = res.getDimensionPixelSize(widthDimenId);
			int maxHeight = res.getDimensionPixelSize(maxHeightDimenId);
			// -1 makes the height follow the aspect ratio at the target width.
			Bitmap scaled = Images.scaleImage(bm, width, -1, true);
			if (scaled.getHeight() > maxHeight) {
				// Crops the middle. Example: height 900 with max 600 starts at y 150.
				scaled = Bitmap.createBitmap(scaled, 0, (scaled.getHeight() - maxHeight) / 2, width, maxHeight);
			}
			return hasVideo ? drawPlayOnBitmap(scaled) : scaled;
		}

		/** A copy of bm with a round play mark in its center; null gives null. */
		public static Bitmap drawPlayOnBitmap(Bitmap bm) {
			if (bm == null) {
				return null;
			}
			// Draws into a new ARGB_8888 bitmap, so bm itself is not drawn on.
			Bitmap out = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(out);
			canvas.drawBitmap(bm, 0, 0, null);
			float cx = out.getWidth() / 2f, cy = out.getHeight() / 2f;
			// The radius is 80% of half the shorter side, capped at 24 dp. Example: 100x60 at
			// density 2 gives min(24, 48) = 24 px.
			float r = Math.min(Math.min(cx, cy) * 0.8f, convertDpToPx(24));
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			// 0x99 alpha draws the circle as roughly 60% opaque black.
			paint.setColor(0x99000000);
			canvas.drawCircle(cx, cy, r, paint);
			Path triangle = new Path();
			// The triangle points right: its back edge is 0.35r left of centre and r tall, its tip
			// 0.55r right.
			triangle.moveTo(cx - r * 0.35f, cy - r * 0.5f);
			triangle.lineTo(cx + r * 0.55f, cy);
			triangle.lineTo(cx - r * 0.35f, cy + r * 0.5f);
			triangle.close();
			paint.setColor(0xFFFFFFFF);
			canvas.drawPath(triangle, paint);
			return out;
		}

		/**
		 * Moves every colour key of the row's views to the given content type, e.g. "contTypeA" turns
		 * "clr_contTypeB_text" into "clr_contTypeA_text", so LayoutApplier colours the row by type.
		 */
		public static void changeContType(ViewGroup row, String contType) {
			for (int i = 0; i < row.getChildCount(); i++) {
				View child = row.getChildAt(i);
				if (child.getTag() instanceof String) {
					// [^_ ]* matches the old type up to the next underscore. Tags without
					// "clr_contType" are left as they are, and every match in a tag is replaced.
					child.setTag(((String) child.getTag()).replaceAll("clr_contType[^_ ]*_", "clr_" + contType + "_"));
				}
				if (child instanceof ViewGroup) {
					changeContType((ViewGroup) child, contType);
				}
			}
		}

		/**
		 * Shows the share button of a header (the layout's share_button_view_stub, inflated on the
		 * first call) that opens the share chooser; without share info the button is hidden.
		 */
		public static void addShareButton(final SocialInfo info, AQuery headerAq, final Activity activity, final JSONObject overrideTranslation) {
			// After the first inflate this id no longer finds a ViewStub, so the instanceof check
			// below prevents inflating twice.
			View stub = headerAq.id(R.id.share_button_view_stub).getView();
			if (info == null) {
				headerAq.id(R.id.share_button_container).gone();
				return;
			}
			if (stub instanceof ViewStub) {
				((ViewStub) stub).setLayoutResource(LocalizationManager.getInstance().isRtl() ? R.layout.button_share_rtl : R.layout.button_share);
				((ViewStub) stub).inflate();
			}
			final String text = LocalizationManager.getInstance().getTranslatedString("HtmlTextShareButtonText", overrideTranslation, null);
			headerAq.id(R.id.share_button_text).text(text);
			headerAq.id(R.id.share_button_container).visible().clicked(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openShareIntent(info, text, activity, overrideTranslation);
				}
			});
		}

		/** Opens the share chooser; a null shareText titles it with the translated share text. */
		public static void openShareIntent(SocialInfo info, String shareText, Activity activity, JSONObject overrideTranslation) {
			if (shareText == null) {
				shareText = LocalizationManager.getInstance().getTranslatedString("HtmlTextShareButtonText", overrideTranslation, null);
			}
			// info must not be null here.
			share(activity, shareText, info.getEmailSubject(), info.getTitle(), info.getFbDesc(), info.getLink());
		}

		/** ACTION_SEND chooser with the e-mail subject; the text is the non-blank parts, one a line. */
		public static void share(Activity activity, String chooserTitle, String emailSubject, String... textParts) {
			StringBuilder text = new StringBuilder();
			for (String part : textParts) {
				if (!Strings.isBlankString(part)) {
					// A newline goes only between kept parts. Example: "A", " ", "B" gives "A\nB".
					text.append(text.length() > 0 ? "\n" : "").append(part);
				}
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
			intent.putExtra(Intent.EXTRA_TEXT, text.toString());
			activity.startActivity(Intent.createChooser(intent, chooserTitle));
		}
	}

	public static class DateTime {

		/**
		 * Seconds per year (365 days), month (30 days), week, day, hour and minute, largest first,
		 * so the first unit with a count of at least 1 wins.
		 */
		private static final long[] UNIT_SECONDS = {31536000, 2592000, 604800, 86400, 3600, 60};
		private static final String[] UNIT_KEYS = {"Year", "Month", "Week", "Day", "Hour", "Minute"};

		/**
		 * Relative time of an epoch time in seconds, through the translations (override first):
		 * "HtmlTextTimeAgoNow" under a minute, else "HtmlTextTimeAgo" + unit for one unit and
		 * "HtmlTextTimeAgo" + unit + "s" with {number} for more, units Minute, Hour, Day, Week,
		 * Month, Year.
		 */
		public static String toTimeAgo(long seconds, JSONObject override) {
			// Times in the future clamp to 0 and give "now". Example: 90000 s ago gives count 1
			// day and "HtmlTextTimeAgoDay"; 10800 s gives "HtmlTextTimeAgoHours" with number 3.
			long diff = Math.max(0, System.currentTimeMillis() / 1000 - seconds);
			LocalizationManager loc = LocalizationManager.getInstance();
			for (int i = 0; i < UNIT_SECONDS.length; i++) {
				long count = diff / UNIT_SECONDS[i];
				if (count == 1) {
					return loc.getTranslatedString("HtmlTextTimeAgo" + UNIT_KEYS[i], override, null);
				}
				if (count > 1) {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("number", loc.formatNumber((int) count));
					return loc.getTranslatedString("HtmlTextTimeAgo" + UNIT_KEYS[i] + "s", override, params);
				}
			}
			return loc.getTranslatedString("HtmlTextTimeAgoNow", override, null);
		}
	}

	public static class Navigation {

		/**
		 * Opens the gallery at index start. Each array is per picture; all but urls may be null.
		 */
		public static void showGallery(Activity activity, int start, String[] urls, String[] titles, String[] messages,
				String[] dates, String[] shareTitles, String[] emailSubjects, String[] fbDescs) {
			// Each array goes as its own extra, and GalleryActivity reads them by the same index.
			Intent intent = new Intent(activity, GalleryActivity.class);
			intent.putExtra(GalleryActivity.EXTRA_START, start);
			intent.putExtra(GalleryActivity.EXTRA_URLS, urls);
			intent.putExtra(GalleryActivity.EXTRA_TITLES, titles);
			intent.putExtra(GalleryActivity.EXTRA_MESSAGES, messages);
			intent.putExtra(GalleryActivity.EXTRA_DATES, dates);
			intent.putExtra(GalleryActivity.EXTRA_SHARE_TITLES, shareTitles);
			intent.putExtra(GalleryActivity.EXTRA_EMAIL_SUBJECTS, emailSubjects);
			intent.putExtra(GalleryActivity.EXTRA_FB_DESCS, fbDescs);
			activity.startActivity(intent);
		}
	}
}
