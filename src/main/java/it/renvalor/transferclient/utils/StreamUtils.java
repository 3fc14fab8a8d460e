/*
 * Stream helpers: closing without raising IOException, and copying every remaining byte.
 */
package it.renvalor.transferclient.utils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {

	public static void closeQuietly(Closeable closeable) {
		// A null argument is ignored.
		if (closeable == null) return;
		try {
			closeable.close();
		} catch (IOException e) {
			// ignorata
		}
	}

	public static long copy(InputStream in, OutputStream out) throws IOException {
		// Leaves both streams open and returns the number of bytes copied.
		return in.transferTo(out);
	}
}
