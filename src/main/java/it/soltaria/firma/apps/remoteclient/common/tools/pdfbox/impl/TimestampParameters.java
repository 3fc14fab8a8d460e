/*
 * Immutable holder for the URL, user and password of a timestamp service; the values are set once
 * in the constructor and stored as given, null included.
 */
package it.soltaria.firma.apps.remoteclient.common.tools.pdfbox.impl;

/**
 * Indirizzo e credenziali del servizio di marcatura temporale.
 */
public class TimestampParameters {

	private final String url;
	private final String user;
	private final String password;

	public TimestampParameters(String url, String user, String password) {
		this.url = url;
		this.user = user;
		this.password = password;
	}

	public String getUrl() {
		return url;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}
}
