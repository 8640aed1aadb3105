/*
 * A report-form control that lets the user pick a time of day in a picker dialog and reports it as
 * seconds since midnight. createControl inflates the view and wires the click listener; a click
 * opens a TimePickerFragment with this control as its listener, and onTimeSet stores the hour and
 * minute and rewrites the button text. getControlData, isValid and clear all read or reset the
 * same mHour/mMinute pair. onTimeSet, clear and the click handler use mViewAq, so createControl
 * must run before them.
 */
package com.zalnovio.app.pages.reports.controls;

import android.app.TimePickerDialog;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import com.androidquery.AQuery;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.reports.ReportsFragment;
import com.zalnovio.app.pages.reports.ReportsPageData;
import com.zalnovio.app.views.TimePickerFragment;

import java.util.HashMap;

public class TimeControl extends ReportsControl implements TimePickerDialog.OnTimeSetListener {

    /**
     * Sentinel for "no time chosen"; hour and minute are always set or reset together, so checks
     * look only at mHour.
     */
    private static final int NO_VALUE = -1;

    private int mHour = NO_VALUE;
    private int mMinute = NO_VALUE;

    public TimeControl(ReportsPageData.ReportsPageControl controlData, ReportsPageData.ReportsPageTabWrapper reportDataWrapper, ReportsFragment reportsFragment) {
        super(controlData, reportDataWrapper, reportsFragment);
    }

    @Override
    public View createControl(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean isRTL) {
        
        // isRTL only chooses between the mirrored and the normal layout.
        int layoutResId = isRTL ? R.layout.report_page_control_time_rtl : R.layout.report_page_control_time;
        mViewAq = new AQuery(layoutInflater.inflate(layoutResId, viewGroup, false));
        mViewAq.clicked(new SelectTimeButtonClickListener());
        // The caption stands in for the value until a time is picked, and clear puts it back.
        mViewAq.text(mControlData.getCaption());
        
        return mViewAq.getView();
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
        mHour = hour;
        mMinute = minute;
        updateText();
    }

    private void updateText() {
        // The hour is written unpadded; only the minute goes through intToString with width
        // argument 2.
        mViewAq.text(mHour + ":" + Utils.Strings.intToString(mMinute, 2));
    }
    
    /**
     * Returns the selected time as seconds since midnight, or an empty string
     * when no time was chosen.
     */
    @Override
    public Object getControlData() {
        // Worked example: 14:30 gives (14 * 60 + 30) * 60 = 52200. An unset control yields a
        // String rather than an Integer, so callers of this Object must handle both.
        return mHour == NO_VALUE ? "" : Integer.valueOf((mHour * 60 + mMinute) * 60);
    }
    
    @Override
    public boolean isValid() {
        boolean valid = false;
        // Only a mandatory control with no time is invalid; an optional control is valid even when
        // empty.
        if(mControlData.isMandatory() && mHour == NO_VALUE) {
            HashMap<String, String> controlNameMap = new HashMap<String, String>();
            // The caption is passed under the key "name" to the translated message.
            controlNameMap.put("name", mControlData.getCaption());
            Drawable errorDrawable = mViewAq.getContext().getResources().getDrawable(R.drawable.ic_error);
            // TextView.setError with an icon needs the drawable's bounds set first, so they are
            // taken from its intrinsic size.
            errorDrawable.setBounds(0, 0, errorDrawable.getIntrinsicWidth(), errorDrawable.getIntrinsicHeight());
            mViewAq.getTextView().setError(LocalizationManager.getInstance().getTranslatedString("ReportsInvalidInputMessage", controlNameMap), errorDrawable);
        } else {
            valid = true;
        }
        return valid;
    }
    
    @Override
    public void clear() {
        // After this, getControlData returns "" again and isValid treats the control as unset.
        mHour = NO_VALUE;
        mMinute = NO_VALUE;
        mViewAq.text(mControlData.getCaption());
    }

    private class SelectTimeButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Opening the picker removes any error shown by an earlier isValid.
            mViewAq.getTextView().setError(null);
            LayoutApplier.getInstance().applyColors(mViewAq.getView());
            // The current values are passed on, which are -1 before the first pick.
            TimePickerFragment dialogFrag = new TimePickerFragment(TimeControl.this, mHour, mMinute);
            // The cast assumes the clicked view lives in a FragmentActivity; any other context
            // throws ClassCastException.
            FragmentActivity fragmentActivity = (FragmentActivity) v.getContext();
            dialogFrag.show(fragmentActivity.getSupportFragmentManager(), "timePicker");
        }
    } 
}
