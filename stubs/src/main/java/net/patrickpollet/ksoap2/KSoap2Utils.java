// Stand-in for the Pollet ksoap2 helper library (net.patrickpollet), which no registry serves: only what the project calls.
package net.patrickpollet.ksoap2;

import org.ksoap2.serialization.SoapObject;

/**
 * Stand-in for the Pollet ksoap2 helper library's readers (not served by any registry): read a
 * named child of a reply tolerantly. A missing or nil child reads as null for strings and 0 for
 * numbers; numbers are parsed from whatever value the reply holds.
 */
public class KSoap2Utils {

	public static Soapeabilisable getObject(SoapObject response, Soapeabilisable template) {
		return template.fromSoapResponse(response);
	}

	public static String getString(SoapObject response, String name) {
		Object value = value(response, name);
		return value == null ? null : value.toString();
	}

	public static int getInt(SoapObject response, String name) {
		Object value = value(response, name);
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		String text = value == null ? "" : value.toString().trim();
		return text.isEmpty() ? 0 : Integer.parseInt(text);
	}

	public static float getFloat(SoapObject response, String name) {
		Object value = value(response, name);
		if (value instanceof Number) {
			return ((Number) value).floatValue();
		}
		String text = value == null ? "" : value.toString().trim();
		return text.isEmpty() ? 0 : Float.parseFloat(text);
	}

	private static Object value(SoapObject response, String name) {
		for (int i = 0; i < response.getPropertyCount(); i++) {
			if (name.equals(response.getPropertyName(i))) {
				return response.getProperty(i);
			}
		}
		return null;
	}
}
