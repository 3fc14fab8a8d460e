package it.soltaria.firma.apps.remoteclient.common.util;

/**
 * Conversione di byte in testo esadecimale.
 */
public class HexUtil {

	private static final char[] DIGITS = "0123456789abcdef".toCharArray();

	private HexUtil() {
	}

	public static String byteArrayToHexString(byte[] in) {
		if (in == null)
			return null;
		StringBuilder sb = new StringBuilder(in.length * 2);
		for (byte b : in) {
			sb.append(DIGITS[(b >> 4) & 0x0F]).append(DIGITS[b & 0x0F]);
		}
		return sb.toString();
	}
}
