/*
 * Puts a Spinner in place of the text editor and keeps Value.index and the shown text in step:
 * setting an index shows that item's label, and setting a text looks up its index. Editing opens
 * the spinner on the current index, and committing writes the spinner's position back through
 * setValueInt.
 */
package com.galrelin.common.ui.valuerow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.Arrays;

/**
 * Value row whose value is one of a list of items, picked with a spinner while editing;
 * getValue().index is the item's position.
 */
public class SpinnerValueRow extends ValueRow {

	private String[] items = new String[0];

	public SpinnerValueRow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View createEditor(Context context, int inputType) {
		return new Spinner(context);
	}

	public void setItems(String[] items) {
		this.items = items;
		// editor comes from createEditor during construction, so it is a Spinner here.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		((Spinner) editor).setAdapter(adapter);
	}

	@Override
	public void setValueText(String text) {
		super.setValueText(text);
		// A text not among the items leaves index as it was, so index and text can then disagree.
		int index = Arrays.asList(items).indexOf(text);
		if (index >= 0) {
			getValue().index = index;
		}
	}

	@Override
	public void setValueInt(int index) {
		getValue().index = index;
		getValue().value = index;
		// An index outside the items, such as -1, shows an empty value; value also holds the index
		// as a float.
		super.setValueText(index >= 0 && index < items.length ? items[index] : "");
	}

	@Override
	protected void startEditing(boolean keepValue) {
		if (getValue().index >= 0 && getValue().index < items.length) {
			((Spinner) editor).setSelection(getValue().index);
		}
	}

	@Override
	protected void commitEditing() {
		// A negative position means nothing is selected, and the row then keeps its value.
		if (((Spinner) editor).getSelectedItemPosition() >= 0) {
			setValueInt(((Spinner) editor).getSelectedItemPosition());
		}
	}
}
