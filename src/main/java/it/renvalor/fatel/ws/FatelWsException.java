/*
 * Checked exception that keeps the service result code for getCode and puts both code and text
 * into the message.
 */
package it.renvalor.fatel.ws;

public class FatelWsException extends Exception {

	private static final long serialVersionUID = -4147259143502357977L;
	
	private int code;
	
	public FatelWsException(int code, String message) {
		super("code: "+code+" message: "+message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
