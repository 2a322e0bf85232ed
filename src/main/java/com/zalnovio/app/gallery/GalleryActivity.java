/*
 * Shows one picture per pager page. The picture URLs and the title, message and date arrays are
 * read from the intent by position. Pages are inflated as the pager asks for them and removed when
 * it drops them. The share button passes the current position's entries of the share arrays,
 * together with the picture URL as the link.
 */
package com.zalnovio.app.gallery;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;

/**
 * Shows pictures one at a time in a pager, each with its title, message and date, and shares the
 * current one. Started by Utils.Navigation.showGallery; the extras are parallel String arrays.
 */
public class GalleryActivity extends Activity {

	public static final String EXTRA_START = "start";
	public static final String EXTRA_URLS = "urls";
	public static final String EXTRA_TITLES = "titles";
	public static final String EXTRA_MESSAGES = "messages";
	public static final String EXTRA_DATES = "dates";
	public static final String EXTRA_SHARE_TITLES = "shareTitles";
	public static final String EXTRA_EMAIL_SUBJECTS = "emailSubjects";
	public static final String EXTRA_FB_DESCS = "fbDescs";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_gallery_act);
		// The "urls" extra is required, and its length sets the page count; every other array
		// extra that is present must be at least that long.
		final String[] urls = getIntent().getStringArrayExtra(EXTRA_URLS);
		final ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return urls.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the page view itself as the pager's key, so the key and
				// the view are compared directly.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View page = LayoutInflater.from(GalleryActivity.this).inflate(R.layout.gallery_photo, container, false);
				AQuery aq = new AQuery(page);
				aq.id(R.id.image).image(urls[position], true, true);
				// Title, message and date at this position are hidden when blank or when their
				// array is missing.
				text(aq, R.id.photo_title, EXTRA_TITLES, position);
				text(aq, R.id.description, EXTRA_MESSAGES, position);
				text(aq, R.id.photo_date, EXTRA_DATES, position);
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		// Without a "start" extra, the pager opens at the first picture.
		pager.setCurrentItem(getIntent().getIntExtra(EXTRA_START, 0));
		findViewById(R.id.photo_gallery_share_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the pager's current position when tapped, so the share matches the picture
				// on screen after swiping.
				int i = pager.getCurrentItem();
				Utils.UI.share(GalleryActivity.this,
						LocalizationManager.getInstance().getTranslatedString("HtmlTextShareButtonText", null, null),
						item(EXTRA_EMAIL_SUBJECTS, i), item(EXTRA_SHARE_TITLES, i), item(EXTRA_FB_DESCS, i), item(EXTRA_URLS, i));
			}
		});
	}

	/** Entry i of the array extra, or null when the array is missing. */
	private String item(String extra, int i) {
		// Reads the intent on every call, so each lookup sees the extras as they were passed to
		// the activity.
		String[] values = getIntent().getStringArrayExtra(extra);
		return values != null ? values[i] : null;
	}

	private void text(AQuery aq, int viewId, String extra, int i) {
		String value = item(extra, i);
		if (Utils.Strings.isBlankString(value)) {
			aq.id(viewId).gone();
		} else {
			aq.id(viewId).visible().text(value);
		}
	}
}
