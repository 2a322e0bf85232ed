package com.zalnovio.app.pages.blog;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.data.IPageData;

/**
 * Page controller for blog pages: a list of the active feed's posts.
 */
public class BlogController extends BaseCmsPageController {

	public BlogController(IPageData pageData, Context context) {
		super(pageData, context);
	}

	@Override
	public Fragment getPageFragment() {
		// A new fragment on every call, each bound to this controller for the page's feeds.
		return new BlogListFragment(this);
	}
}
