package com.zalnovio.app.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.cplugins.Ads;
import com.zalnovio.app.data.AppData;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * The ads banner: shows the ad of its arguments (Ads.DISPLAY_TYPE, "content"), then each new one
 * in its place; a text ad shows its text, an image ad the image at its url.
 */
public class AdsFragment extends Fragment implements Ads.AdsListener {
	
	private TextView mTextAd;
	private ImageView mImageAd;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The right-to-left layout mirrors the banner for RTL apps.
		boolean isRtl = AppData.getInstance().getAppLayout().getMeta().isRtl();
		View view = inflater.inflate(isRtl ? R.layout.ad_layout_rtl : R.layout.ad_layout, container, false);
		mTextAd = (TextView) view.findViewById(R.id.textAdText);
		mImageAd = (ImageView) view.findViewById(R.id.imageAd);
		Bundle args = getArguments();
		// The arguments must be set before the view is made. The first ad is shown from them
		// before the view returns.
		onNewAd(args.getInt(Ads.DISPLAY_TYPE), args.getString("content"));
		return view;
	}
	
	/**
	 * Only valid once onCreateView has found the two views.
	 */
	@Override
	public void onNewAd(int type, String content) {
		// Any type other than DISPLAY_TYPE_IMAGE is shown as text.
		boolean isImage = (type == Ads.DISPLAY_TYPE_IMAGE);
		// Only one of the two views is visible at a time, so a later ad of the other type swaps
		// them.
		mTextAd.setVisibility(isImage ? View.GONE : View.VISIBLE);
		mImageAd.setVisibility(isImage ? View.VISIBLE : View.GONE);
		if (isImage) {
			ImageLoader.getInstance().displayImage(content, mImageAd);
		} else {
			mTextAd.setText(content);
		}
	}
}
