package com.galrelin.common.serialize;

/**
 * An object stored through a ValueWriter and restored through a ValueReader.
 */
public abstract class Serializable {

	public abstract void write(ValueWriter writer) throws RecordException;

	/** Returns false when the record is rejected. */
	public abstract boolean read(ValueReader reader);
}
