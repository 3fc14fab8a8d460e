/*
 * Creates a SOAP binding stub for a given endpoint URL.
 */
package it.renvalor.fatel.ws;

import it.renvalor.fatel.ws.soap.FatelwV1SoapBindingStub;

import java.net.URL;

@FunctionalInterface
public interface WsServiceFactory {

	FatelwV1SoapBindingStub createService(URL wsdlUrl);

}
