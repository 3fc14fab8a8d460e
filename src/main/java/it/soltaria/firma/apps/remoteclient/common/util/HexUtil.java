package it.soltaria.firma.apps.remoteclient.common.util;

import org.bouncycastle.util.encoders.Hex;

/**
 * Conversione di byte in testo esadecimale.
 */
public class HexUtil {

	private HexUtil() {
	}

	public static String byteArrayToHexString(byte[] in) {
		if (in == null)
			return null;
		return Hex.toHexString(in);
	}
}
