package com.galrelin.common.networking;

import android.os.AsyncTask;

/**
 * Sends requests to the configured server one after another, off the main thread, and hands each
 * reply or failure to the request's handler on the main thread. Call enqueue on the main thread.
 */
public class RequestQueue {

	private final ServerConfig config;

	public RequestQueue(ServerConfig config) {
		this.config = config;
	}

	public void enqueue(final HttpRequest request) {
		boolean hasPath = config.path != null && config.path.length() != 0;
		request.setHost(hasPath ? config.host + "/" + config.path : config.host);
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return request.readString();
			}

			@Override
			protected void onPostExecute(String response) {
				ResponseHandler handler = request.getHandler();
				if (handler == null) {
					return;
				}
				if (response != null) {
					handler.onResponse(response);
				} else {
					handler.onFailure(request.getErrorMessage());
				}
			}
		}.execute();
	}
}
