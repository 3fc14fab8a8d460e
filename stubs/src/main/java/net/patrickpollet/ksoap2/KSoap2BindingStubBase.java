// Stand-in for the Pollet ksoap2 helper library (net.patrickpollet), which no registry serves: only what the project calls.
package net.patrickpollet.ksoap2;

/**
 * Stand-in for the Pollet ksoap2 helper library's stub base (not served by any registry): holds
 * the service URL, the namespace and the debug flag of a generated stub.
 */
public class KSoap2BindingStubBase {

	protected String NAMESPACE;
	protected boolean WS_DEBUG;
	private final String url;

	public KSoap2BindingStubBase(String url, String nameSpace, boolean debug) {
		this.url = url;
		this.NAMESPACE = nameSpace;
		this.WS_DEBUG = debug;
	}

	public String getURL() {
		return url;
	}
}
