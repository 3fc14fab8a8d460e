/*
 * Checked signal, thrown on reply code 100, that makes the wrapper reconnect and retry once.
 */
package it.renvalor.fatel.ws;

public class AuthTokenExpiredException extends Exception {

	private static final long serialVersionUID = 1644185621548568958L;
}
