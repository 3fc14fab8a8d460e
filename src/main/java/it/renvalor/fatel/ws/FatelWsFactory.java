/*
 * Default factory that builds SOAP binding stubs from a URL string; the no-argument constructor
 * turns debug on, and each stub receives that flag.
 */
package it.renvalor.fatel.ws;

import it.renvalor.fatel.ws.soap.FatelwV1SoapBindingStub;

import java.net.URL;

public class FatelWsFactory implements WsServiceFactory {
	private boolean debug;

	public FatelWsFactory() {
		this(true);
	}
	
	public FatelWsFactory(boolean debug) {
		this.debug = debug;
	}
	
	@Override
	public FatelwV1SoapBindingStub createService(URL url) {
		return new FatelwV1SoapBindingStub(url.toString(), "ws.soapservice.example", debug);
	}
}
