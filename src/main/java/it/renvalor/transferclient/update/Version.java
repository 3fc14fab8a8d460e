/*
 * Parses "major.minor" or "major.minor.bugfix" strings and compares them field by field.
 */
package it.renvalor.transferclient.update;

public class Version {

	/**
	 * bugfix stays 0 when the string has only two parts.
	 */
	private int major, minor, bugfix;

	public Version(String version) {
		try {
			String[] versionSplit = version.split("\\.");
			this.major = Integer.parseInt(versionSplit[0]);
			this.minor = Integer.parseInt(versionSplit[1]);
			//bugfix is optional
			if(versionSplit.length >= 3) {
				this.bugfix = Integer.parseInt(versionSplit[2]);
			}
		} catch (Exception e) {
			// A missing minor part or a non-numeric field turns into IllegalArgumentException.
			throw new IllegalArgumentException("Invalid version: " + version, e);
		}
	}
	
	private int getMinor() {
		return minor;
	}

	private int getMajor() {
		return major;
	}
	
	private int getBugFix() {
		return bugfix;
	}
	
	/**
	 * Compares major, then minor, then bugfix. For example, 18.12 against 18.12.1 has bugfix 0
	 * versus 1, so it returns false. Equal versions also return false.
	 */
	public boolean isNewerThan(Version other) {
		int versionDiff = getMajor() - other.getMajor();
		if(versionDiff != 0) {
			return versionDiff > 0;
		}
		versionDiff = getMinor() - other.getMinor();
		if(versionDiff != 0) {
			return versionDiff > 0;
		}
		versionDiff = getBugFix() - other.getBugFix();
		if(versionDiff != 0) {
			return versionDiff > 0;
		}
		return false;
	}
}
