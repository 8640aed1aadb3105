/*
 * A multi-line text field whose hint is the control's caption. It returns its current text as the
 * value. When the field is mandatory and the text is blank, isValid puts an icon and a localized
 * message on the field naming it by caption. Any edit clears that error, and clear empties the
 * text.
 */
package com.zalnovio.app.pages.reports.controls;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.androidquery.AQuery;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.reports.ReportsFragment;
import com.zalnovio.app.pages.reports.ReportsPageData;

import java.util.HashMap;

public class TextAreaControl extends ReportsControl {

	public TextAreaControl(ReportsPageData.ReportsPageControl controlData, ReportsPageData.ReportsPageTabWrapper reportDataWrapper, 
			ReportsFragment reportsFragment) {
		super(controlData, reportDataWrapper, reportsFragment);
	}

	@Override
	public View createControl(LayoutInflater inflater, ViewGroup parent, boolean isRtl) {
		mViewAq = new AQuery(inflater.inflate(R.layout.report_page_control_textarea, parent, false));
		mViewAq.getEditText().setHint(mControlData.getCaption());
		mViewAq.getEditText().addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any edit removes the error that isValid set.
				mViewAq.getEditText().setError(null);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		return mViewAq.getView();
	}

	@Override
	public Object getControlData() {
		// Reads the text through the AQuery rooted at the inflated view.
		return mViewAq.getText();
	}

	@Override
	public boolean isValid() {
		boolean result = true;
		EditText editText = mViewAq.getEditText();		
		String data = editText.getText().toString();
		if (mControlData.isMandatory()) {
			if (Utils.Strings.isBlankString(data)) {
				result = false;
				HashMap<String, String> controlNameMap = new HashMap<String, String>();
				// Supplies the caption under the key "name" when the translated message is built.
				controlNameMap.put("name", mControlData.getCaption());
				Drawable errorDrawable = mViewAq.getContext().getResources().getDrawable(R.drawable.ic_error);
				// setError with a drawable needs its bounds set, so the icon is given its
				// intrinsic size.
				errorDrawable.setBounds(0, 0, errorDrawable.getIntrinsicWidth(), errorDrawable.getIntrinsicHeight());
				editText.setError(LocalizationManager.getInstance().getTranslatedString(
						"ReportsInvalidInputMessage", controlNameMap), errorDrawable);
			}
		} 
		return result;
	}

	@Override
	public void clear() {
		// Setting empty text also fires onTextChanged, which removes any error shown.
		mViewAq.text("");
	}
}
