// Stand-in for the ksoap2 library (org.ksoap2), which no registry serves: only what the project calls.
package org.ksoap2;

import java.io.IOException;

/**
 * Stand-in for the ksoap2 library's SoapFault (not served by any registry): a SOAP fault read from
 * the reply body, put in the envelope's bodyIn.
 */
public class SoapFault extends IOException {

	private static final long serialVersionUID = 1L;

	public final String faultcode;
	public final String faultstring;

	public SoapFault(String faultcode, String faultstring) {
		super(faultcode + ": " + faultstring);
		this.faultcode = faultcode;
		this.faultstring = faultstring;
	}
}
