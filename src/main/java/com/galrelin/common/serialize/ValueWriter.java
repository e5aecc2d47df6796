/*
 * Writes typed values by path as strings. Subclasses store them through writeString and
 * writeOptionalString, handle groups and flush output. Each typed write turns its value into text
 * and passes it on. A RecordException is turned into a false return, with its message in
 * lastError. writeSerializable lets an object write its own fields inside a beginGroup/endGroup
 * pair when a path is given. Unlike the reader, it lets exceptions through after closing the
 * group.
 */
package com.galrelin.common.serialize;

import android.util.Base64;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.NumberFormat;
import java.util.Locale;

public abstract class ValueWriter {

	/**
	 * Holds the message of the most recent failed write. No method here clears it.
	 */
	protected String lastError = null;
	protected NumberFormat numberFormat;

	public ValueWriter() {
		// Locale.US makes '.' the decimal separator, which Double.parseDouble in ValueReader
		// expects. With grouping off, 1234567 is written "1234567" and not "1,234,567", which
		// Integer.parseInt would reject.
		numberFormat = NumberFormat.getInstance(Locale.US);
		numberFormat.setGroupingUsed(false);
		// Every fraction digit is kept, so a stored float or double reads back the same.
		numberFormat.setMaximumFractionDigits(Integer.MAX_VALUE);
	}

	public abstract boolean writeString(String path, String value)
			throws RecordException;

	public abstract boolean writeOptionalString(String path, String value)
			throws RecordException;

	public abstract boolean beginGroup(String path);

	public abstract void endGroup() throws RecordException;

	/**
	 * Returns false without writing for a null instance or a failed beginGroup. An exception from
	 * write or endGroup propagates, but the finally block still calls endGroup first, so the group
	 * nesting stays balanced.
	 */
	public boolean writeSerializable(String path, Serializable instance)
			throws RecordException {
		if (instance == null)
			return false;

		boolean doEndGroup = (path != null) && (path.length() != 0);
		if ((!doEndGroup) || (beginGroup(path))) {
			boolean result = false;
			try {
				instance.write(this);
				result = true;
			} finally {
				if (doEndGroup) {
					endGroup();
				}
			}
			return result;
		}

		return false;
	}

	public boolean writeBoolean(String path, Boolean value) {
		boolean result = false;
		try {
			// Boolean.toString yields "true" or "false", and ValueReader.readBoolean reads both
			// back.
			result = writeString(path, value.toString());
		} catch (RecordException e) {
			lastError = e.getMessage();
			return false;
		} catch (NumberFormatException e) {
			lastError = e.getMessage();
			return false;
		}
		return result;
	}

	public boolean writeDouble(String path, Double value) {
		boolean result = false;
		try {
			result = writeString(path, numberFormat.format(value));
		} catch (RecordException e) {
			lastError = e.getMessage();
			return false;
		} catch (NumberFormatException e) {
			lastError = e.getMessage();
			return false;
		}
		return result;
	}

	public boolean writeFloat(String path, Float value) {
		boolean result = false;
		try {
			result = writeString(path, numberFormat.format(value));
		} catch (RecordException e) {
			lastError = e.getMessage();
			return false;
		} catch (NumberFormatException e) {
			lastError = e.getMessage();
			return false;
		}

		return result;
	}

	public boolean writeInt(String path, Integer value) {
		boolean result = false;
		try {
			// With grouping off and the US locale, an Integer formats as plain digits with an
			// optional minus sign, for example -42 as "-42", which Integer.parseInt accepts.
			result = writeString(path, numberFormat.format(value));
		} catch (RecordException e) {
			lastError = e.getMessage();
			return false;
		} catch (NumberFormatException e) {
			lastError = e.getMessage();
			return false;
		}

		return result;
	}

	public boolean writeLong(String path, Long value) {
		boolean result = false;
		try {
			result = writeString(path, numberFormat.format(value));
		} catch (RecordException e) {
			lastError = e.getMessage();
			return false;
		} catch (NumberFormatException e) {
			lastError = e.getMessage();
			return false;
		}

		return result;
	}

	public boolean writeOptionalFloat(String path, Float value) {
		boolean result = false;
		try {
			// Uses the optional write, so the subclass decides how this value is stored.
			result = writeOptionalString(path, numberFormat.format(value));
		} catch (RecordException e) {
			lastError = e.getMessage();
			return false;
		} catch (NumberFormatException e) {
			lastError = e.getMessage();
			return false;
		}

		return result;
	}

	public boolean writeOptionalInt(String path, Integer value) {
		boolean result = false;
		try {
			result = writeOptionalString(path, numberFormat.format(value));
		} catch (RecordException e) {
			lastError = e.getMessage();
			return false;
		} catch (NumberFormatException e) {
			lastError = e.getMessage();
			return false;
		}

		return result;
	}

	public boolean writeBytes(String path, ByteBuffer value) {
		boolean result = false;
		try {
			// array() returns the whole backing array, ignoring position and limit, so only
			// buffers that span their full array round-trip exactly. ByteBuffer.wrap and
			// ByteBuffer.allocate in ValueReader.readBytes produce such buffers. An empty buffer
			// writes "", which readBytes reads back as an empty buffer with a false return.
			String data = Base64.encodeToString(value.array(), Base64.NO_WRAP);
			result = writeString(path, data);
		} catch (RecordException e) {
			lastError = e.getMessage();
			return false;
		} catch (NumberFormatException e) {
			lastError = e.getMessage();
			return false;
		}

		return result;
	}

	/**
	 * Nothing in this class calls flush, so callers must call it after writing for the subclass to
	 * push its output out.
	 */
	public abstract void flush() throws IOException;

}
