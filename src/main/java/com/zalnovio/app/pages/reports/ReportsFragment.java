/*
 * Builds a report form page from tab data that arrives asynchronously, then validates and submits
 * it. onCreate fills a table from control type names to control classes, and onCreateView inflates
 * an LTR or RTL layout and asks PagesManager for the tab's initial data through a tab wrapper that
 * reports back via onDataChanged. When that data arrives, the header, one view per supported
 * control entry and the send button are built on the UI thread. Side padding is then sized to keep
 * the content about 3.5 inches wide. Submitting gathers each control's data under its id and sends
 * it through the same wrapper, and the answer shows a toast and, on success, clears every control.
 */
package com.zalnovio.app.pages.reports;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.PagesManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.cplugins.AppManager;
import com.zalnovio.app.data.AppData;
import com.zalnovio.app.fragments.DataObserver;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.reports.controls.CheckBoxControl;
import com.zalnovio.app.pages.reports.controls.ComboboxControl;
import com.zalnovio.app.pages.reports.controls.DateControl;
import com.zalnovio.app.pages.reports.controls.InputTextControl;
import com.zalnovio.app.pages.reports.controls.LocationCheckBoxControl;
import com.zalnovio.app.pages.reports.controls.PhotoControl;
import com.zalnovio.app.pages.reports.controls.RadioButtonsControl;
import com.zalnovio.app.pages.reports.controls.ReportsControl;
import com.zalnovio.app.pages.reports.controls.TextAreaControl;
import com.zalnovio.app.pages.reports.controls.TimeControl;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for one reports tab; it listens to its own tab wrapper for both the initial data and
 * the submit answer.
 */
public class ReportsFragment extends Fragment implements DataObserver{	
	/**
	 * Type strings as they appear in the control entries of the tab data; only these are turned
	 * into controls.
	 */
	private static final String TYPE_INPUTTEXT = "inputtext";
	private static final String TYPE_CHECKBOX = "checkbox";
	private static final String TYPE_TEXTEARE = "textarea";
	private static final String TYPE_RADIO = "radio";
	private static final String TYPE_LOCATION = "location";
	private static final String TYPE_PHOTO = "photo";
	private static final String TYPE_COMBOBOX = "combobox";
	private static final String TYPE_TIME = "time";
	private static final String TYPE_DATE = "date";
	
	/**
	 * Maps a control type string to the class that is built for it by reflection in
	 * createControls; filled once in onCreate.
	 */
	private HashMap<String, Class<? extends ReportsControl>> mSupportedControlsMap;
	/**
	 * Receives the tab data and the submit response, and notifies this fragment; set in
	 * onCreateView before the request is made.
	 */
	private ReportsPageData.ReportsPageTabWrapper mWrapper;
	private AQuery mRootAq;
	/**
	 * Controls that were built, keyed by the id from their data entry; validation, submit, clear
	 * and activity results all walk this map.
	 */
	private HashMap<String, ReportsControl> mControlsMap = new HashMap<String, ReportsControl>();
	/**
	 * Non-null only between a valid submit and the handling of its answer.
	 */
	private ProgressDialog mSubmitReportDlg = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Every class registered here needs a public constructor taking (ReportsPageControl,
		// ReportsPageTabWrapper, ReportsFragment), since createControls looks it up by exactly
		// those types.
		mSupportedControlsMap = new HashMap<String, Class<? extends ReportsControl>>();
		mSupportedControlsMap.put(TYPE_CHECKBOX, CheckBoxControl.class);
		mSupportedControlsMap.put(TYPE_INPUTTEXT, InputTextControl.class);
		mSupportedControlsMap.put(TYPE_TEXTEARE, TextAreaControl.class);
		mSupportedControlsMap.put(TYPE_RADIO, RadioButtonsControl.class);
		mSupportedControlsMap.put(TYPE_LOCATION, LocationCheckBoxControl.class);
		mSupportedControlsMap.put(TYPE_PHOTO, PhotoControl.class);
		mSupportedControlsMap.put(TYPE_COMBOBOX, ComboboxControl.class);
		mSupportedControlsMap.put(TYPE_DATE, DateControl.class);
		mSupportedControlsMap.put(TYPE_TIME, TimeControl.class);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// set the needed data	
		int index = getArguments().getInt("page_index");
		int tabIndex = getArguments().getInt("tab_index");
		// The page at this index is cast to ReportsPageData, so the arguments must point at a
		// reports page.
		ReportsPageData page = (ReportsPageData) AppData.getInstance().getPages().get(index);
		
		// The listener is added before the request so an answer can't arrive with nobody
		// listening.
		mWrapper = new ReportsPageData.ReportsPageTabWrapper();
		mWrapper.addListener(this);
		
		// request the initial data
		PagesManager.getInstance().requestPageInitialData(tabIndex, page.getId(), mWrapper);	
		
		//get the fragment layout
		int layoutId;
		boolean requiresRTL = AppData.getInstance().getAppLayout().getMeta().isRtl();

		if (requiresRTL){
		   layoutId = R.layout.report_page_rtl;	
		}
		else
		{
		   layoutId = R.layout.report_page;	
		}
		
		// Only the empty shell is returned here; header, controls and button are filled in later
		// by onDataChanged.
		ScrollView root = (ScrollView) inflater.inflate(layoutId, container, false);
		mRootAq = new AQuery(getActivity(), root);
	
		//add the other contents when the initial data is downloaded		
		return root;
	}
	
	
	
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
      super.onConfigurationChanged(newConfig);      
      // Screen width changes on rotation, so the side padding is recomputed from the new width.
      setAdditionalPadding();
	}

	@Override
	public void onDataChanged(int resultType, int requestType) {
		// Request type 1 carries the initial tab data. Type 21 matches the type passed to
		// genericRequest on submit. The callback may arrive off the UI thread, so each case posts its view work
		// to the UI thread. getActivity() is null once the fragment is detached: an answer that
		// comes after the user left the page, or while its UI work waits, has no page to show on.
		final Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		if (requestType == AppManager.PAGE_ACTIONS_REQUEST_PAGE_DATA && resultType == AppManager.RESULT_TYPE_SUCCESS) { // a failed load (result 0) has no tab data
			activity.runOnUiThread( new Runnable() {	
				@Override
				public void run() {
					if (getActivity() == null) {
						return;
					}
					// The tab is read as the wrapper's first item, so the request answer is
					// expected to hold it at index 0.
					ReportsPageData.ReportsPageTab tab = (ReportsPageData.ReportsPageTab) mWrapper.getItem(0);
					createHeader(tab.getName(), tab.getLogoImgUrl(), tab.getDesc());
					createControls(tab.getControls());
					createSubmitButton(tab.getSendButton());
					// Padding runs after the header and controls are built, because it adjusts the
					// header text and send button views that createHeader and createSubmitButton
					// configure.
					setAdditionalPadding();					
					// Colors are applied last so they reach the views that were just added.
					LayoutApplier.getInstance().applyColors(getView());
				}
			});
					
		}
		else if (requestType == AppManager.PAGE_ACTIONS_REPORTS_SUBMIT_FORM) {
			activity.runOnUiThread( new Runnable() {	
				@Override
				public void run() {					
					if (getActivity() != null) {
						submitReportResult();
					}
				}
			});
		}	
	}
	
	
	/**
	 * Centres the content in a column about 3.5 inches wide. For a 1600 px wide screen at 213
	 * xdpi: 1600 - 745.5 gives 854, so each side gets 427 px; with 20 dp at 40 px the header's top
	 * and bottom padding is 40, and the 11 dp inset goes negative and becomes 0. On a 1080 px
	 * screen at 320 xdpi the result is -40, so side padding stays 0 and the controls keep the full
	 * 11 dp inset.
	 */
	private void setAdditionalPadding(){
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		int result;
		// getSize needs API level 13 or higher; older devices fall back to the separate width and
		// height getters.
		if (Build.VERSION.SDK_INT >= 14){
			display.getSize(size);            
       }
		else{
	         size.x = display.getWidth();
	         size.y = display.getHeight();  
		} 
		
		double contentWidthInches = 3.5;
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(metrics);

		// Pixels left over after the 3.5 inch column; zero or negative means the screen is
		// narrower than that, and no side padding is added.
		result = (int) (size.x - (metrics.xdpi  * contentWidthInches));
		int padding = 0;		
		int controlsDiff = Utils.UI.convertDpToPx(11);
		int headerBottomPadding = 0;
		
		if (result > 0){
			padding = result / 2;
			headerBottomPadding = Utils.UI.convertDpToPx(20);

			// The 20 dp header padding is capped at the side padding, so on a barely wider screen
			// the header never gets more vertical space than side space.
			if (headerBottomPadding > padding) {
				headerBottomPadding = padding;
			}
		}	
		
		// The 11 dp control inset (in px, as the padding) shrinks as side padding grows and is
		// floored at 0.
		controlsDiff = controlsDiff - padding;		
		if (controlsDiff < 0){
			controlsDiff = 0;
		}
		
                mRootAq.find(R.id.report_page_header_container).getView().setPadding(padding, headerBottomPadding, padding, headerBottomPadding);
                // Controls get the inset added to the side padding, plus fixed 5 dp top and 13 dp
                // bottom padding.
                mRootAq.find(R.id.report_page_controls_container).getView().setPadding(padding + controlsDiff, Utils.UI.convertDpToPx(5), padding + controlsDiff, Utils.UI.convertDpToPx(13));
                mRootAq.find(R.id.report_page_button_container).getView().setPadding(padding, 0, padding, 0);        
                
                View sendBtnView = mRootAq.find(R.id.report_page_send_btn).getView();   
                if (sendBtnView != null) {
                	ViewGroup.LayoutParams lp = sendBtnView.getLayoutParams();
                	
                	if (lp instanceof LinearLayout.LayoutParams) {                	
	                	LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) lp;                		
	                	// The send button's margins match the controls' inset, so its edges line
	                	// up with the controls above it.
	                	params.leftMargin = controlsDiff;
	                	params.rightMargin = controlsDiff;
                	}
                }
                
                View headerTextView = mRootAq.find(R.id.report_page_header_text).getView();
                if (headerTextView != null) {
                    // The header's top padding becomes 10 dp. This method also runs on every
                    // configuration change, and a repeated call gives the same.
                    int newPaddingTop = Utils.UI.convertDpToPx(10);
                    int left = headerTextView.getPaddingLeft();
                    int right = headerTextView.getPaddingRight();
                    int bottom = headerTextView.getPaddingBottom();  
                    headerTextView.setPadding(left, newPaddingTop, right, bottom );
                }
                
                View descTextView = mRootAq.find(R.id.report_page_description_text).getView();                
                if (descTextView != null) {
                	int top = descTextView.getPaddingTop();
                	int left = descTextView.getPaddingLeft();
                    int right = descTextView.getPaddingRight();
                    // The description's bottom padding becomes 10 dp as well.
                    int newPaddingBottom = Utils.UI.convertDpToPx(10);                    
                    descTextView.setPadding(left, top, right, newPaddingBottom);
                }
	}
	
	/**
	 * Called on the UI thread once the submit answer is in the wrapper; closes the saving dialog
	 * first.
	 */
	private void submitReportResult() {
		if (mSubmitReportDlg != null) {
			mSubmitReportDlg.dismiss();
			mSubmitReportDlg = null;
		}
		JSONObject result = mWrapper.getReportResponse();
		boolean success = false;
		try {
			// A missing or non-boolean success field leaves success false, so the failure toast is
			// shown.
			success = result.getBoolean("success");
		} catch (JSONException e) {
			;
		}
		
		if (success) {
			showToast("ReportsSavedSuccessfullyMessage", R.drawable.ic_success);
			clearReport();
		}
		else {
			showToast("ReportsSaveFailedMessage", R.drawable.ic_error);
		}
	}

	/**
	 * Resets each built control, so after a successful submit the form is empty for the next
	 * report.
	 */
	private void clearReport() {
		Set<String> ids = mControlsMap.keySet();
		for (String id : ids) {
			ReportsControl c = mControlsMap.get(id);
			c.clear();
		}
	}

	private void createControls(List<ReportsPageData.ReportsPageControl> controls) {
		// With no control list the container is made invisible rather than gone, so it still takes
		// its space.
		if (controls == null) {
			mRootAq.find(R.id.report_page_controls_container).invisible();
		}
		else {			
			LinearLayout controlsContainer = (LinearLayout) mRootAq.find(R.id.report_page_controls_container).getView();
			
			LayoutInflater  inflater = getActivity().getLayoutInflater();
			
			boolean requiresRTL = AppData.getInstance().getAppLayout().getMeta().isRtl();
			for (int i=0; i<controls.size(); i++) {
				ReportsPageData.ReportsPageControl curControl = controls.get(i);
				String type = curControl.getType();
				String id = curControl.getId();
				 
				// Entries with an unknown type get no view and no place in the map, so they are
				// never validated or submitted.
				if (mSupportedControlsMap.containsKey(type)) {
					try {
						Class<? extends ReportsControl> controlClass = mSupportedControlsMap.get(type);
						Constructor<? extends ReportsControl> ctor = controlClass.getConstructor(ReportsPageData.ReportsPageControl.class, ReportsPageData.ReportsPageTabWrapper.class, ReportsFragment.class);
						// The fragment passes itself in, giving each control access back to this
						// page.
						ReportsControl reportsControl = ctor.newInstance(new Object[] { curControl, mWrapper, this });
						View controlView = reportsControl.createControl(inflater, controlsContainer, requiresRTL);
						
						// The view is added to the container only after construction and
						// createControl succeed; a control whose construction throws is left out
						// entirely.
						mControlsMap.put(id, reportsControl);
						controlsContainer.addView(controlView);
						
					} catch (NoSuchMethodException | InvocationTargetException | java.lang.InstantiationException | IllegalAccessException e) {
						;
					}					
				}
			}
		}		
	}
	
	/**
	 * A header is shown if any of logo, title or description is non-blank. A logo replaces the
	 * plain text title, and the title then goes in the name text next to the logo, or that row is
	 * hidden.
	 */
	private void createHeader(String name, String logoImgUrl, String desc) {
		boolean hasImageURL = !Utils.Strings.isBlankString(logoImgUrl);	
		boolean hasTitle = !Utils.Strings.isBlankString(name);	
		boolean hasDescription = !Utils.Strings.isBlankString(desc);
		
		if (!hasImageURL && !hasDescription && !hasTitle) {
			mRootAq.find(R.id.report_page_header_container).gone();
		}
		else {
			mRootAq.find(R.id.report_page_header_container).visible();
			if (hasImageURL) {
				mRootAq.find(R.id.report_page_header_text).gone();
        mRootAq.find(R.id.report_page_header_image).visible();
        mRootAq.id(R.id.report_page_logo_image).image(logoImgUrl);
				if (hasTitle) {
					mRootAq.find(R.id.report_page_name_text).text(name);
				}
				else {
          ((View)mRootAq.find(R.id.report_page_name_text).getView().getParent()).setVisibility(View.GONE);
				}
			}
			else {
				mRootAq.find(R.id.report_page_header_image).gone();
				if (hasTitle) {
					mRootAq.find(R.id.report_page_header_text).visible();
					mRootAq.find(R.id.report_page_header_text).text(name);
					View headerTextView = mRootAq.find(R.id.report_page_header_text).getView();
					int left = headerTextView.getPaddingLeft();
                    int right = headerTextView.getPaddingRight();
                    int bottom = 0;
					// With no logo, the title's top and bottom padding are zeroed.
					// setAdditionalPadding later sets the top padding to 10 dp.
					headerTextView.setPadding(left, bottom, right, bottom);					
				}
				else {
					mRootAq.find(R.id.report_page_header_text).gone();
				}
			}

			if (hasDescription) {
				mRootAq.find(R.id.report_page_description_text).visible();
				mRootAq.find(R.id.report_page_description_text).text(desc);
			}
			else {
				mRootAq.find(R.id.report_page_description_text).gone();
			}		
		}
	}
	
	/**
	 * A null button hides the send button's parent container; otherwise the caption is set and a
	 * click submits the form.
	 */
	private void createSubmitButton(ReportsPageData.ReportsPageTab.ReportPageBtn btn) {
		if (btn == null) {
      ((View)mRootAq.find(R.id.report_page_send_btn).getView().getParent()).setVisibility(View.GONE);
		}
		else {
			mRootAq.find(R.id.report_page_send_btn).text(btn.getCaption());
			mRootAq.find(R.id.report_page_send_btn).clicked(new SubmitButtonClickListener());
		}
	}	
	
	/**
	 * Validates and collects every control, then either starts the submit request or shows an
	 * invalid form toast.
	 */
	private class SubmitButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			boolean isValid = true;
			JSONObject reportData = new JSONObject();
			Set<String> ids = mControlsMap.keySet();
			for (String id : ids) {
				ReportsControl control = mControlsMap.get(id);
				// isValid is called on every control, not stopped at the first failure, so each
				// control can run its own check.
				boolean curControlValid = control.isValid();
				if (!curControlValid) {
					isValid = false;
				}
				try {					
					// Each control's data goes under its id; order follows the HashMap, which has
					// no set order.
					reportData.put(id, control.getControlData());					
				} catch (JSONException e) {
					;
				}
			}
			
			if (isValid) {
				mSubmitReportDlg = new ProgressDialog(getActivity());				
				mSubmitReportDlg.setMessage(LocalizationManager.getInstance().getTranslatedString("ReportsSavingMessage", null));
				// Cancelling the dialog doesn't stop the request; its answer still arrives through
				// onDataChanged.
				mSubmitReportDlg.setCancelable(true);
				mSubmitReportDlg.show();
				
				// The answer is stored in the wrapper, and the fragment is notified with this same
				// request type.
				PagesManager.getInstance().genericRequest(mWrapper, AppManager.PAGE_ACTIONS_REPORTS_SUBMIT_FORM, reportData);
			}
			else {
				showToast("ReportsInvalidFormPopupTitle", R.drawable.ic_error);				
			}
		}		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each result is handed to every control, whatever the request code.
		Set<String> ids = mControlsMap.keySet();
		for (String id : ids) {
			ReportsControl control = mControlsMap.get(id);
			control.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Shows a long, centred toast with the translated text for the key and the given icon to its
	 * left.
	 */
	private void showToast(String translationKey,  int imagetResourceId) {
        Toast toast = new Toast(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.custom_toast_with_image, null);
        String text = LocalizationManager.getInstance().getTranslatedString(translationKey, null);
        // The custom toast layout's root is cast to TextView, so that layout must have a TextView
        // as its root.
        TextView textField = ((TextView) view);
        textField.setText(text);

        textField.setCompoundDrawablesWithIntrinsicBounds(imagetResourceId, 0, 0, 0);        
        
        toast.setView(view);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
		
	}
}
