package com.galrelin.common.ui.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.NumberPicker;

/**
 * Dialog to pick a value from min to max in steps of one unit of the given number of decimals,
 * starting at min. OK reports the value to the listener; Cancel cancels the dialog.
 */
public class ValuePickerDialog extends AlertDialog {

	public interface ValuePickerListener {
		void onValuePicked(View v, float value);
	}

	public ValuePickerDialog(Context context, final ValuePickerListener listener, final float min, float max, int decimals) {
		super(context);
		final float step = (float) Math.pow(10, -decimals);
		int count = Math.round((max - min) / step) + 1;
		String[] labels = new String[count];
		for (int i = 0; i < count; i++) {
			labels[i] = String.format("%." + decimals + "f", min + i * step);
		}

		final NumberPicker picker = new NumberPicker(context);
		picker.setMinValue(0);
		picker.setMaxValue(count - 1);
		picker.setDisplayedValues(labels);
		picker.setWrapSelectorWheel(false);
		setView(picker);

		setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Takes over a value still being typed
				picker.clearFocus();
				listener.onValuePicked(picker, min + picker.getValue() * step);
			}
		});
		setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
	}
}
