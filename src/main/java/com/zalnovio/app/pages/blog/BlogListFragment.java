/*
 * Shows one blog feed tab as a scrolling list, built on the shared page-list fragment. onCreate
 * reads the page layout number from the page data, builds the layout map, and wraps a blog-entry
 * adapter in a ListPageAdapter that shows a loading footer while the feed has more items. The
 * adapter picks one of several row layouts per position, with a special first row when the page
 * layout is 0, and caches row views in a holder. onCreateView adds the tab strip and enables
 * single selection in multi-pane mode.
 */
package com.zalnovio.app.pages.blog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.fragments.PageListFragment;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.views.PageTabs;

import java.util.ArrayList;
import java.util.List;

public class BlogListFragment extends PageListFragment{
	
	/**
	 * Caches a row's child views so a recycled row needs no further findViewById calls. It is
	 * stored as a keyed tag on the row root.
	 */
	private static class BlogViewHolder{
		TextView entryTitle;
		TextView entryDescription;
		ImageView entryImage;
		TextView entryTime;
	}
	
	private class BlogPageAdapter extends ArrayAdapter<BlogPageData.BlogEntry>{

		private AQuery mListAq = new AQuery(getContext());
		
		// view type used for the first item when the page layout is 0
		private static final int TYPE_FIRST = 2;
		
		public BlogPageAdapter(Context context, int textViewResourceId,
				List<BlogPageData.BlogEntry> objects) {
			super(context, textViewResourceId, objects);
		}
		
		/**
		 * With page layout 0, position 0 uses the layout stored under key 2. For example, position
		 * 0 gets blog_page_list_item_2 while position 1 gets blog_page_list_item_0. Other page
		 * layouts use mPageLayoutId for every row.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BlogViewHolder holder;
			int layout = mPageLayoutId;
			int type = mPageLayout;
			
			if(position == 0 && mPageLayout == 0){
				type = TYPE_FIRST;
				layout = mLayouts.get(TYPE_FIRST);
			}
			
			BlogPageData.BlogEntry entry = getItem(position);
			
			// Inflation, holder setup, layout processing and coloring run only for new rows. A
			// recycled row reuses its holder, so the list must hand back only rows of a matching
			// view type.
			if(convertView == null){
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				convertView = inflater.inflate(layout, null);
				
				holder = new BlogViewHolder();
				holder.entryTitle = (TextView)convertView.findViewById(R.id.blog_item_title);
				holder.entryDescription = (TextView)convertView.findViewById(R.id.blog_item_description);
				holder.entryImage = (ImageView)convertView.findViewById(R.id.blog_item_image);
				holder.entryTime = (TextView)convertView.findViewById(R.id.blog_item_date);
				
				convertView.setTag(R.id.blog_page_list_item_root, holder);
				processViewAccordingToLayout((ViewGroup)convertView);
				LayoutApplier.getInstance().applyColors(convertView);
			} else{
				holder = (BlogViewHolder)convertView.getTag(R.id.blog_page_list_item_root);
			}
			
			// One AQuery instance is re-pointed at each row instead of being created per call.
			AQuery aq = mListAq.recycle(convertView);
			
			aq.id(holder.entryTitle).text(entry.getTitle());
			aq.id(holder.entryDescription).text(entry.getDescription());
			aq.id(holder.entryTime).text(Utils.DateTime.toTimeAgo(entry.getTime()));
			
			//image
			if (Utils.Strings.isBlankString(entry.getImageUrl())) {
				holder.entryImage.setVisibility(View.GONE);
			} else {
				holder.entryImage.setVisibility(View.VISIBLE);
		        // While the list is scrolling fast, shouldDelay returns true and only a
		        // placeholder with a 0.75 aspect ratio is set, and the image loads later.
		        if (aq.shouldDelay(position, convertView, parent, entry.getImageUrl())) {
		        	aq.id(holder.entryImage).image(null, 0.75F);
		        } else
		        {
		        	// The row type picks the image handling: types 0 and 2 to 5 load the URL with
		        	// a fade-in, and type 6 always shows the placeholder only.
		        	switch(type){
		    		case 0:
		    			if(entry.getImageUrl()==null){
		    				aq.id(holder.entryImage).width(0);
		    			} else{
		    				aq.id(holder.entryImage).image(entry.getImageUrl(), true, true, 0, 0, null, AQuery.FADE_IN_NETWORK);
		    			}
		    			break;
		    		case 2:
		    		case 3:
		    		case 4:
		    		case 5:
		    			aq.id(holder.entryImage).image(entry.getImageUrl(), true, true, 0, 0, null, AQuery.FADE_IN_NETWORK);
		    			break;
		    		case 6:
		    			aq.id(holder.entryImage).image(null, 0.75F);
		    			break;
		    		}
		        }
			}

			return convertView;
		}
		
		/**
		 * Page layout 0 adds one view type for the special first row.
		 */
		@Override
	    public int getViewTypeCount() {
	        return (mPageLayout == 0) ? super.getViewTypeCount()+1 : super.getViewTypeCount();
	    }

	    @Override
	    public int getItemViewType(int position) {
	        return (mPageLayout == 0) ? ((position == 0) ? TYPE_FIRST : super.getItemViewType(position)) : super.getItemViewType(position);
	    }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		BaseCmsPageController controller = (BaseCmsPageController)
				((ConduitFragAct)getActivity()).getController(mPageIndex);

		BlogPageData pageData = (BlogPageData) controller.getPageData();
		// mPageLayout is set before parseLayouts runs and before any row is created, since getView
		// reads it for every row.
		mPageLayout = pageData.getPageLayout();
		
		parseLayouts();
		
		ArrayList<BlogPageData.BlogEntry> listData = (ArrayList<BlogPageData.BlogEntry>)mPageListData.getItems();
		
		BlogPageAdapter blogAdapter = 
				 new BlogPageAdapter(getActivity(),
						R.id.blog_item_title, listData);
		
		// The footer row with a loading indicator is shown only while the feed is not at its end.
		mAdapter = new ListPageAdapter(getActivity(), blogAdapter,
				R.layout.list_footer_loading_indicator, !mPageListData.isEOF());
		
		setListAdapter(mAdapter);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = super.onCreateView(inflater, container, savedInstanceState);
		PageTabs.addPageTabs(root.findViewById(R.id.page_tabs_view_stub),
				mPageIndex, getActivity(), mTabIndex);
		// In multi-pane mode the list keeps one row checked, so the entry shown in the detail pane
		// stays marked.
		if(mMultiPaneSupport)
			mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		return root;
	}
	
	/**
	 * Maps each page layout number to its LTR or RTL row resource. Key 1 has no entry, and 0 is
	 * the default layout.
	 */
	@Override
	protected void createLayoutsMap() {
		mDefaultLayout = 0;
		
		mLayouts.put(0, mIsRtl ? R.layout.blog_page_list_item_0_rtl :
				R.layout.blog_page_list_item_0);
		mLayouts.put(2, mIsRtl ? R.layout.blog_page_list_item_2_rtl :
				R.layout.blog_page_list_item_2);
		mLayouts.put(3, mIsRtl ? R.layout.blog_page_list_item_3_rtl :
				R.layout.blog_page_list_item_3);
		mLayouts.put(4, mIsRtl ? R.layout.blog_page_list_item_4_rtl :
				R.layout.blog_page_list_item_4);
		mLayouts.put(5, mIsRtl ? R.layout.blog_page_list_item_5_rtl :
				R.layout.blog_page_list_item_5);
		mLayouts.put(6, mIsRtl ? R.layout.blog_page_list_item_6_rtl :
				R.layout.blog_page_list_item_6);
	}
	
	@Override
	public void setMultiPaneDisplay(boolean value) {
		mMultiPaneSupport = value;
	}
}
