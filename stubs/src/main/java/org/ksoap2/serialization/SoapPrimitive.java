// Stand-in for the ksoap2 library (org.ksoap2), which no registry serves: only what the project calls.
package org.ksoap2.serialization;

/**
 * Stand-in for the ksoap2 library's SoapPrimitive (not served by any registry): the text of a
 * reply element whose type the envelope does not map.
 */
public class SoapPrimitive {

	private final String value;

	public SoapPrimitive(String namespace, String name, String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
