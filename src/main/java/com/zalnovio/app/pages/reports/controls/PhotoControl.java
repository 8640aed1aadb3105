/*
 * Lets the user attach up to four images to a report field. Each slot is picked from a camera or
 * the gallery, previewed, then downsampled and re-encoded as a PNG temp file, and sent through the
 * generic page request. The reply comes back through onDataChanged and stores the image URL in the
 * slot. Slots fill in order: at start only the first is enabled, and each successful upload
 * enables the next. mSelectedImage names the slot that a picker result or reply lands in,
 * mGetPhotoRequestId gates onActivityResult, and mUploadRequestId tags uploads so that stale
 * replies are dropped.
 */
package com.zalnovio.app.pages.reports.controls;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.zalnovio.app.PagesManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.cplugins.AppManager;
import com.zalnovio.app.fragments.DataObserver;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.reports.ReportsFragment;
import com.zalnovio.app.pages.reports.ReportsPageData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoControl extends ReportsControl implements DataObserver {
	/**
	 * Target size passed to sampleBitmapFromUri for the copy that is uploaded, as opposed to the
	 * preview.
	 */
	private static final int MAX_IMAGE_SIZE = 512;
	/**
	 * Value of mSelectedImage while no slot is chosen; set again by clear.
	 */
	private static final int NO_PHOTO = -1;
	/**
	 * Request code given to startActivityForResult. onActivityResult accepts a result only while
	 * mGetPhotoRequestId holds it.
	 */
	private static final int GET_PHOTO_REQUEST_ID = 2;
	private static final int CONTROLS_COUNT = 4;
	
	private int mGetPhotoRequestId = -1; //used to mark that we are in the middle of operation
	/**
	 * File each camera app is told to write to through EXTRA_OUTPUT. A camera result is read from
	 * here, because the code expects no data URI from it.
	 */
	private Uri mOutputFileUri;
	/**
	 * Slots in display order. controlRemovePressed shifts entries down and renumbers them, so an
	 * array position always equals that slot's mIndex.
	 */
	private SinglePhoto[] mPhotoControls;
	private int mSelectedImage = NO_PHOTO;
	/**
	 * Raised before every upload, on cancel mid-upload and when the form is cleared. A response
	 * only counts when its uploadRequestId equals this value, so a reply to a cancelled, cleared or
	 * earlier upload is ignored.
	 */
	private int mUploadRequestId = 0;
	
	/**
	 * Registering with the wrapper is what lets upload replies reach onDataChanged.
	 */
	public PhotoControl(ReportsPageData.ReportsPageControl controlData, ReportsPageData.ReportsPageTabWrapper reportDataWrapper,
			ReportsFragment reportsFragment) {
		super(controlData, reportDataWrapper, reportsFragment);
		mReportDataWrapper.addListener(this);
	}

	@Override
	public View createControl(LayoutInflater inflater, ViewGroup parent, boolean isRtl) {
		mViewAq = new AQuery(inflater.inflate(R.layout.report_page_control_photo, parent, false));
		createSubControls(inflater);
		return mViewAq.getView();
	}

	/**
	 * All four slots start disabled and only slot 0 is opened, so the first photo always goes into
	 * slot 0.
	 */
	private void createSubControls(LayoutInflater inflater) {
		mPhotoControls = new SinglePhoto[CONTROLS_COUNT];
		ViewGroup container = (ViewGroup)(mViewAq.getView());
		for (int i = 0; i < CONTROLS_COUNT; i++) {
			addSinglePhoto(inflater, container, i, false);
		}
		mPhotoControls[0].setState(SinglePhoto.STATE_NO_IMAGE_ENABLED);
	}

	/**
	 * applyColors is true only for a slot added after the first layout, which happens on removal.
	 * clear instead colours the whole container once at the end.
	 */
	private void addSinglePhoto(LayoutInflater inflater, ViewGroup container, int index, boolean applyColors) {
		View singleImage = inflater.inflate(R.layout.report_page_control_photo_img, container, false);
		mPhotoControls[index] = new SinglePhoto(new AQuery(singleImage), index);
		mPhotoControls[index].setState(SinglePhoto.STATE_NO_IMAGE_DISABLED);
		if (applyColors) {
			LayoutApplier.getInstance().applyColors(singleImage);
		}
		container.addView(singleImage);
	}
	
	@Override
	public void onDataChanged(int resultType, int requestType) {
		switch (requestType) {
		case AppManager.PAGE_ACTIONS_REPORTS_UPLOAD_IMAGE:
			final JSONObject response = mReportDataWrapper.getReportResponse();
			// SampleImageAsyncTask sends this control's id as controlTag, so a reply is matched to
			// the control that issued it.
			if (mControlData.getId().equals(response.optString("controlTag")) &&
					response.optInt("uploadRequestId", -1) == mUploadRequestId) {
				// Listeners may be notified off the main thread, and the slot views may only be
				// changed on it. Once the user has left the page its fragment has no activity,
				// and the reply is dropped.
				Activity activity = mReportsFragment.getActivity();
				if (activity == null) {
					break;
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						boolean success = response.optBoolean("success");
						if (success) {
							mPhotoControls[mSelectedImage].setImageUrl(response.optString("imageUrl"));
							// Slots 0 to 2 open the following slot. Slot 3 is the last of
							// CONTROLS_COUNT, so it has none.
							if (mSelectedImage < 3) {
								mPhotoControls[mSelectedImage + 1].setState(SinglePhoto.STATE_NO_IMAGE_ENABLED);
							}
						} else {
							mPhotoControls[mSelectedImage].uploadFailed();
						}
					}
				});
			}
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request id is reset below whatever the result, so a repeated or cancelled callback
		// cannot write into a slot.
		if (resultCode == Activity.RESULT_OK && requestCode == mGetPhotoRequestId) {
			// A null intent or the ACTION_IMAGE_CAPTURE action means a camera result, which was
			// written to mOutputFileUri. Any other intent is a gallery pick whose URI is in
			// getData.
			final boolean isCamera;
			if(data == null){
				isCamera = true;
			}else{
				final String action = data.getAction();
				if(action == null){
					isCamera = false;
				}else{
					isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
				}
			}

			Uri selectedImageUri = null;
			if (isCamera) {
				selectedImageUri = mOutputFileUri;
			} else {
				selectedImageUri = data.getData();
			}
			
			// With no URI, for example a camera path with no file set, the slot is left unchanged.
			if (selectedImageUri != null) {
				mPhotoControls[mSelectedImage].setCapturedImageUri(selectedImageUri);
			}
		}
		mGetPhotoRequestId = -1;
	}
	
	@Override
	public Object getControlData() {
		// Collects only slots that hold a URL. With slots 0 and 1 uploaded the result is
		// ["u0","u1"]; with none it is an empty array.
		JSONArray controlData = new JSONArray();
		String imageUrl = null;
		for (int i = 0; i < CONTROLS_COUNT; i++) {
			imageUrl = mPhotoControls[i].getImageUrl();
			if (imageUrl != null) {
				controlData.put(imageUrl);
			}
		}
		return controlData;
	}
	
	/**
	 * Drops the slot view, shifts later slots one place down and appends a fresh disabled slot at
	 * the end. Example: with all four slots uploaded, removing index 1 gives [s0, s2, s3, new]; s3
	 * has a URL, so the new slot is enabled. With only s0 to s2 uploaded, removing index 1 gives
	 * [s0, s2, old s3 (empty), new], and the new slot stays disabled.
	 */
	private void controlRemovePressed(View view, int index) {
		ViewGroup container = (ViewGroup)(mViewAq.getView());
		container.removeView(view);
		for (int i = index; i < CONTROLS_COUNT - 1; i++) {
			mPhotoControls[i] = mPhotoControls[i+1];
			mPhotoControls[i].mIndex = i;
		}
		--mSelectedImage;
		// The new slot is added after the initial colour pass, so it is coloured here.
		addSinglePhoto(mReportsFragment.getActivity().getLayoutInflater(), container, CONTROLS_COUNT - 1, true);
		
		if (mPhotoControls[CONTROLS_COUNT - 2].mImageUrl != null) {
			mPhotoControls[CONTROLS_COUNT - 1].setState(SinglePhoto.STATE_NO_IMAGE_ENABLED);
		}
	}
	
	@Override
	public boolean isValid() {
		boolean result = true;
		if (mControlData.isMandatory()) {
			if (mPhotoControls[0].getImageUrl() == null) {
				int padding = Utils.UI.convertDpToPx(2);
				mViewAq.getView().setPadding(padding, padding, padding, padding);
				mViewAq.background(R.drawable.field_error_bg_thick);
				result = false;
			}
		}
		
		return result;
	}

	@Override
	public void clear() {
		mGetPhotoRequestId = -1;
		// A reply to an upload still on its way no longer counts.
		++mUploadRequestId;
		mSelectedImage = NO_PHOTO;
		ViewGroup container = (ViewGroup)mViewAq.getView();
		container.removeAllViews();
		createSubControls(mReportsFragment.getActivity().getLayoutInflater());
		LayoutApplier.getInstance().applyColors(container);
	}
	
	/**
	 * One image slot with its own view and state. Its listeners share the outer control's
	 * selection, request counters and output file.
	 */
	private class SinglePhoto {
		private static final int STATE_NO_IMAGE_DISABLED = 0;
		private static final int STATE_NO_IMAGE_ENABLED = 1;
		private static final int STATE_UPLOADING = 2;
		private static final int STATE_UPLOAD_FAIL = 3;
		private static final int STATE_UPLOAD_SUCCESS = 4;
		
		/**
		 * Set only by a successful reply. It is null while the slot is empty, uploading or failed,
		 * and getControlData skips it then.
		 */
		private String mImageUrl = null;
		private AQuery mSinglePhotoAq;
		private int mState = STATE_NO_IMAGE_DISABLED;
		private int mIndex;
		/**
		 * Starts as the picked image. sampleImage replaces it with the PNG copy's URI, and a
		 * successful upload clears it.
		 */
		private Uri mUploadedFileUri;
		
		private class SampleImageAsyncTask extends AsyncTask<Void, Void, Void> {
			// The counter as uploadFile raised it, taken on the UI thread before a cancel or a
			// clear may raise it again.
			private final int mRequestId = mUploadRequestId;

			@Override
			protected Void doInBackground(Void... params) {
				sampleImage();
				JSONObject requestData = new JSONObject();
				try {
					requestData.put("imageUrl", mUploadedFileUri.toString());
					requestData.put("controlTag", mControlData.getId());
					requestData.put("uploadRequestId", mRequestId);
				} catch (JSONException e) {
					//shouldn't happen, ignore
				}
				PagesManager.getInstance().genericRequest(mReportDataWrapper, AppManager.PAGE_ACTIONS_REPORTS_UPLOAD_IMAGE, requestData);
				return null;
			}
		}
		
		private SinglePhoto(AQuery singlePhotoAq, int index) {
			mSinglePhotoAq = singlePhotoAq;
			mIndex = index;
		}
		
		private class RetryListener implements OnClickListener {
			@Override
			public void onClick(View v) {
				// Retry uploads again from mUploadedFileUri, which sampleImage has already pointed
				// at its PNG copy.
				mSelectedImage = mIndex;
				uploadFile();
			}
		}

		private class SelectImageListener implements OnClickListener {
			@Override
			public void onClick(View v) {
				// Clears the error highlight that isValid may have set.
				mViewAq.getView().setPadding(0, 0, 0, 0);
				mViewAq.background(0);
				mSelectedImage = mIndex;
				final Intent intent = new Intent(Intent.ACTION_PICK);
				final File root = new File(Environment.getExternalStorageDirectory() 
						+ File.separator + "MyDir" 
						+ File.separator);

				// Creates the target directory if it is missing, so a camera app can write the
				// file.
				root.mkdirs();

				final String fname = Utils.FileManager.getUniqueImageFilename("reports_");
				final File sdImageMainDirectory = new File(root, fname);
				mOutputFileUri = Uri.fromFile(sdImageMainDirectory);

				// Camera.
				final List<Intent> cameraIntents = new ArrayList<Intent>();
				final Intent captureIntent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				final PackageManager packageManager = v.getContext().getPackageManager();
				// Builds one explicit intent for each installed capture activity, each writing to
				// mOutputFileUri. They are shown in the chooser next to the gallery option.
				final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
				for (ResolveInfo res : listCam) {
					final String packageName = res.activityInfo.packageName;
					final Intent iCam = new Intent(captureIntent);
					iCam.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
					iCam.setPackage(packageName);
					iCam.putExtra(MediaStore.EXTRA_OUTPUT, mOutputFileUri);
					cameraIntents.add(iCam);
				}

				// Filesystem.
				final Intent galleryIntent = new Intent();
				galleryIntent.setType("image/*");
				galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

				// Chooser of filesystem options.
				final Intent chooserIntent = Intent.createChooser(
						galleryIntent, "Select Source");

				// Add the camera options.
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents
						.toArray(new Parcelable[] {}));

				// Set just before launch so that only this launch's result passes the check in
				// onActivityResult.
				mGetPhotoRequestId = GET_PHOTO_REQUEST_ID;

				mReportsFragment.startActivityForResult(chooserIntent, mGetPhotoRequestId); 
			}
		}
		
		private class CancelButtonListener implements OnClickListener {
			@Override
			public void onClick(View v) {
				//If we are uploading we might get an old upload fail/success request 
				//Make sure we keep the old upload request id and increase the counter
				if (mState == STATE_UPLOADING) {
					++mUploadRequestId;
				}
				setState(STATE_NO_IMAGE_ENABLED);
			}
		}

		private class RemoveButtonListener implements OnClickListener {
			@Override
			public void onClick(View v) {
				// The slot has already been replaced in the array, so clearing its URL only
				// affects the detached object.
				controlRemovePressed(mSinglePhotoAq.getView(), mIndex);		
				mImageUrl = null;
			}
		}
		
		private class GetSelectedFile extends AsyncTask<Uri, Integer, Bitmap> {
			// A cancel or a clear while the preview is decoded raises the counter: no upload then.
			private final int mRequestId = mUploadRequestId;
			
			protected Bitmap doInBackground(Uri... params) {
				// Decodes a preview sized to the image view's measured height. The upload copy is
				// decoded separately at MAX_IMAGE_SIZE. The slot's context stays when the user
				// leaves the page, the fragment's activity does not.
				return Utils.Images.sampleBitmapFromUri(params[0], mSinglePhotoAq.getContext().getContentResolver(), 
						mSinglePhotoAq.find(R.id.report_control_photo_img).getImageView().getMeasuredHeight());
			}
			
			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (mRequestId != mUploadRequestId) {
					return;
				}
				mSinglePhotoAq.find(R.id.report_control_photo_img).image(bitmap);
				// The upload starts only after the preview is shown. The check above ensures that
				// a cancel or clear in the meantime starts nothing.
				uploadFile();
			}
		}
		
		/**
		 * Each state sets the four views: retry, image tap, progress indicator and delete button.
		 * The delete button cancels while uploading or failed and removes after success. Colours
		 * are reapplied after each change.
		 */
		private void setState(int newState) {
			switch(newState) {
			case STATE_NO_IMAGE_DISABLED:
				mSinglePhotoAq.find(R.id.report_control_photo_retry).invisible();
				mSinglePhotoAq.find(R.id.report_control_photo_img).enabled(false).clicked(null);
				mSinglePhotoAq.find(R.id.report_control_photo_img_uploading).invisible();
				mSinglePhotoAq.find(R.id.report_control_photo_img_delete).invisible();
				break;
			case STATE_NO_IMAGE_ENABLED:
				mSinglePhotoAq.find(R.id.report_control_photo_retry).invisible();
				mSinglePhotoAq.find(R.id.report_control_photo_img).enabled(true).clicked(new SelectImageListener()).image(R.drawable.report_page_photo_camera);
				mSinglePhotoAq.find(R.id.report_control_photo_img_uploading).invisible();
				mSinglePhotoAq.find(R.id.report_control_photo_img_delete).invisible();
				break;
			case STATE_UPLOADING:
				mSinglePhotoAq.find(R.id.report_control_photo_retry).invisible();
				mSinglePhotoAq.find(R.id.report_control_photo_img).clicked(null).background(0);
				mSinglePhotoAq.find(R.id.report_control_photo_img_uploading).visible();
				mSinglePhotoAq.find(R.id.report_control_photo_img_delete).visible().clicked(new CancelButtonListener());
				break;
			case STATE_UPLOAD_FAIL:
				mSinglePhotoAq.find(R.id.report_control_photo_retry).visible().clicked(new RetryListener());
				mSinglePhotoAq.find(R.id.report_control_photo_img).clicked(null);
				mSinglePhotoAq.find(R.id.report_control_photo_img_uploading).invisible();
				mSinglePhotoAq.find(R.id.report_control_photo_img_delete).visible().clicked(new CancelButtonListener());
				break;
			case STATE_UPLOAD_SUCCESS:
				mSinglePhotoAq.find(R.id.report_control_photo_retry).invisible();
				mSinglePhotoAq.find(R.id.report_control_photo_img).clicked(null);
				mSinglePhotoAq.find(R.id.report_control_photo_img_delete).visible().clicked(new RemoveButtonListener());
				mSinglePhotoAq.find(R.id.report_control_photo_img_uploading).invisible();
				mUploadedFileUri = null;
				break;
			}
			mState = newState;
			LayoutApplier.getInstance().applyColors(mSinglePhotoAq.getView());
		}
		
		public void setImageUrl(String imageUrl) {
			mImageUrl = imageUrl;
			setState(STATE_UPLOAD_SUCCESS);
		}
		
		public String getImageUrl() {
			return mImageUrl;
		}
		
		/**
		 * Shows the uploading state at once while GetSelectedFile decodes the preview. That task
		 * then calls uploadFile.
		 */
		public void setCapturedImageUri(Uri capturedImageUri) {
			mUploadedFileUri = capturedImageUri;
			setState(STATE_UPLOADING);
			new GetSelectedFile().execute(capturedImageUri);
		}

		public void uploadFailed() {
			setState(STATE_UPLOAD_FAIL);
		}
		
		/**
		 * The counter is raised before the task is built, so the task's field initializer captures
		 * the new value on the UI thread.
		 */
		private void uploadFile() {
			++mUploadRequestId;
			SampleImageAsyncTask sampleImageAsyncTask = new SampleImageAsyncTask();
			sampleImageAsyncTask.execute();
			setState(STATE_UPLOADING);
		}
		
		/**
		 * Decodes at MAX_IMAGE_SIZE and writes a full-quality PNG to a new temp file.
		 * mUploadedFileUri is switched to that file before it is sent.
		 */
		private void sampleImage() {
			ContentResolver contentResolver = mSinglePhotoAq.getContext().getContentResolver();
			Bitmap bm = Utils.Images.sampleBitmapFromUri(mUploadedFileUri, contentResolver, MAX_IMAGE_SIZE);
			OutputStream os;
			try {
				mUploadedFileUri = Uri.fromFile(new File(Utils.FileManager.createTempImgFile(mSinglePhotoAq.getContext())));
				os = contentResolver.openOutputStream(mUploadedFileUri);
				bm.compress(Bitmap.CompressFormat.PNG, 100, os);
				os.close();
			} catch (FileNotFoundException e) {
				//file should exist, ignore
			} catch (IOException e) {
				// ignore exception
			}
		}
	}
}
