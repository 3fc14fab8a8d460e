/*
 * Checked exception that either wraps the exception that caused the failure or carries a message.
 */
package it.renvalor.transferclient.exception;

public class StrategyFailedException extends Exception {
	private static final long serialVersionUID = 5771173524018777865L;

	public StrategyFailedException(Exception e) {
		super(e);
	}

	public StrategyFailedException(String message) {
		super(message);
	}

}
