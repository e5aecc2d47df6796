package com.galrelin.common.ui.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.NumberPicker;

/**
 * Dialog to pick a whole number between min and max; OK reports it to the listener.
 */
public class NumberPickerDialog extends AlertDialog {

	public interface OnNumberSetListener {
		void onNumberSet(NumberPicker picker, int value);
	}

	public NumberPickerDialog(Context context, final OnNumberSetListener listener, int initial, int min, int max) {
		super(context);
		final NumberPicker picker = new NumberPicker(context);
		picker.setMinValue(min);
		picker.setMaxValue(max);
		picker.setValue(initial);
		picker.setWrapSelectorWheel(false);
		setView(picker);

		setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Takes over a value still being typed
				picker.clearFocus();
				listener.onNumberSet(picker, picker.getValue());
			}
		});
		setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
	}
}
