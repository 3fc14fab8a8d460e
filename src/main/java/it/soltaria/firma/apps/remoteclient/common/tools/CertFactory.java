package it.soltaria.firma.apps.remoteclient.common.tools;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.apache.log4j.Logger;

/**
 * Classe di cui si occupa di costruire il certificato X.509
 * a partire dal suo array di bytes.
 *
 */
public class CertFactory {
	private static Logger logger = Logger.getLogger(CertFactory.class); //Declaring Log4j logger object
	private X509Certificate thisCert;

	/**
	 * Costruttore della classe che crea il certificato.
	 * @param cert un array di bytes.
	 */
	public CertFactory(byte[] cert)
	{
		// A parse failure is only logged. The object is still built and thisCert stays null.
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			thisCert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(cert));
		} catch (CertificateException certificateException) {
			logger.error("Errore nella creazione del certificato X509: " + certificateException);
		}
	}

	/**
	 * Costruttore della classe che crea il certificato.
	 * @param cert un file su cui inizializzare il certificato.
	 */
	public CertFactory(File cert)
	{
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			// A missing file is logged the same way as a parse error and also leaves thisCert
			// null.
			try (FileInputStream in = new FileInputStream(cert)) {
				thisCert = (X509Certificate) cf.generateCertificate(in);
			}
		} catch (CertificateException certificateException) {
			logger.error("Errore nella creazione del certificato X509: " + certificateException);
		} catch (FileNotFoundException certificateException) {
			logger.error("Errore nella creazione del certificato X509: " + certificateException);
		} catch (IOException certificateException) {
			logger.error("Errore nella creazione del certificato X509: " + certificateException);
		}
	}

	/**
	 * metodo getter che restituisce il certificato.
	 */
	public X509Certificate getThisCert() {
		// Null whenever the constructor could not read or parse the certificate, so callers must
		// check before use.
		return thisCert;
	}
}
