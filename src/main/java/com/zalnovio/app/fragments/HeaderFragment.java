/*
 * Builds the app header from AppData's Header and lets other fragments place a refresh button and
 * a home button in its side containers. onCreateView inflates the layout and sets text or image
 * visibility by header type. onViewCreated adds the home button for sliding-menu navigation and
 * loads the header image. The side of each button follows the RTL flag: refresh goes right in
 * left-to-right layouts and left in RTL, the home button the opposite. Each add first removes an
 * earlier button of its kind, and each remove looks in the same container its add used.
 */
package com.zalnovio.app.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.R;
import com.zalnovio.app.data.AppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

public class HeaderFragment extends Fragment {
	private static final float HEADER_TEXT_SIZE = 20.0f;
	/**
	 * Set in onCreateView; the add and remove methods rely on it, so they need the view created
	 * first.
	 */
	private AQuery aq;
	private AQuery mRefreshButton = null;
	private AQuery mHomeButton = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.header, container,false);
		aq = new AQuery(getActivity(), rl);
		
		AQuery headerLabel = aq.find(R.id.header_text);
		AQuery headerImage = aq.find(R.id.header_img);
		AppData.Header headerData = AppData.getInstance().getHeader();
		// Other type values, including text-and-image, change no visibility here.
		switch (headerData.getType()) {
			case AppData.Header.HEADER_TYPE_IMAGE:
				headerLabel.invisible();
				headerImage.visible();
				break;
	
			case AppData.Header.HEADER_TYPE_TEXT:
				headerImage.invisible();
				headerLabel.visible().text(headerData.getContent()).textSize(HEADER_TEXT_SIZE);
				break;
		}
		LayoutApplier.getInstance().applyColors(rl);
		return rl;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		if(AppData.getInstance().getNavigationType() == AppData.NAV_SLIDING_MENU){
	    	// Sliding-menu navigation gets its home button as soon as the view exists; the click
	    	// goes to the activity's home-page handler.
	    	addHomeButton(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((ConduitFragAct) getActivity()).onHomePageButtonPressed();
				}
			});
		}
		
		AppData.Header headerData = AppData.getInstance().getHeader();
		AQuery headerImage = aq.find(R.id.header_img);
		final ImageView headerIv = headerImage.getImageView();
		final DisplayMetrics displayMetric = getResources().getDisplayMetrics();
		
		// The header content is passed as the image URI whatever the header type is.
		ImageLoader.getInstance().loadImage(headerData.getContent(), new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				// Bitmap pixel sizes are treated as dp: a 100 px high bitmap at density 2.0 gives
				// a minimum height of 200 px.
				headerIv.setMinimumHeight((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, loadedImage.getHeight(), displayMetric));
				headerIv.setMinimumWidth((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, loadedImage.getWidth(), displayMetric));
				headerIv.setImageBitmap(loadedImage);
			}
		});
	}

	public void addRefreshButton(android.view.View.OnClickListener onClickListener) {
		
		if (mRefreshButton != null){
			removeRefreshButton();
		}
		
		// RTL puts refresh in the left container; removeRefreshButton repeats this choice to find
		// it again.
		boolean isRtl = AppData.getInstance().getAppLayout().getMeta().isRtl();
		int layoutId;
		if (isRtl){
			layoutId = R.id.header_left_layout;
		}else{
			layoutId = R.id.header_right_layout;
		}
		
		LinearLayout buttonsContainer = (LinearLayout)aq.find(layoutId).getView();
		// A new ImageView is made on each add, so the old one must be removed first or both would
		// show.
		mRefreshButton = new AQuery(new ImageView(getActivity()));
		mRefreshButton.image(R.drawable.refresh).clicked(onClickListener);
		buttonsContainer.addView(mRefreshButton.getView());
	}

	public void removeRefreshButton() {
		if (mRefreshButton != null){
			boolean isRtl = AppData.getInstance().getAppLayout().getMeta().isRtl();
			int layoutId;
			if (isRtl){
				layoutId = R.id.header_left_layout;
			}else{
				layoutId = R.id.header_right_layout;
			}
			
			LinearLayout buttonsContainer = (LinearLayout)aq.find(layoutId).getView();
			buttonsContainer.removeView(mRefreshButton.getView());
			mRefreshButton = null;
		}
	}
	
	public void addHomeButton(android.view.View.OnClickListener onClickListener){
		
		if (mHomeButton != null){
			removeHomeButton();
		}		
			
		int navigationType = AppData.getInstance().getNavigationType();
		// Tab and top-tab navigation get no home button, and mHomeButton stays null.
		if (navigationType == AppData.NAV_GRID || navigationType == AppData.NAV_LIST || navigationType == AppData.NAV_SLIDING_MENU){
					
			boolean isRtl = AppData.getInstance().getAppLayout().getMeta().isRtl();
			int layoutId;
			if (isRtl){
				layoutId = R.id.header_right_layout;
			}else{
				layoutId = R.id.header_left_layout;
			}
			
			LinearLayout buttonsContainer = (LinearLayout)aq.find(layoutId).getView();
			ImageView homeButtonView = new ImageView(getActivity());
			// Padding is in raw pixels, not dp.
			homeButtonView.setPadding(8, 8, 8, 8);
			mHomeButton = new AQuery(homeButtonView);
			// Grid navigation shows the grid icon; list and sliding menu both show the list icon.
			int resId = (navigationType == AppData.NAV_GRID) ? R.drawable.grid : R.drawable.list;
			mHomeButton.image(resId).clicked(onClickListener);
			buttonsContainer.addView(mHomeButton.getView());
		}
	}
	
    public void removeHomeButton() {
    	
		// Does nothing when no home button is shown, so repeated calls from the web view fragment
		// are harmless.
		if (mHomeButton != null){
			boolean isRtl = AppData.getInstance().getAppLayout().getMeta().isRtl();
			int layoutId;
			if (isRtl){
				layoutId = R.id.header_right_layout;
			}else{
				layoutId = R.id.header_left_layout;
			}
			
			LinearLayout buttonsContainer = (LinearLayout)aq.find(layoutId).getView();
			buttonsContainer.removeView(mHomeButton.getView());
			mHomeButton = null;
		}
    }	
}
