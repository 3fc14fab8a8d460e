// Stand-in for the Pollet ksoap2 helper library (net.patrickpollet), which no registry serves: only what the project calls.
package net.patrickpollet.ksoap2;

import net.patrickpollet.moodlews.core.LoginReturn;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;

/**
 * Stand-in for the Pollet ksoap2 helper library's envelope (not served by any registry): a SOAP
 * 1.1 envelope whose body is the request element (namespace, method name); properties added here
 * become the request's children, in order.
 */
public class MySoapSerializationEnvelope extends SoapSerializationEnvelope {

	private final SoapObject request;

	public MySoapSerializationEnvelope(String nameSpace, String method_name) {
		super(SoapEnvelope.VER11);
		request = new SoapObject(nameSpace, method_name);
		setOutputSoapObject(request);
		registerMyTypes();
	}

	/** The client id and session key go first, as "client" and "sesskey". */
	public MySoapSerializationEnvelope(String nameSpace, String method_name, int client, String sesskey) {
		this(nameSpace, method_name);
		addProperty("client", client);
		addProperty("sesskey", sesskey);
	}

	public MySoapSerializationEnvelope(String nameSpace, String method_name, LoginReturn lr) {
		this(nameSpace, method_name, lr.getClient(), lr.getSessionkey());
	}

	public void addProperty(String name, Object value) {
		request.addProperty(name, value);
	}

	/** Registers type mappings; this base has none of its own. */
	protected void registerMyTypes() {
	}
}
