/*
 * Shows the app's pages as a vertical list and forwards the clicked row position to the
 * NavigationListener passed into the constructor. onCreate reads the page list from AppData.
 * onCreateView picks a right-to-left or left-to-right row layout from the layout meta, wraps the
 * pages in a NavigationAdapter with list placement, and applies colors to the root. onResume
 * reports each display of the navigation page.
 */
package com.zalnovio.app.fragments.nav;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.data.AppData;
import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.layout.LayoutApplier;

import java.util.List;

public class ListNavigationFragment extends ListFragment
{
	private NavigationListener mNavigationListener;
	private List<BasePageData> mPages;
	
	public ListNavigationFragment(NavigationListener navigationListener)
	{
		mNavigationListener = navigationListener;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		mPages = AppData.getInstance().getPages();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		//determine the item layout
		boolean isRtl = AppData.getInstance().getAppLayout().getMeta().isRtl();
		// Only the row layout changes for RTL, and the same mPages list goes to the adapter in
		// both cases.
		int resId = isRtl ? R.layout.list_item_view_rtl : R.layout.list_item_view_ltr;
		
		//get the root
		LinearLayout root = (LinearLayout) inflater.inflate(R.layout.list_layout, container, false);
		
		//create the adapter
		NavigationAdapter adapter = new NavigationAdapter(getActivity(), resId, R.id.list_item_text, mPages, Utils.LIST_PLACEMENT);
		
		//apply the colors
		LayoutApplier.getInstance().applyColors(root);
		
		//set the list adapter
		setListAdapter(adapter);
		
		//return the root
		return root;
	}
	
	@Override
	public void onListItemClick(ListView listView, View view, int position, long id)
	{
		// The row position is forwarded without any RTL remapping, because RTL changes only the
		// row layout and not the list passed in.
		mNavigationListener.onPageClicked(position);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		mNavigationListener.onNavigationPageDisplay();
	}
}
