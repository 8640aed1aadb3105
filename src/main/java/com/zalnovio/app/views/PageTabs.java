package com.zalnovio.app.views;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.R;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.BasePageController;

import java.util.List;

/**
 * The tab strip of a page with several tabs: one tab per title, the selected one marked; a click
 * selects that tab through the page's controller.
 */
public class PageTabs {

	/**
	 * Inflates the strip into the stub; a page with one tab or none gets no strip.
	 */
	public static void addPageTabs(View stub, final int pageIndex, final FragmentActivity activity, int selectedTab) {
		// The activity must be a ConduitFragAct, and the controller's titles are read before the
		// stub is checked.
		final BasePageController controller = ((ConduitFragAct) activity).getController(pageIndex);
		List<String> titles = controller.getPageData().getPageTabsTitles();
		// A ViewStub inflates only once, so the stub must not have been inflated before.
		if (stub == null || titles.size() < 2) {
			return;
		}
		ViewGroup container = (ViewGroup) ((ViewStub) stub).inflate().findViewById(R.id.page_tabs_container);
		LayoutInflater inflater = LayoutInflater.from(activity);
		for (int i = 0; i < titles.size(); i++) {
			View tab = inflater.inflate(R.layout.page_tab_item, container, false);
			((TextView) tab.findViewById(R.id.page_tab_item_text)).setText(titles.get(i));
			// A selectedTab outside the titles marks no tab.
			tab.setSelected(i == selectedTab);
			final int tabIndex = i;
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					controller.selectTab(activity, tabIndex);
				}
			});
			container.addView(tab);
		}
		// Colours are applied after all tabs are added, so each tab gets them.
		LayoutApplier.getInstance().applyColors(container);
	}
}
