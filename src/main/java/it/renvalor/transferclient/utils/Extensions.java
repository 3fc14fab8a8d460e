/*
 * Tests, ignoring case, whether a file name's last extension equals the given one.
 */
package it.renvalor.transferclient.utils;

public class Extensions {

	public static boolean checkExtensionIgnoreCase(String fName, String ext) {
		if (fName == null) return false;
		int extIdx = fName.lastIndexOf(".");
		if (extIdx < 0) return false;
		// ".PDF" matches "pdf", but "a.tar.gz" fails for "tar.gz".
		String extension = fName.substring(extIdx, fName.length()); //comprende '.'
		if (!extension.equalsIgnoreCase("." + ext)) return false;
		return true;
	}
	
}
