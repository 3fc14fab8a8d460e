/*
 * Serialization envelope that keeps its parent's type registrations and adds a Base64 marshal on
 * top, so byte arrays can travel as base64 data. The three constructors only pass the namespace,
 * method name and session details up to the parent.
 */
package it.renvalor.fatel.ws.soap;

import net.patrickpollet.ksoap2.MySoapSerializationEnvelope;
import net.patrickpollet.moodlews.core.LoginReturn;

import org.ksoap2.serialization.MarshalBase64;

/**
 * un envelope avec register des types complexes + support Base64 
 */

public class FatelEnvelope extends  MySoapSerializationEnvelope {
	public FatelEnvelope(String nameSpace, String method_name) {
		super(nameSpace, method_name);
	}

	public FatelEnvelope(String nameSpace, String method_name, int Client,  String sesskey) {
		super(nameSpace, method_name, Client,  sesskey);
	}
	public FatelEnvelope(String nameSpace, String method_name, LoginReturn lr) {
		super(nameSpace, method_name,  lr);
	}

	@Override
	protected void registerMyTypes() {
		super.registerMyTypes();
		// au support des Blobs (SOAP typiquement ENC)
		MarshalBase64 base64Marshal = new MarshalBase64();
		base64Marshal.register(this);
	}

}
