/*
 * Checked exception for failures of the remote-signing client, carrying a message and, optionally,
 * the underlying cause.
 */
package it.soltaria.firma.apps.remoteclient.common.tools;

/**
 * Errore del client di firma remota.
 */
public class FRClientException extends Exception {

	private static final long serialVersionUID = 1L;

	public FRClientException(String message) {
		super(message);
	}

	public FRClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
