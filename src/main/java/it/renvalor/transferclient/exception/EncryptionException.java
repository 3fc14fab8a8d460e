/*
 * Checked exception built either around an underlying cause or from a plain message.
 */
package it.renvalor.transferclient.exception;

public class EncryptionException extends Exception {
	private static final long serialVersionUID = 1L;

	public EncryptionException(Exception e) {
		super(e);
	}
	
	public EncryptionException(String message) {
		super(message);
	}
}
