/*
 * Keeps one int in the default preferences and mirrors it into a seek bar from its own layout:
 * binding writes the maximum and the stored value into the bar, and only a released drag is
 * offered to change listeners, which may refuse it. The maximum is read from android:max,
 * defaulting to 100, and setMaxValue rebinds through notifyChanged.
 */
package com.galrelin.common.ui.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import com.galrelin.nitroxbuddy.R;

/**
 * Preference with a seek bar from 0 to android:max (or setMaxValue). Persists an int under its key
 * and hands change listeners an Integer when the bar is let go. setDefaultValue sets the current
 * value.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	private int maxValue;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		maxValue = attrs.getAttributeIntValue(ANDROID_NS, "max", 100);
		setLayoutResource(R.layout.ui_preference_seekbar);
	}

	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
		notifyChanged();
	}

	@Override
	public void setDefaultValue(Object defaultValue) {
		super.setDefaultValue(defaultValue);
		if (defaultValue instanceof Integer) {
			// Writing here replaces any value already stored, so the bar shows the new default at
			// once.
			persistInt((Integer) defaultValue);
			notifyChanged();
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// The XML default is stored only when nothing was persisted yet; otherwise binding reads
		// the stored value.
		if (!restorePersistedValue && defaultValue != null) {
			persistInt((Integer) defaultValue);
		}
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		SeekBar bar = (SeekBar) view.findViewById(R.id.ui_seekbar);
		// Detached while the bar is set up, so setting max and progress raises no callbacks on
		// this preference.
		bar.setOnSeekBarChangeListener(null);
		bar.setMax(maxValue);
		// With nothing stored, the bar starts at 0.
		bar.setProgress(getPersistedInt(0));
		bar.setOnSeekBarChangeListener(this);
	}

	@Override
	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar bar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar bar) {
		int value = bar.getProgress();
		// A refused value snaps the bar back: stored 40, dragged to 70 and refused, the bar
		// returns to 40.
		if (callChangeListener(value)) {
			persistInt(value);
		} else {
			bar.setProgress(getPersistedInt(0));
		}
	}
}
