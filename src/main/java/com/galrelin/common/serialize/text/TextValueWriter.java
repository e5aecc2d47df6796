package com.galrelin.common.serialize.text;

import com.galrelin.common.serialize.RecordException;
import com.galrelin.common.serialize.ValueWriter;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Writes values as XML text: one element per group and per field. TextValueReader reads it back.
 */
public class TextValueWriter extends ValueWriter {

	protected final StringBuilder text = new StringBuilder();

	/** Names of the open groups, innermost first. */
	protected final Deque<String> groups = new ArrayDeque<String>();

	/** A null value is left out, so reading it back fails as for a missing field. */
	@Override
	public boolean writeString(String path, String value) {
		if (value == null) {
			return false;
		}
		text.append('<').append(path).append('>').append(escape(value)).append("</").append(path).append('>');
		return true;
	}

	@Override
	public boolean writeOptionalString(String path, String value) {
		return writeString(path, value);
	}

	@Override
	public boolean beginGroup(String path) {
		text.append('<').append(path).append('>');
		groups.push(path);
		return true;
	}

	@Override
	public void endGroup() {
		if (groups.isEmpty()) {
			throw new RecordException("endGroup without an open group");
		}
		text.append("</").append(groups.pop()).append('>');
	}

	@Override
	public void flush() throws IOException {
	}

	@Override
	public String toString() {
		return text.toString();
	}

	private static String escape(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
