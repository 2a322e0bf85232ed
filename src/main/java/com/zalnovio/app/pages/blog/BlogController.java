package com.zalnovio.app.pages.blog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.blog.data.IBlogPageData;

/**
 * Page controller for blog pages: a list of the active feed's posts; a post opens its link in the
 * browser.
 */
public class BlogController extends BaseCmsPageController {

	public BlogController(IPageData pageData, Context context) {
		super(pageData, context);
	}

	@Override
	public Fragment getPageFragment() {
		return new BlogListFragment(this);
	}

	@Override
	public void onItemClicked(FragmentActivity activity, int pos, boolean forceExpantion) {
		IBlogPageData.IBlogFeedItemData post = (IBlogPageData.IBlogFeedItemData) getActiveFeed().getFeedItem(pos);
		if (post != null && !Utils.Strings.isBlankString(post.getLink())) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(post.getLink())));
		}
	}
}
