/*
 * Base for report form fields. It holds the field's definition, the shared page data wrapper and
 * the hosting fragment. Subclasses build their view in createControl and keep its root in mViewAq,
 * which getControlData, isValid and clear then rely on, so createControl must run first.
 * onActivityResult does nothing by default; only controls that launch activities override it.
 */
package com.zalnovio.app.pages.reports.controls;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.zalnovio.app.pages.reports.ReportsFragment;
import com.zalnovio.app.pages.reports.ReportsPageData;

public abstract class ReportsControl {
	protected AQuery mViewAq;
	protected ReportsPageData.ReportsPageControl mControlData;
	protected ReportsPageData.ReportsPageTabWrapper mReportDataWrapper;
	ReportsFragment mReportsFragment;
	
	public ReportsControl(ReportsPageData.ReportsPageControl controlData, ReportsPageData.ReportsPageTabWrapper reportDataWrapper,
			ReportsFragment reportsFragment) {
		super();
		mControlData = controlData;
		mReportDataWrapper = reportDataWrapper;
		mReportsFragment = reportsFragment;
	}

	/**
	 * Create the relevant control
	 * @param inflater LayoutInflater
	 * @param parent	Parent 
	 * @param isRtl		Indicates RTL
	 * @return The created top View
	 */
	public abstract View createControl(LayoutInflater inflater, ViewGroup parent, boolean isRtl);
	/**
	 * Value sent for this field. Its type depends on the subclass: text, a tag object or a JSON
	 * array.
	 */
	public abstract Object getControlData();
	public void onActivityResult(int requestCode, int resultCode, Intent data) {};
	public abstract boolean isValid();
	public abstract void clear();
}
