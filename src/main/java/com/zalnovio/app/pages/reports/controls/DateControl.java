/*
 * Lets the user pick a date for a report field through a dialog and sends it as seconds since the
 * epoch. Tapping the view opens DatePickerFragment seeded with the current year, month and day.
 * The picker calls back onDateSet, which stores the values and shows the formatted date in place
 * of the caption. NO_VALUE in mYear marks that nothing has been chosen, and getControlData,
 * isValid and clear all rely on it.
 */
package com.zalnovio.app.pages.reports.controls;

import android.app.DatePickerDialog;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import com.androidquery.AQuery;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.pages.reports.ReportsFragment;
import com.zalnovio.app.pages.reports.ReportsPageData;
import com.zalnovio.app.views.DatePickerFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class DateControl extends ReportsControl implements DatePickerDialog.OnDateSetListener {
    /**
     * Year, zero-based month (as both GregorianCalendar and the date picker use) and day of month.
     * All are -1 until a date is set.
     */
    private int mYear = NO_VALUE;
    private int mMonth = NO_VALUE;
    private int mDay =NO_VALUE;

    private static final int NO_VALUE = -1;

    public DateControl(ReportsPageData.ReportsPageControl controlData, ReportsPageData.ReportsPageTabWrapper reportDataWrapper, ReportsFragment reportsFragment) {
        super(controlData, reportDataWrapper, reportsFragment);
    }

    public View createControl(LayoutInflater inflater, ViewGroup container, boolean isRtl) {
        int layoutId = isRtl ? R.layout.report_page_control_date_rtl : R.layout.report_page_control_date;
        mViewAq = new AQuery(inflater.inflate(layoutId, container, false));

        mViewAq.clicked(new OnDatePickerClickedListener());
        mViewAq.text(mControlData.getCaption());

        return mViewAq.getView();
    }

    private class OnDatePickerClickedListener implements View.OnClickListener {
        public void onClick(View v) {
            // Clears any error icon left by a failed isValid before the dialog opens.
            mViewAq.getTextView().setError(null);
            // The -1 fields are passed as they are when no date has been chosen yet.
            DatePickerFragment dialogFrag = new DatePickerFragment(DateControl.this, mYear, mMonth, mDay);
            FragmentActivity fragmentActivity = (FragmentActivity) v.getContext();
            dialogFrag.show(fragmentActivity.getSupportFragmentManager(), "timePicker");
        }

    }

    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        mYear = year;
        mMonth = monthOfYear;
        mDay = dayOfMonth;

        updateText();
    }

    private void updateText() {
        GregorianCalendar cal = new GregorianCalendar(mYear, mMonth, mDay);
        Date date = cal.getTime();

        // Full month name, day and year, using the default locale's month names.
        SimpleDateFormat format = new SimpleDateFormat("MMMM d, y");
        mViewAq.text(format.format(date));
    }

    @Override
    public Object getControlData() {
        // An empty string stands for "no date".
        Object data = "";

        if (mYear != NO_VALUE) {
            // Midnight at the start of the chosen day in the default time zone, so the same choice
            // gives different seconds in different zones. Integer division drops the milliseconds,
            // and the result is a Long.
            GregorianCalendar cal = new GregorianCalendar(mYear, mMonth, mDay);
            // seconds since epoch
            data = cal.getTimeInMillis() / 1000;
        }

        return data;
    }

    @Override
    public boolean isValid() {
        boolean isValid = true;

        // Only mYear needs checking because onDateSet and clear always set all three fields
        // together.
        if (mControlData.isMandatory() && mYear == NO_VALUE) {
            isValid = false;

            HashMap<String, String> controlNameMap = new HashMap<String, String>();
            controlNameMap.put("name", mControlData.getCaption());

            Drawable errorDrawable = mViewAq.getContext().getResources().getDrawable(R.drawable.ic_error);
            // TextView.setError with a drawable needs bounds already set; here they are set to the
            // icon's natural size.
            errorDrawable.setBounds(0, 0 ,errorDrawable.getIntrinsicWidth(), errorDrawable.getIntrinsicHeight());

            // The caption is passed under the key "name" for the translated message.
            mViewAq.getTextView().setError(
                    LocalizationManager.getInstance().getTranslatedString("ReportsInvalidInputMessage", controlNameMap),
                    errorDrawable);
        }

        return isValid;
    }

    @Override
    public void clear() {
        mYear = NO_VALUE;
        mMonth = NO_VALUE;
        mDay =NO_VALUE;

        // Restores the caption that createControl first showed.
        mViewAq.text(mControlData.getCaption());
    }

}
