/*
 * Checked exception whose message is exactly the property argument it was given.
 */
package it.renvalor.transferclient.exception;

public class MissingPropertyException extends Exception {

	private static final long serialVersionUID = 1L;

	public MissingPropertyException(String property) {
		super(property);
	}
}
