package com.galrelin.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class StringUtils {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNullOrEmpty(String s) {
		return isEmpty(s);
	}

	/** Reads the stream as UTF-8 text and closes it; on a read error, returns what was read. */
	public static String readStream(InputStream stream, int bufferSize) {
		StringBuilder result = new StringBuilder();
		try {
			Reader reader = new InputStreamReader(stream, "UTF-8");
			char[] buffer = new char[bufferSize];
			int count;
			while ((count = reader.read(buffer)) > 0) {
				result.append(buffer, 0, count);
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result.toString();
	}
}
