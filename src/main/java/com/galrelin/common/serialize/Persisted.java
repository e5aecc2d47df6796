package com.galrelin.common.serialize;

/**
 * A value holder that readers fill in.
 */
public class Persisted<T> {

	private T value;

	public Persisted() {
	}

	public Persisted(T value) {
		this.value = value;
	}

	public T get() {
		return value;
	}

	public T getValue() {
		return value;
	}

	public void set(T value) {
		this.value = value;
	}
}
