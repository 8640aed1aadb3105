/*
 * Controls the about-us page: it supplies a new AboutUsFragment as the page content, allows
 * dual-pane display, reports usage by page id and label each time the page renders, and opens
 * AboutUsInfoFragment when asked.
 */
package com.zalnovio.app.pages.aboutus;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.zalnovio.app.PagesManager;
import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.pages.BasePageController;

public class AboutUsController extends BasePageController {
	public AboutUsController(BasePageData pageData, Context context) {
		super(pageData, context);
	}

	@Override
	public Fragment getPageFragment() {
		return new AboutUsFragment();
	}

	@Override
	protected boolean supportDualPaneDisplay(Fragment fragment) {
		return true;
	}

	@Override
	protected boolean renderUI(FragmentActivity activity, int tabIndex) {
		super.renderUI(activity, tabIndex);

		String pageId = super.getPageData().getId();
		String label = super.getPageData().getLabel();
		PagesManager.getInstance().reportUsage(pageId, label);

		return true;
	}

	public void openInfoFragment(FragmentActivity activity) {
		Fragment fragment = new AboutUsInfoFragment();
		FragmentTransaction ft = activity.getSupportFragmentManager()
				.beginTransaction();

		// The final flag is true only when the info fragment is not in multi-pane display; the
		// transaction begun above is handed uncommitted to the base controller's openListFragment.
		openListFragment(activity, fragment, true, ft,
				!isMultiPaneDisplay(activity, fragment));
	}
}
