package com.galrelin.common.ui.valuerow;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrelin.common.util.Clock;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.util.Locale;

/**
 * One labelled value of a form: the label is android:title, the value is shown as text and, while
 * editing, in an editor of the row's android:inputType. Numbers are shown through the row's
 * MessageFormat ({0} = the number). A date is shown as date, time or both by the inputType
 * variation (date / time / anything else).
 */
public class ValueRow extends LinearLayout {

	public static class Value {
		public int index;
		public float value;
	}

	private static final DecimalFormat PLAIN = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US));

	protected final TextView valueView;
	protected final View editor;
	private final int inputType;
	private final Value value = new Value();
	private MessageFormat format;
	private boolean numeric;
	private int maximum;

	public ValueRow(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Sorted by attribute id, as obtainStyledAttributes needs
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.title, android.R.attr.inputType });
		CharSequence title = a.getText(0);
		inputType = a.getInt(1, InputType.TYPE_CLASS_TEXT);
		a.recycle();

		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		TextView labelView = new TextView(context);
		labelView.setText(title);
		valueView = new TextView(context);
		editor = createEditor(context, inputType);
		editor.setVisibility(GONE);
		addView(labelView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		addView(valueView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		addView(editor, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
	}

	protected View createEditor(Context context, int inputType) {
		EditText text = new EditText(context);
		text.setInputType(inputType);
		return text;
	}

	/**
	 * Starts editing (keepValue: with the current value in the editor), or ends it, taking over the
	 * edit when keepValue is set and dropping it otherwise.
	 */
	public void setEditing(boolean editing, boolean keepValue) {
		if (editing) {
			startEditing(keepValue);
		} else if (keepValue && editor.getVisibility() == VISIBLE) {
			commitEditing();
		}
		editor.setVisibility(editing ? VISIBLE : GONE);
		valueView.setVisibility(editing ? GONE : VISIBLE);
	}

	protected void startEditing(boolean keepValue) {
		String current = numeric ? PLAIN.format(value.value) : getValueText();
		((EditText) editor).setText(keepValue ? current : "");
	}

	protected void commitEditing() {
		String entry = ((EditText) editor).getText().toString();
		if (numeric) {
			try {
				float number = Float.parseFloat(entry.trim().replace(',', '.'));
				setValueFloat(maximum > 0 ? Math.min(number, maximum) : number);
			} catch (NumberFormatException e) {
				// not a number: the row keeps its value
			}
		} else {
			setValueText(entry);
		}
	}

	public String getValueText() {
		return valueView.getText().toString();
	}

	public Value getValue() {
		return value;
	}

	public void setValueText(String text) {
		numeric = false;
		valueView.setText(text);
	}

	public void setValueFloat(float number) {
		value.value = number;
		numeric = true;
		valueView.setText(format != null ? format.format(new Object[] { number }) : PLAIN.format(number));
	}

	public void setValueInt(int number) {
		value.index = number;
		setValueFloat(number);
	}

	public void setValueDate(Clock date) {
		numeric = false;
		java.text.DateFormat dateFormat;
		if (inputType == (InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE)) {
			dateFormat = android.text.format.DateFormat.getDateFormat(getContext());
		} else if (inputType == (InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME)) {
			dateFormat = android.text.format.DateFormat.getTimeFormat(getContext());
		} else {
			dateFormat = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT);
		}
		valueView.setText(date == null ? "" : dateFormat.format(date.getTime()));
	}

	public void setFormat(MessageFormat format) {
		this.format = format;
		if (numeric) {
			setValueFloat(value.value);
		}
	}

	/**
	 * Shows the hint in place of a value.
	 */
	public void setHint(int hintRes) {
		numeric = false;
		valueView.setText("");
		valueView.setHint(hintRes);
	}

	/**
	 * Upper bound for numbers typed into the row.
	 */
	public void setMaximum(int maximum) {
		this.maximum = maximum;
	}
}
