package com.galrelin.common.networking;

/**
 * The server that requests go to: its host and an optional path prefix. Without a host the
 * service is offline.
 */
public class ServerConfig {

	public final String host;
	public final String path;

	public ServerConfig(String host, String path) {
		this.host = host;
		this.path = path;
	}

	public boolean isOffline() {
		return host == null || host.length() == 0;
	}
}
