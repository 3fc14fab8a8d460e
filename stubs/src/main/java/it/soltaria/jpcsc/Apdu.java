package it.soltaria.jpcsc;

/**
 * Stand-in for the APDU helper of the card-reader library (not served by any registry): only the
 * member the project calls.
 */
public class Apdu {

	/** Upper-case hex of the bytes, no separators; null for null. */
	public static String ba2s(byte[] ba) {
		if (ba == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : ba) {
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}
}
