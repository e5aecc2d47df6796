package com.galrelin.common.serialize.sqlite;

import android.database.Cursor;

import com.galrelin.common.serialize.RecordException;
import com.galrelin.common.serialize.text.TextValueReader;

import org.w3c.dom.Document;

/**
 * Reads the cursor's current row: columns are the top-level fields, and a top-level group is the
 * XML text stored in the column of its name (see ContentValuesWriter). SQL NULL reads as null.
 */
public class CursorReader extends TextValueReader {

	private final Cursor cursor;

	public CursorReader(Cursor cursor) {
		super(null);
		this.cursor = cursor;
	}

	/** Moves to the first row (previous null) or the next one; null after the last row. */
	@Override
	public Object nextObject(Object previous) {
		boolean moved = (previous == null) ? cursor.moveToFirst() : cursor.moveToNext();
		return moved ? cursor : null;
	}

	@Override
	public boolean beginGroup(String path) {
		if (!isTopLevel()) {
			return super.beginGroup(path);
		}
		Document document = parse(column(path));
		if (document == null) {
			return false;
		}
		enter(document.getDocumentElement());
		return true;
	}

	@Override
	protected String fetchValue(String path) {
		if (!isTopLevel()) {
			return super.fetchValue(path);
		}
		if (cursor.getColumnIndex(path) < 0) {
			throw new RecordException("No column: " + path);
		}
		return column(path);
	}

	@Override
	protected String fetchOptional(String path) {
		return isTopLevel() ? column(path) : super.fetchOptional(path);
	}

	/**
	 * The column as text; a whole REAL number as integer text, so it parses as int or long, and
	 * any other REAL number with all its digits (the cursor's own text keeps six significant ones).
	 */
	private String column(String name) {
		int index = cursor.getColumnIndex(name);
		if (index < 0 || cursor.isNull(index)) {
			return null;
		}
		if (cursor.getType(index) == Cursor.FIELD_TYPE_FLOAT) {
			double value = cursor.getDouble(index);
			if (value == Math.rint(value)) {
				return Long.toString((long) value);
			}
			return Double.toString(value);
		}
		return cursor.getString(index);
	}
}
