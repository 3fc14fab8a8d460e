// Stand-in for the Pollet ksoap2 helper library (net.patrickpollet), which no registry serves: only what the project calls.
package net.patrickpollet.ksoap2;

import org.ksoap2.transport.HttpTransportSE;

/**
 * Stand-in for the Pollet ksoap2 helper library's transport (not served by any registry): the
 * ksoap2 transport with its debug flag set at construction.
 */
public class MyHttpTransportSE extends HttpTransportSE {

	public MyHttpTransportSE(String url, boolean debug) {
		super(url);
		this.debug = debug;
	}
}
