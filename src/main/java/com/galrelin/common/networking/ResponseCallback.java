package com.galrelin.common.networking;

/**
 * Receives the outcome of a service call.
 */
public interface ResponseCallback<T> {

	void onSuccess(T result);

	void onError(String message);
}
