package com.galrelin.common.serialize.sqlite;

import android.content.ContentValues;

import com.galrelin.common.serialize.text.TextValueWriter;

/**
 * Writes a row: each top-level field is a column, and each top-level group is stored as XML text
 * in the column of the group's name, which CursorReader reads back.
 */
public class ContentValuesWriter extends TextValueWriter {

	private final ContentValues values;

	public ContentValuesWriter(ContentValues values) {
		this.values = values;
	}

	@Override
	public boolean writeString(String path, String value) {
		if (!groups.isEmpty()) {
			return super.writeString(path, value);
		}
		values.put(path, value);
		return true;
	}

	@Override
	public boolean beginGroup(String path) {
		if (groups.isEmpty()) {
			text.setLength(0);
		}
		return super.beginGroup(path);
	}

	@Override
	public void endGroup() {
		String column = groups.peekLast();
		super.endGroup();
		if (groups.isEmpty()) {
			values.put(column, text.toString());
		}
	}
}
