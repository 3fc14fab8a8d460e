// Stand-in for the ksoap2 library (org.ksoap2), which no registry serves: only what the project calls.
package org.ksoap2.transport;

import java.io.IOException;

/**
 * Stand-in for the ksoap2 library's HttpResponseException (not served by any registry): an HTTP
 * reply that carries no SOAP envelope.
 */
public class HttpResponseException extends IOException {

	private static final long serialVersionUID = 1L;

	public HttpResponseException(String message, int statusCode) {
		super(message + " (HTTP status " + statusCode + ")");
	}
}
