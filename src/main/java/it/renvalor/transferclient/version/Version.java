/*
 * Holds the running client's version, which the update check parses and compares with the
 * server's.
 */
package it.renvalor.transferclient.version;

public class Version {

	private static final String APP_VERSION = "18.12";

	public static String get() {
		return APP_VERSION;
	}
}
