package com.zalnovio.app.pages.reports;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.pages.BasePageController;

/**
 * The reports page: one form, shown by ReportsFragment, which asks for it itself.
 */
public class ReportsController extends BasePageController {

	public ReportsController(BasePageData pageData, Context context) {
		super(pageData, context);
	}

	@Override
	public Fragment getPageFragment() {
		// A new fragment on every call; the page data is not read here, as the fragment requests
		// the form itself.
		return new ReportsFragment();
	}
}
