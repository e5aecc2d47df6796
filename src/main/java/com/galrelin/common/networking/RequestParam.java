package com.galrelin.common.networking;

/**
 * One request parameter: a query (GET) or form (POST) value, a path segment (DIR) or a file part
 * (BINARY_POST, with fileName and bytes).
 */
public class RequestParam {

	public enum ParamType { GET, POST, DIR, BINARY_POST }

	public String name;
	public String value;
	public ParamType type;
	public String fileName;
	public byte[] bytes;

	public RequestParam(String name, String value, ParamType type) {
		this.name = name;
		this.value = value;
		this.type = type;
	}
}
