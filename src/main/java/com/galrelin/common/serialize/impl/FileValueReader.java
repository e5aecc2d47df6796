/*
 * Loads a whole file as UTF-8 text for TextValueReader; if opening or reading fails, the text is
 * null and the file reads as an empty record.
 */
package com.galrelin.common.serialize.impl;

import com.galrelin.common.serialize.text.TextValueReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an XML file written by FileValueWriter. A missing or unreadable file reads as empty.
 */
public class FileValueReader extends TextValueReader {

	public FileValueReader(File file) {
		super(readFile(file));
	}

	private static String readFile(File file) {
		byte[] data = new byte[(int) file.length()];
		try {
			InputStream stream = new FileInputStream(file);
			try {
				int offset = 0;
				int count;
				// One read may return fewer bytes than asked, so it loops until the buffer is full
				// or the stream ends.
				while (offset < data.length && (count = stream.read(data, offset, data.length - offset)) > 0) {
					offset += count;
				}
			} finally {
				stream.close();
			}
			return new String(data, "UTF-8");
		} catch (IOException e) {
			return null;
		}
	}
}
