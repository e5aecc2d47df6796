/*
 * Reads typed values by path from a record. Subclasses supply raw strings through fetchValue and
 * fetchOptional and handle group navigation. Every typed read always sets its Persisted holder,
 * with a zero or empty default on failure, and returns true only when a value was found and
 * converted. On failure the exception message goes to lastError. readSerializable lets an object
 * read its own fields, wrapped in a beginGroup/endGroup pair when a path is given.
 */
package com.galrelin.common.serialize;

import android.util.Base64;

import java.nio.ByteBuffer;

public abstract class ValueReader {

	/**
	 * Holds the message of the most recent failed fetch or parse. No method here clears it on
	 * success.
	 */
	protected String lastError = null;

	public ValueReader() {
}
	
	public abstract Object readObject(Object previous, String name);
	
	public abstract boolean beginGroup(String path);
	
	public abstract void endGroup();

	public abstract Object nextObject(Object previous);
	
	protected abstract String fetchValue(String path) throws RecordException;
	
	protected abstract String fetchOptional(String path) throws RecordException;
	
	/**
	 * A null instance or a failed beginGroup returns false without calling read. A null or empty
	 * path reads in the current group with no begin or end. The finally block always balances
	 * endGroup, even when read throws. A RecordException is swallowed and becomes false, and
	 * lastError is not set for it.
	 */
	public boolean readSerializable(String path, Serializable instance) {
		if (instance == null)
			return false;
		
		boolean doEndGroup = (path != null) && (path.length() != 0);
		if (!doEndGroup || beginGroup(path)) {			
			boolean result = false;
			
			try {
				result = instance.read(this);
			} catch (RecordException error) {
				// the failure is reported through the return value
			} finally {
				if (doEndGroup)
					endGroup();
			}
			
			return result;			
		} 
		
		return false;
	}

	public boolean readString(String path, Persisted<String> result) {
		try {
			result.set(fetchValue(path));
		} catch (RecordException e) {
			lastError = e.getMessage();
			result.set("");
			return false;
		}

		return true;
	}

	public boolean readInt(String path, Persisted<Integer> result) {
		try {
			String data = fetchValue(path);
			result.set(Integer.parseInt(data));
		} catch (RecordException e) {
			lastError = e.getMessage();
			result.set(Integer.valueOf(0));
			return false;
		} catch (NumberFormatException e) {
			lastError = e.getMessage();
			result.set(Integer.valueOf(0));
			return false;
		}

		return true;
	}

	/**
	 * A null from fetchOptional means the value is absent. The holder gets "" and false is
	 * returned, but lastError is left untouched because nothing failed.
	 */
	public boolean readOptionalString(String path, Persisted<String> result) {
		try {
			String data = fetchOptional(path);
			if (data != null) {
				result.set(data);
			} else {
				result.set("");
				return false;
			}
		} catch (RecordException e) {
			lastError = e.getMessage();
			result.set("");
			return false;
		}

		return true;
	}

	public boolean readOptionalInt(String path, Persisted<Integer> result) {
		try {
			String data = fetchOptional(path);
			if (data != null) {
				// "12" gives 12. "1.5" or "abc" throws NumberFormatException, so the holder gets 0
				// and the result is false.
				Integer value = Integer.parseInt(data);
				result.set(value);
			} else {
				result.set(0);
				return false;
			}
		} catch (RecordException e) {
			lastError = e.getMessage();
			result.set(0);
			return false;
		} catch (NumberFormatException e) {
			lastError = e.getMessage();
			result.set(0);
			return false;
		}

		return true;
	}

	public boolean readLong(String path, Persisted<Long> result) {
		try {
			String data = fetchValue(path);
			result.set(Long.parseLong(data));
		} catch (RecordException e) {
			lastError = e.getMessage();
			result.set((long) 0);
			return false;
		} catch (NumberFormatException e) {
			lastError = e.getMessage();
			result.set((long) 0);
			return false;
		}

		return true;
	}

	public boolean readOptionalLong(String path, Persisted<Long> result) {
		try {
			String data = fetchOptional(path);
			if (data != null) {
				Long value = Long.parseLong(data);
				result.set(value);
			} else {
				result.set((long)0);
				return false;
			}
		} catch (RecordException e) {
			lastError = e.getMessage();
			result.set((long)0);
			return false;
		} catch (NumberFormatException e) {
			lastError = e.getMessage();
			result.set((long)0);
			return false;
		}

		return true;
	}

	public boolean readBoolean(String path, Persisted<Boolean> result) {
		try {
			String data = fetchValue(path);
			// "1" or "true" in any case gives true. Any other present value, such as "0" or "yes",
			// gives false but still returns true, because the read itself succeeded.
			if ((data.equals("1")) || (Boolean.parseBoolean(data))) {
				result.set(true);
				return true;
			}
			result.set(false);
		} catch (RecordException e) {
			lastError = e.getMessage();
			result.set(false);
			return false;
		} catch (NumberFormatException e) {
			lastError = e.getMessage();
			result.set(false);
			return false;
		}

		return true;
	}

	/**
	 * The result is the same as readInt, with success returned from inside the try and every
	 * failure falling through to false.
	 */
	public boolean readDouble(String path, Persisted<Double> result) {
		try {
			String data = fetchValue(path);
			result.set(Double.parseDouble(data));
			return true;
		} catch (RecordException e) {
			lastError = e.getMessage();
			result.set(0.0d);
		} catch (NumberFormatException e) {
			lastError = e.getMessage();
			result.set(0.0d);
		}

		return false;
	}

	public boolean readFloat(String path, Persisted<Float> result) {
		try {
			String data = fetchValue(path);
			result.set(Float.parseFloat(data));
			return true;
		} catch (RecordException e) {
			lastError = e.getMessage();
			result.set(0.0f);
		} catch (NumberFormatException e) {
			lastError = e.getMessage();
			result.set(0.0f);
		}

		return false;
	}

	public boolean readOptionalFloat(String path, Persisted<Float> result) {
		try {
			String data = fetchOptional(path);
			if (data != null) {
				result.set(Float.parseFloat(data));
			} else {
				result.set(0.0f);
				return false;
			}
		} catch (RecordException e) {
			lastError = e.getMessage();
			result.set(0.0f);
			return false;
		} catch (NumberFormatException e) {
			lastError = e.getMessage();
			result.set(0.0f);
			return false;
		}

		return true;
	}

	public boolean readBytes(String path, Persisted<ByteBuffer> result) {
		try {
			String data = fetchValue(path);
			// An empty string yields a zero-length buffer and returns false, even though a value
			// was present. Malformed Base64 is not caught here, so the IllegalArgumentException
			// from Base64.decode reaches the caller.
			if (data.length() != 0) {
				result.set(
						ByteBuffer.wrap(
								Base64.decode(
										data,
										Base64.NO_WRAP)));
				return true;
			} else {
				result.set(ByteBuffer.allocate(0));
			}
		} catch (RecordException e) {
			lastError = e.getMessage();
			result.set(ByteBuffer.allocate(0));
		}

		return false;
	}

}
