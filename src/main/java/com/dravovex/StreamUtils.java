package com.dravovex;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

/**
 * Reads and writes whole strings; the caller opens and closes the streams.
 */
public final class StreamUtils {

	/**
	 * Reads the stream to its end. A null charset name means the platform default, the one write
	 * uses.
	 */
	public static String read(InputStream input, String charsetName) throws IOException {
		// A named charset the runtime does not know makes this constructor throw
		// UnsupportedEncodingException before anything is read.
		Reader reader = charsetName == null ? new InputStreamReader(input) : new InputStreamReader(input, charsetName);
		StringBuilder result = new StringBuilder();
		char[] buffer = new char[4096];
		int count;
		// Only -1 ends the loop; each pass appends just the count of chars filled this time.
		while ((count = reader.read(buffer)) != -1) {
			result.append(buffer, 0, count);
		}
		return result.toString();
	}

	/**
	 * Writes the text in the platform default charset and flushes, leaving the stream open.
	 */
	public static void write(OutputStream output, String text) throws IOException {
		// The writer is flushed and never closed, because closing it would also close the caller's
		// stream.
		Writer writer = new OutputStreamWriter(output);
		writer.write(text);
		writer.flush();
	}
}
