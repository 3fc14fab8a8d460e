package it.metaware.JDesign;

/**
 * Stand-in for the verification library's utility class (not served by any registry): only the
 * member the project calls.
 */
public class Util {

	/** True when the bytes are base64 text (ignoring line breaks and blanks) that decodes. */
	public static boolean isBase64Encoded(byte[] data) {
		String text = new String(data, java.nio.charset.StandardCharsets.US_ASCII).replaceAll("\\s", "");
		if (text.isEmpty() || text.length() % 4 != 0 || !text.matches("[A-Za-z0-9+/]*={0,2}")) {
			return false;
		}
		try {
			java.util.Base64.getDecoder().decode(text);
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
