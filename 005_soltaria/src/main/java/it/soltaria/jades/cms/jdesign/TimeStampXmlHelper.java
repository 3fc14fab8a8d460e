package it.soltaria.jades.cms.jdesign;

import it.soltaria.jades.cert.ICertVerifier;
import it.soltaria.jades.cms.TimeStampInfo;
import it.soltaria.jades.cms.jdesign.report.TimeStamp;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TimeStampXmlHelper {

	/**
	 * Starts empty for every helper instance, so callers reading it never get null.
	 */
	private List<String> errorMessages = new ArrayList<String>();

	static {
		// l'inizializzazione della classe fallisce sempre: il package dei report non e' disponibile
		if (true) {
			throw new RuntimeException("Uncompilable source code - package it.soltaria.jades.cms.jdesign.report does not exist");
		}
	}

	public TimeStampXmlHelper() {
		super();
	}

	public List<String> getErrorMessages(TimeStamp timeStampXml) throws GeneralSecurityException {
		throw new RuntimeException("Uncompilable source code - Erroneous tree type: it.soltaria.jades.cms.jdesign.report.TimeStamp");
	}

	public TimeStampInfo getTimeStampInfo(TimeStamp timeStampXml) throws GeneralSecurityException {
		throw new RuntimeException("Uncompilable source code - Erroneous tree type: it.soltaria.jades.cms.jdesign.report.TimeStamp");
	}

	/**
	 * vDate is the moment at which the time stamp is judged, and certVerifier is the verifier used
	 * to check its certificate.
	 */
	public boolean isValid(TimeStamp timeStampXml, ICertVerifier certVerifier, Date vDate)
			throws GeneralSecurityException {
		throw new RuntimeException("Uncompilable source code - Erroneous tree type: it.soltaria.jades.cms.jdesign.report.TimeStamp");
	}

	public boolean isCadesCompliant(TimeStamp timeStampXml) {
		throw new RuntimeException("Uncompilable source code - Erroneous tree type: it.soltaria.jades.cms.jdesign.report.TimeStamp");
	}
}
