/*
 * HTTP transport that runs each SOAP call through its parent and then checks the parsed body. When
 * envelope.bodyIn is an Exception, typically a SoapFault, it is thrown wrapped in an IOException,
 * so callers get faults as I/O failures rather than as a result object. All three call overloads
 * apply the same check after the parent returns.
 */
package it.renvalor.fatel.ws.soap;

import java.io.File;
import java.io.IOException;
import java.util.List;

import net.patrickpollet.ksoap2.MyHttpTransportSE;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.transport.HttpResponseException;
import org.xmlpull.v1.XmlPullParserException;

public class WrapHttpTransport extends MyHttpTransportSE {

	public WrapHttpTransport(String url, boolean debug) {
		super( url, debug);
	}

	@Override
	public void call(String soapAction, SoapEnvelope envelope) throws HttpResponseException, IOException,
	XmlPullParserException {
		super.call(soapAction, envelope);
		// a SOAP fault in the body is rethrown as an IOException
		if (Exception.class.isAssignableFrom ( envelope.bodyIn.getClass() ) ) throw new IOException((Exception) envelope.bodyIn);
	}

	@Override
	public List call(String soapAction, SoapEnvelope envelope, List headers)
	throws HttpResponseException, IOException, XmlPullParserException {
		// The result list is returned only when the body is not an exception. On a fault it is
		// dropped and the wrapped exception is thrown instead.
		List callResult =  super.call(soapAction, envelope, headers);
		if (Exception.class.isAssignableFrom ( envelope.bodyIn.getClass() ) ) throw new IOException((Exception) envelope.bodyIn);
		return callResult;
	}

	@Override
	public List call(String soapAction, SoapEnvelope envelope, List headers,
			File outputFile) throws HttpResponseException, IOException,
			XmlPullParserException {
		List callResult = super.call(soapAction, envelope, headers, outputFile);
		// This is the same body check as the other overloads. It runs only after the parent call
		// with outputFile has returned.
		if (Exception.class.isAssignableFrom ( envelope.bodyIn.getClass() ) ) throw new IOException((Exception) envelope.bodyIn);
		return callResult;
		
	}

}
