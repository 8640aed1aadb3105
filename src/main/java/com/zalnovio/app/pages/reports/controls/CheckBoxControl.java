/*
 * Renders a captioned checkbox for a report form and sends its checked state as a Boolean. It
 * never fails validation, and clearing it unchecks it. createControl must run first because it
 * sets mViewAq, which the other methods read.
 */
package com.zalnovio.app.pages.reports.controls;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.zalnovio.app.R;
import com.zalnovio.app.pages.reports.ReportsFragment;
import com.zalnovio.app.pages.reports.ReportsPageData;

public class CheckBoxControl extends ReportsControl {
    public CheckBoxControl(ReportsPageData.ReportsPageControl controlData, ReportsPageData.ReportsPageTabWrapper reportDataWrapper, ReportsFragment reportsFragment) {
        super(controlData, reportDataWrapper, reportsFragment);
    }

    public View createControl(LayoutInflater inflater, ViewGroup container, boolean isRtl) {
        // The RTL flag only chooses between the two layout variants. The view is inflated without
        // being attached to the container, so the caller adds it.
        mViewAq = new AQuery(inflater.inflate(isRtl ? R.layout.report_page_control_checkbox_rtl : R.layout.report_page_control_checkbox, container, false));

        mViewAq.find(R.id.report_page_checkbox_text).text(mControlData.getCaption());

        return mViewAq.getView();
    }

    @Override
    public Object getControlData() {
        return mViewAq.find(R.id.report_page_checkbox).isChecked();
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void clear() {
        mViewAq.find(R.id.report_page_checkbox).checked(false);
    }

}
