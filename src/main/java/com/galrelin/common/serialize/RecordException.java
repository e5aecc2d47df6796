package com.galrelin.common.serialize;

/**
 * A record field is missing or cannot be read or written.
 */
public class RecordException extends RuntimeException {

	public RecordException(String message) {
		super(message);
	}
}
