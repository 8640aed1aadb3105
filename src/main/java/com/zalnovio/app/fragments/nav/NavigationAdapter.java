/*
 * Binds each page to a row or cell: ArrayAdapter inflates or reuses the view, then the page's
 * label and its icon url for this placement are set on that view.
 */
package com.zalnovio.app.fragments.nav;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.androidquery.AQuery;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.layout.LayoutApplier;

import java.util.List;

/**
 * The pages' labels and icons, one row or cell each, for the list, grid and sliding menu
 * navigation.
 */
public class NavigationAdapter extends ArrayAdapter<BasePageData> {

	/**
	 * Passed with each page's icon name to Utils.UI.getIconUrl to build the url of the icon shown.
	 */
	private final int mPlacement;

	public NavigationAdapter(Context context, int resource, int textViewResourceId, List<BasePageData> pages, int placement) {
		super(context, resource, textViewResourceId, pages);
		mPlacement = placement;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// Only a newly inflated view gets the layout colours; a recycled convertView already got
		// them on its first use.
		if (convertView == null) {
			LayoutApplier.getInstance().applyColors(view);
		}
		BasePageData page = getItem(position);
		AQuery aq = new AQuery(view);
		aq.id(R.id.list_item_text).text(page.getLabel());
		aq.id(R.id.list_item_img).image(Utils.UI.getIconUrl(mPlacement, page.getIcon()));
		return view;
	}
}
