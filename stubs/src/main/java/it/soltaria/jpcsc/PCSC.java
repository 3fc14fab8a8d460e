package it.soltaria.jpcsc;

import java.io.File;

/**
 * Stand-in for the PC/SC card-reader library's entry class (not served by any registry): only the
 * members the project calls. No native library is loaded; the reader and its card are given by the
 * system properties read in {@link Context}.
 */
public class PCSC {

	/** PC/SC SCARD_SCOPE_SYSTEM. */
	private static final int SCOPE_SYSTEM = 2;

	/** Where the native library would be loaded from: it must be an existing file. */
	public static void inizialize(String libPath) {
		if (libPath == null || !new File(libPath).isFile()) {
			throw new UnsatisfiedLinkError("libreria PC/SC non trovata: " + libPath);
		}
	}

	public static int getSCOPE_SYSTEM() {
		return SCOPE_SYSTEM;
	}
}
