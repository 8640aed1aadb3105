/*
 * Builds a time picker dialog from the listener, hour and minute given to the constructor, using
 * the current time when the hour is -1 and the device's 12- or 24-hour setting.
 */
package com.zalnovio.app.views;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;

import java.util.Calendar;

/**
 * Android's time picker for the listener, opening on the given time (-1: now).
 */
public class TimePickerFragment extends DialogFragment {
	private TimePickerDialog.OnTimeSetListener mListener;
	private int mHour;
	private int mMinute;

	public TimePickerFragment(TimePickerDialog.OnTimeSetListener listener, int hour, int minute) {
		mListener = listener;
		mHour = hour;
		mMinute = minute;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The stored fields are overwritten, so a later call here reuses the time captured on the
		// first call.
		if (mHour == -1) {
			Calendar now = Calendar.getInstance();
			mHour = now.get(Calendar.HOUR_OF_DAY);
			mMinute = now.get(Calendar.MINUTE);
		}
		return new TimePickerDialog(getActivity(), mListener, mHour, mMinute, DateFormat.is24HourFormat(getActivity()));
	}
}
