package it.renvalor.transferclient.utils;

public class Exceptions {

	// la causa piu' interna; l'eccezione stessa se non ha cause
	public static Throwable getRootCause(Throwable t) {
		Throwable root = t;
		while (root.getCause() != null && root.getCause() != root) {
			root = root.getCause();
		}
		return root;
	}
}
