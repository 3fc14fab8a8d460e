/*
 * Builds a PKCS#11 device configuration as "key=value" text lines from a library path, device name
 * and slot, and hands it out as an in-memory stream.
 */
package it.soltaria.jades.crypto.pkcs11;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Factory bean che fornisce la configurazione di accesso ad un dispositivo PKCS#11
 */
public class PKCS11ConfigFactoryBean {
	private String libraryPath;
	private String name;
	private int slot;

	public PKCS11ConfigFactoryBean(String libraryPath, String name, int slot) {
		this.libraryPath = libraryPath;
		this.name = name;
		this.slot = slot;
	}

	/**
	 * The slot defaults to 0 when it is not given.
	 */
	public PKCS11ConfigFactoryBean(String libraryPath, String name) {
		this(libraryPath, name, 0);
	}

	/**
	 * Each call builds a new stream of three lines. For example, name "tok" and slot 0 give
	 * "library=<path>\nname=tok\nslot=0\n".
	 */
	public InputStream getAsInputStream() {
		StringBuilder sb = new StringBuilder();
		sb.append("library=").append(this.libraryPath).append('\n');
		sb.append("name=").append(this.name).append('\n');
		sb.append("slot=").append(this.slot).append('\n');

		return new ByteArrayInputStream(sb.toString().getBytes());
	}
}
