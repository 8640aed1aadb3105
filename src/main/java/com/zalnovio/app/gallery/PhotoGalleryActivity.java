/*
 * Shows a swipeable gallery built from parallel string arrays in the launching intent, with one
 * page per image url. The pager's current item is the shared index: swipes and the arrow buttons
 * change it, the page-change listener then refreshes the title, time and share button from that
 * position, and the share button reads the entries at the same position. Every array is indexed by
 * pager position, so each needs at least as many entries as ImageUrls.
 */
package com.zalnovio.app.gallery;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * The photos of ConduitFragAct.showGallery, one at a time from SelectedImageIndex, with the shown
 * photo's title and time. The arrows (or a swipe) move to the previous and next photo; the share
 * button, shown when the photo has share info, shares its ShareInfoTitles, ShareInfoSubjects and
 * ShareInfoTexts entries.
 */
public class PhotoGalleryActivity extends Activity implements View.OnClickListener {
	
	private ViewPager mPager;
	/**
	 * Parallel to the image urls: entry i belongs to page i.
	 */
	private String[] mTitles;
	private String[] mTimes;
	private String[] mShareInfoTitles;
	private String[] mShareInfoSubjects;
	private String[] mShareInfoTexts;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_gallery_act);
		
		Intent intent = getIntent();
		final String[] imageUrls = intent.getStringArrayExtra("ImageUrls");
		mTitles = intent.getStringArrayExtra("Titles");
		mTimes = intent.getStringArrayExtra("TimesArr");
		mShareInfoTitles = intent.getStringArrayExtra("ShareInfoTitles");
		mShareInfoSubjects = intent.getStringArrayExtra("ShareInfoSubjects");
		mShareInfoTexts = intent.getStringArrayExtra("ShareInfoTexts");
		
		findViewById(R.id.back_button).setOnClickListener(this);
		findViewById(R.id.next_button).setOnClickListener(this);
		findViewById(R.id.exit_button).setOnClickListener(this);
		findViewById(R.id.photo_gallery_share_button).setOnClickListener(this);
		
		mPager = (ViewPager) findViewById(R.id.pager);
		// Each page is a fresh ImageView filled by ImageLoader, and destroyItem removes it again,
		// so the pager holds only the pages it currently keeps.
		mPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return imageUrls.length;
			}
			
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView image = (ImageView) getLayoutInflater().inflate(R.layout.gallery_photo, container, false);
				ImageLoader.getInstance().displayImage(imageUrls[position], image);
				container.addView(image);
				return image;
			}
			
			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
			
			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}
		});
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showPhotoInfo(position);
			}
		});
		// setCurrentItem fires onPageSelected only when the item changes, so with the default
		// index 0 nothing would be shown; the direct call covers that case.
		int index = intent.getIntExtra("SelectedImageIndex", 0);
		mPager.setCurrentItem(index);
		showPhotoInfo(index);
	}
	
	private void showPhotoInfo(int position) {
		((TextView) findViewById(R.id.photo_title)).setText(mTitles[position]);
		((TextView) findViewById(R.id.photo_date)).setText(mTimes[position]);
		// PhotoGallery leaves a photo's share entries null when it has no share info.
		findViewById(R.id.photo_gallery_share_button).setVisibility(
				mShareInfoTexts[position] != null ? View.VISIBLE : View.INVISIBLE);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		int position = mPager.getCurrentItem();
		if (id == R.id.back_button) {
			// ViewPager clamps the index to its range, so back on the first photo or next on the
			// last leaves the pager where it is.
			mPager.setCurrentItem(position - 1);
		} else if (id == R.id.next_button) {
			mPager.setCurrentItem(position + 1);
		} else if (id == R.id.exit_button) {
			finish();
		} else if (id == R.id.photo_gallery_share_button) {
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			// The share goes as plain text to an app the user picks, with the shown photo's
			// subject and text, and its title heads the chooser.
			share.putExtra(Intent.EXTRA_SUBJECT, mShareInfoSubjects[position]);
			share.putExtra(Intent.EXTRA_TEXT, mShareInfoTexts[position]);
			startActivity(Intent.createChooser(share, mShareInfoTitles[position]));
		}
	}
}
