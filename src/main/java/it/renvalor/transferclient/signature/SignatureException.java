/*
 * Checked exception for a failed signing; its message is the signing result text.
 */
package it.renvalor.transferclient.signature;

public class SignatureException extends Exception{

	public SignatureException(String error) {
		super(error);
	}
}
