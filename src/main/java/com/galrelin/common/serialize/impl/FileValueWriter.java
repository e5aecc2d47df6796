/*
 * Writes the XML text built up by TextValueWriter to a file, with an XML declaration naming UTF-8
 * in front of it.
 */
package com.galrelin.common.serialize.impl;

import com.galrelin.common.serialize.text.TextValueWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes the values as an XML file; flush() replaces the file's content.
 */
public class FileValueWriter extends TextValueWriter {

	private final File file;

	public FileValueWriter(File file) {
		this.file = file;
	}

	@Override
	public void flush() throws IOException {
		// FileOutputStream truncates the file, so each flush replaces everything written before.
		Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		try {
			writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			writer.write(text.toString());
		} finally {
			writer.close();
		}
	}
}
