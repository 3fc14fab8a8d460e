/*
 * Signs a file as PAdES by running an AxisSignRunnable against the configured web service with
 * basic-auth credentials, then returns the signed file's path. Each call creates its own temporary
 * certificate directory and deletes it afterwards, whether signing succeeded or not.
 */
package it.renvalor.transferclient.signature;

import it.renvalor.sign.AxisSignRunnable;
import it.renvalor.sign.SignMode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;

public class SignatureWrapper {

	/**
	 * One fixed key, used both to build the task and to read its result and output file.
	 */
	private static final String SERIAL = "dummy";
	private String wsURL;
	private String basicAuthUsername;
	private String basicAuthPassword;

	public SignatureWrapper(String wsURL, String basicAuthUsername, String basicAuthPassword) {
		this.wsURL = wsURL;
		this.basicAuthUsername = basicAuthUsername;
		this.basicAuthPassword = basicAuthPassword;
	}

	public Path sign(String username, String pin, String domain, Path fileToSign, Path outputFolder) throws IOException, SignatureException {
		File tempCertDir = Files.createTempDirectory("cert").toFile();
		try {
			AxisSignRunnable task = new AxisSignRunnable(username, pin, domain, wsURL, basicAuthUsername, basicAuthPassword, SERIAL, fileToSign.toFile(), outputFolder.toFile(), tempCertDir);
			task.setSignMode(SignMode.PAdES);
			// Runs synchronously on the calling thread.
			task.run();
			String esito = task.getEsito(SERIAL);
			// Any result other than exactly "OK", including null, becomes the exception message.
			if (!"OK".equals(esito)) throw new SignatureException(esito);
			return task.getOutFile(SERIAL).toPath();
		} finally {
			// Runs even when signing throws.
			FileUtils.forceDelete(tempCertDir);
		}
	}
}
