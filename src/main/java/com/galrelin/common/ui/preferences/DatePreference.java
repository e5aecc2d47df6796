package com.galrelin.common.ui.preferences;

import android.app.DatePickerDialog;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.widget.DatePicker;

import com.galrelin.common.util.Clock;

import java.util.Calendar;

/**
 * Preference holding a date, picked in a DatePickerDialog. Persists the date's milliseconds and
 * hands change listeners a Clock.
 */
public class DatePreference extends Preference implements DatePickerDialog.OnDateSetListener {

	public DatePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The stored date, or null when none was picked.
	 */
	public Clock getDate() {
		long millis = getPersistedLong(Long.MIN_VALUE);
		return millis == Long.MIN_VALUE ? null : new Clock(millis);
	}

	@Override
	protected void onClick() {
		Calendar calendar = Calendar.getInstance();
		Clock date = getDate();
		if (date != null) {
			calendar.setTimeInMillis(date.getMillis());
		}
		new DatePickerDialog(getContext(), this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH)).show();
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year, month, dayOfMonth);
		if (callChangeListener(new Clock(calendar.getTimeInMillis()))) {
			persistLong(calendar.getTimeInMillis());
			notifyChanged();
		}
	}
}
