/*
 * Checked exception whose message is the fileToDownload argument it was given.
 */
package it.renvalor.transferclient.exception;

public class WsFileNotImported extends Exception {

	private static final long serialVersionUID = 1L;

	public WsFileNotImported(String fileToDownload) {
		super(fileToDownload);
	}

}
