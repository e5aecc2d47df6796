package com.galrelin.common.ui.preferences;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * Text entry of a decimal number. Persists a float under its key and hands change listeners a
 * Float (as CalibrationPreferencesFragment's reference value listener casts it).
 */
public class FloatPreference extends EditTextPreference {

	public FloatPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			try {
				float value = Float.parseFloat(getEditText().getText().toString());
				if (callChangeListener(value)) {
					persistFloat(value);
				}
			} catch (NumberFormatException e) {
				// nothing entered: the stored value stays
			}
		}
	}
}
