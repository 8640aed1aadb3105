/*
 * Builds a radio group from the control's items. Each button carries its item value as a tag and
 * its list position as its view id. getControlData returns the checked button's tag, or null when
 * nothing is checked. When the field is mandatory and nothing is checked, validation marks the
 * group with an error background and icon, and any later check change removes that mark. The RTL
 * flag chooses mirrored layouts for both the group and the buttons.
 */
package com.zalnovio.app.pages.reports.controls;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.androidquery.AQuery;
import com.zalnovio.app.R;
import com.zalnovio.app.pages.reports.ReportsFragment;
import com.zalnovio.app.pages.reports.ReportsPageData;

import java.util.List;

public class RadioButtonsControl extends ReportsControl {

	public RadioButtonsControl(ReportsPageData.ReportsPageControl controlData, ReportsPageData.ReportsPageTabWrapper reportDataWrapper, 
			ReportsFragment reportsFragment) {
		super(controlData, reportDataWrapper, reportsFragment);
	}

	@Override
	public View createControl(LayoutInflater inflater, ViewGroup parent, boolean isRtl) {
		int groupLayoutId = R.layout.report_page_control_radio_group;
		if (isRtl) {
			groupLayoutId = R.layout.report_page_control_radio_group_rtl;
		}
		View root = inflater.inflate(groupLayoutId, parent, false);
		RadioGroup radioGroup = (RadioGroup)root.findViewById(R.id.report_control_radio_group);
		
		List<ReportsPageData.ReportsPageTab.ControlItem> radioBtnList = mControlData.getItems();
		int layoutId;
		
		if(isRtl){
			layoutId = R.layout.report_page_control_radio_single_btn_rtl;
		}else{
			layoutId = R.layout.report_page_control_radio_single_btn;
		}
		
		for(int i=0 ; i<radioBtnList.size() ; i++){
			RadioButton radioButton = (RadioButton)inflater.inflate(layoutId, radioGroup, false);
			radioButton.setText(radioBtnList.get(i).getCaption());
			radioButton.setTag(radioBtnList.get(i).getValue());			
			// Ids run from 0 to n-1, so they never clash with the -1 that RadioGroup returns when
			// nothing is checked.
			radioButton.setId(i);
			radioGroup.addView(radioButton);
		}
		
		// Any selection removes the error background and icon that isValid may have shown.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				mViewAq.background(0);
				mViewAq.find(R.id.report_control_radio_error_img).invisible();
			}
		});
		
		// The listener reads mViewAq only when it fires, which is after this assignment.
		mViewAq = new AQuery(root);
		return root;
	}
		
	@Override
	public Object getControlData() {
		RadioGroup radioGroup = (RadioGroup) mViewAq.find(R.id.report_control_radio_group).getView();
		int selectedRadioId = radioGroup.getCheckedRadioButtonId();
		Object value = null;
		// -1 is RadioGroup's value for no checked button, so the field has no value.
		if(selectedRadioId == -1){
			value = null;
		}else{
			View selectedRadionButton = radioGroup.findViewById(selectedRadioId);
			value = selectedRadionButton.getTag();
		}

		return value;
	}

	@Override
	public boolean isValid() {
		boolean result = true;
		RadioGroup radioGroup = (RadioGroup) mViewAq.find(R.id.report_control_radio_group).getView();
		int selectedRadioId = radioGroup.getCheckedRadioButtonId();
		if (mControlData.isMandatory()) {
			// Only a mandatory field is marked. An optional field with nothing checked is valid
			// and yields null.
			if (selectedRadioId == -1) { // none pressed
				mViewAq.background(R.drawable.field_error_bg_thin);
				mViewAq.find(R.id.report_control_radio_error_img).visible();
				result = false;
			}
		} 
		return result;
	}


	@Override
	public void clear() {
		RadioGroup radioGroup = (RadioGroup) mViewAq.find(R.id.report_control_radio_group).getView();
		// Clears the selection only. The error mark is left to the next check change.
		radioGroup.clearCheck();
	}

}
