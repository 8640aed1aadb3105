/*
 * Builds a date picker dialog from the listener and date given to the constructor, filling in
 * today's date when the dialog is created if the year is -1.
 */
package com.zalnovio.app.views;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;

/**
 * Android's date picker for the listener, opening on the given date (-1: today).
 */
public class DatePickerFragment extends DialogFragment {
	private DatePickerDialog.OnDateSetListener mListener;
	private int mYear;
	private int mMonth;
	private int mDay;

	public DatePickerFragment(DatePickerDialog.OnDateSetListener listener, int year, int month, int day) {
		mListener = listener;
		mYear = year;
		mMonth = month;
		mDay = day;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar now = Calendar.getInstance();
		// Only the year marks the default, so the caller's month and day are replaced too;
		// Calendar.MONTH is zero-based like the dialog's month, e.g. March gives 2.
		if (mYear == -1) {
			mYear = now.get(Calendar.YEAR);
			mMonth = now.get(Calendar.MONTH);
			mDay = now.get(Calendar.DAY_OF_MONTH);
		}
		return new DatePickerDialog(getActivity(), mListener, mYear, mMonth, mDay);
	}
}
