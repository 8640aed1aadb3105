/*
 * Starts the activity's photo gallery from the startGallery action. The script sends a start index
 * and an array of photo objects. These are split into seven parallel string arrays, one entry per
 * photo, and the gallery is shown on the UI thread.
 */
package com.zalnovio.app.cplugins;

import com.zalnovio.app.ConduitFragAct;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoGallery extends CordovaPlugin {
	private static final String START_GALLERY = "startGallery";
	private static final int ARG_INDEX = 0;
	private static final int ARG_PHOTOS_ARR = 1;
	private static final String LARGE_IMAGE_URL_KEY = "largeImage";
	private static final String TITLE_KEY = "title";
	private static final String PHOTO_TIME_KEY = "photoTime";
	private static final String SHARE_INFO_KEY = "shareInfo";
	private static final String SHARE_INFO_TITLE_KEY = "title";
	private static final String SHARE_INFO_SUBJECT_KEY = "emailSubject";
	private static final String SHARE_INFO_TEXT_KEY = "fbDesc";
	private static final Format sDateFormat = new SimpleDateFormat("d/M/yyyy HH:mm:ss", Locale.getDefault());
	
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		if(action.equals(START_GALLERY)){
			// Argument 0 is the start index and argument 1 the photo array; the method returns
			// true even for action names it does not handle.
			startGallery(args.getInt(ARG_INDEX),args.getJSONArray(ARG_PHOTOS_ARR));
		}
		return true;
	}
	
	private void startGallery(final int index, final JSONArray photosJsonArray) throws JSONException{
		final ConduitFragAct conduitFragAct = ((ConduitFragAct)cordova.getActivity());
		final int photosArrLen = photosJsonArray.length();
		final String[] imageUrls = new String[photosArrLen];
		final String[] titles = new String[photosArrLen];
		final String[] times = new String[photosArrLen];
		final String[] shareInfoTitles = new String[photosArrLen];
		final String[] shareInfoSubjects = new String[photosArrLen];
		final String[] shareInfoTexts = new String[photosArrLen];
		// Entry i of every array describes photo i, so all arrays share the input length; an empty
		// photo array gives empty arrays.
		for(int i=0;i<photosArrLen;i++){
			JSONObject photoObj = photosJsonArray.getJSONObject(i);
			imageUrls[i] = photoObj.optString(LARGE_IMAGE_URL_KEY);
			// isNull is true for a missing key and for a JSON null alike, so both give an empty
			// title.
			titles[i] = photoObj.isNull(TITLE_KEY) ? "" : photoObj.optString(TITLE_KEY);
			// A missing photoTime defaults to -1, which convertToString turns into an empty
			// string.
			times[i] = convertToString(photoObj.optLong(PHOTO_TIME_KEY, -1));
			JSONObject shareInfo = photoObj.optJSONObject(SHARE_INFO_KEY);
			// Without shareInfo, the three share entries for that photo stay null rather than
			// empty.
			if (shareInfo != null) {
				shareInfoTitles[i] = shareInfo.isNull(SHARE_INFO_TITLE_KEY) ? "" : shareInfo.optString(SHARE_INFO_TITLE_KEY);
				shareInfoSubjects[i] = shareInfo.isNull(SHARE_INFO_SUBJECT_KEY) ? "" : shareInfo.optString(SHARE_INFO_SUBJECT_KEY);
				shareInfoTexts[i] = shareInfo.isNull(SHARE_INFO_TEXT_KEY) ? "" : shareInfo.optString(SHARE_INFO_TEXT_KEY);
			}
		}
		// The arrays are filled on the calling thread first; only showGallery runs on the UI
		// thread.
		conduitFragAct.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				conduitFragAct.showGallery(index, imageUrls, titles, times, shareInfoTitles, shareInfoSubjects, shareInfoTexts);
			}
		});
	}
	/**
	 * The time is in seconds and is multiplied by 1000 for Date's milliseconds, so 90 becomes
	 * 90000. A value of -1 gives an empty string.
	 */
	private String convertToString(long time) {
		return (time != -1) ? sDateFormat.format(new Date(time * 1000)) : "";
	}
}
