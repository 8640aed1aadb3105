/*
 * Shows the app's pages as a grid of tiles and reports taps to the NavigationListener passed into
 * the constructor. onCreate reads the page list from AppData. onCreateView then builds a
 * NavigationAdapter over that list with grid placement and passes each tapped position to
 * onPageClicked unchanged. onResume tells the listener the navigation page is showing.
 */
package com.zalnovio.app.fragments.nav;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.data.AppData;
import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.layout.LayoutApplier;

import java.util.List;

public class GridFragment extends Fragment
{
	private NavigationListener mNavigationListener;
	/**
	 * Filled in onCreate, which runs before onCreateView builds the adapter from it.
	 */
	private List<BasePageData> mPages;
	
	public GridFragment(NavigationListener navigationListener)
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
		//get the root
		GridView grid = (GridView) inflater.inflate(R.layout.grid_layout, container, false);
		
		//create the adapter
		NavigationAdapter adapter = new NavigationAdapter(getActivity(), R.layout.grid_item_view, R.id.list_item_text, mPages, Utils.GRID_PLACEMENT);
		
		//set item click listener
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// The position is forwarded as is, with no mapping applied here.
				mNavigationListener.onPageClicked(position);
			}
		});
		
		//set the adapter
		grid.setAdapter(adapter);
		
		//apply the colors
		LayoutApplier.getInstance().applyColors(grid);
		
		//return the root
		return grid;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		// Runs on every resume, not only the first, so coming back to this fragment reports the
		// navigation display again.
		mNavigationListener.onNavigationPageDisplay();
	}
}
