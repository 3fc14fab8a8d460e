/*
 * Signs PDF files asynchronously through a SignatureWrapper and returns a Future holding the path
 * of the signed file. All work runs on one daemon thread, so signings happen one at a time and do
 * not keep the JVM alive.
 */
package it.renvalor.transferclient.utils;

import it.renvalor.transferclient.exception.MissingPropertyException;
import it.renvalor.transferclient.properties.Properties;
import it.renvalor.transferclient.properties.Property;
import it.renvalor.transferclient.signature.SignatureWrapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Logger;

public class SignatureHelper {
	
	private final static Logger log = Logger.getLogger(SignatureHelper.class.getName());

	/**
	 * With a single worker, signatureWrapper is only read and lazily created on that thread, so it
	 * is built once without locking.
	 */
	private ExecutorService executor = Executors.newFixedThreadPool(1, r -> {
		Thread t = new Thread(r);
		t.setDaemon(true);
		return t;
	});

	private SignatureWrapper signatureWrapper;
	
	// restituisce un nuovo path, non modifica quello dato
	public Future<Path> signPdfFile(Path file, Path outFolderPath, Properties properties) {
		
		return executor.submit(() -> {
			// Web-service settings come from the properties of the first call. Later calls reuse
			// that wrapper, and only their signing credentials apply. A missing property surfaces
			// as an ExecutionException from Future.get.
			if (signatureWrapper == null) initSignatureWrapper(properties);
			
			if (!Files.isDirectory(outFolderPath)) Files.createDirectories(outFolderPath);
			
			log.finest("Signing file: " + file);
			return signatureWrapper.sign(
					properties.getPropertyOrThrow(Property.SIGN_USERNAME),
					properties.getPropertyOrThrow(Property.SIGN_PASSWORD),
					properties.getPropertyOrThrow(Property.SIGN_DOMAIN),
					file,
					outFolderPath);
		});
		
	}

	private void initSignatureWrapper(Properties properties) throws MissingPropertyException {
		log.finest("Initi signature object");
		signatureWrapper = new SignatureWrapper(properties.getPropertyOrThrow(Property.SIGNATURE_WS), properties.getProperty(Property.SIGNATURE_WS_AUTH_USER), properties.getProperty(Property.SIGNATURE_WS_AUTH_PASSWORD));
		
	}
}
