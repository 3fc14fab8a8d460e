// Stand-in for the ksoap2 library (org.ksoap2), which no registry serves: only what the project calls.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

/**
 * Stand-in for the ksoap2 library's base64 marshal (not served by any registry): once registered,
 * the envelope writes byte[] as base64 text and reads base64 elements back as byte[].
 */
public class MarshalBase64 {

	public void register(SoapSerializationEnvelope envelope) {
		envelope.addMapping(SoapEnvelope.ENC, "base64", byte[].class, this);
	}
}
