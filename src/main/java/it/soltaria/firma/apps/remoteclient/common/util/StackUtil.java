/*
 * Renders an exception's full printed stack trace, causes included, into a String through an
 * in-memory writer.
 */
package it.soltaria.firma.apps.remoteclient.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Stack trace di un'eccezione come testo.
 */
public class StackUtil {

	private StackUtil() {
	}

	public static String stackTraceToString(Exception e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
