// Stand-in for the ksoap2 library (org.ksoap2), which no registry serves: only what the project calls.
package org.ksoap2;

import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Stand-in for the ksoap2 library's SOAP envelope (not served by any registry): the SOAP 1.1
 * envelope that a transport writes out and reads back. Only the members the project uses.
 */
public abstract class SoapEnvelope {

	public static final int VER11 = 110;

	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
	public static final String XSD = "http://www.w3.org/2001/XMLSchema";
	public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	/** The parsed body of the reply: a SoapObject, or a SoapFault when the service answered a fault. */
	public Object bodyIn;

	/** The request body. */
	public Object bodyOut;

	public final int version;

	public SoapEnvelope(int version) {
		this.version = version;
	}

	/** The whole request as XML text. */
	public abstract String write();

	/** Reads the reply envelope into bodyIn. */
	public abstract void parse(Element envelope) throws XmlPullParserException;
}
