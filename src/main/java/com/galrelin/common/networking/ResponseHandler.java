package com.galrelin.common.networking;

/**
 * Receives the outcome of an HttpRequest on the main thread.
 */
public interface ResponseHandler {

	void onResponse(String response);

	void onFailure(String message);
}
