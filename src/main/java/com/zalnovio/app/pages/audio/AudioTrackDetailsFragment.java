/*
 * Builds the detail view for one audio entry. It inflates a right-to-left or normal layout
 * depending on the app layout meta, loads the album cover, and shows a localized track number, the
 * title, the description and the writers. It then applies the layout colors to the whole view. The
 * entry and its position come from the inherited mEntry and mItemIndex fields.
 */
package com.zalnovio.app.pages.audio;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.data.AppData;
import com.zalnovio.app.fragments.PageDetailsFragment;
import com.zalnovio.app.layout.LayoutApplier;

import java.util.HashMap;

public class AudioTrackDetailsFragment extends PageDetailsFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LocalizationManager locManager = LocalizationManager.getInstance();
		View contentView = null;
		if(AppData.getInstance().getAppLayout().getMeta().isRtl()) {
			contentView = inflater.inflate(R.layout.audio_page_details_page_rtl, container, false);
		} else {
			contentView = inflater.inflate(R.layout.audio_page_details_page, container, false);
		}
		
		// The cast requires the page entry to be an AudioEntry.
		AudioPageData.AudioEntry pageEntry = (AudioPageData.AudioEntry) mEntry;
		// Album image
		ImageView albumImageView = (ImageView) contentView.findViewById(R.id.audio_page_details_page_album_image);
		
		AQuery aqDetails = new AQuery(getActivity(), getView());
		// The two true flags turn on memory and file caching, 0 asks for no downsampling, and the
		// default cover resource is the fallback image.
		aqDetails.id(albumImageView).image(pageEntry.getAlbumImageUrl(), true, true, 0, R.drawable.audio_album_default_cover);
		
		// Track name
		String trackName = pageEntry.getTitle();
		
		// Track index, padded to two digits
		String trackIndexString;
		// The number counts from 1 (the index plus one); 1 to 9 get a leading zero, for example
		// 7 becomes "07" and 12 stays "12".
		// Negative indexes are also prefixed.
		if((mItemIndex + 1) / 10 > 0) {
			trackIndexString = Integer.toString(mItemIndex + 1);
		} else {
			trackIndexString = "0" + Integer.toString(mItemIndex + 1);
		}
		TextView trackIndexTv = (TextView) contentView.findViewById(R.id.audio_page_details_page_track_index);
		HashMap<String, String> searchAndReplace = new HashMap<String, String>();
		// The value is substituted for the "number" key in the translated template.
		searchAndReplace.put("number", trackIndexString);
		trackIndexTv.setText(locManager.getTranslatedString("HtmlTextAudioTrackNumber", searchAndReplace));
		
		// Track name
		TextView trackNameTv = (TextView) contentView.findViewById(R.id.audio_page_details_page_track_title);
		trackNameTv.setText(trackName);
		// Track details
		TextView detailsTitle = (TextView) contentView.findViewById(R.id.audio_page_details_page_track_details_title);
		// Only the section title is hidden when the description is blank; the details text view
		// keeps whatever the layout gives it.
		if(Utils.Strings.isBlankString(pageEntry.getDescription())) {
			detailsTitle.setVisibility(View.GONE);
		} else {
			detailsTitle.setText(locManager.getTranslatedString("HtmlTextAudioDetails", null));
			TextView details = (TextView) contentView.findViewById(R.id.audio_page_details_page_track_details_text);
			details.setText(pageEntry.getDescription());
		}
		
		// Track writers
		TextView writersTitle = (TextView) contentView.findViewById(R.id.audio_page_details_page_track_writers_title);
		// Same rule as the details section: a blank author hides only the title.
		if(Utils.Strings.isBlankString(pageEntry.getAuthor())) {
			writersTitle.setVisibility(View.GONE);
		} else {
			writersTitle.setText(locManager.getTranslatedString("HtmlTextAudioWriters", null));
			TextView writers = (TextView) contentView.findViewById(R.id.audio_page_details_page_track_writers_text);
			writers.setText(pageEntry.getAuthor());
		}
		
		// Applied after all text is set, over the whole inflated view.
		LayoutApplier.getInstance().applyColors(contentView);
		return contentView;
	}
	
}
