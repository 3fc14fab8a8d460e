/*
 * Checked exception that carries only a message describing a configuration problem.
 */
package it.renvalor.transferclient.exception;

public class ConfigurationException extends Exception {

	private static final long serialVersionUID = 8509124902748257342L;

	public ConfigurationException(String message) {
		super(message);
	}

}
