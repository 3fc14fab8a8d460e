package it.soltaria.jades.cms.jdesign;

import it.soltaria.jades.cms.SignatureInfo;
import it.soltaria.jades.cms.jdesign.report.Countersigner;
import it.soltaria.jades.cms.jdesign.report.SignatureTimeStamp;
import it.soltaria.jades.cms.jdesign.report.SignedAttributes;
import it.soltaria.jades.cms.jdesign.report.Signer;

import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Wrapper di SignatureInfo per DeSign/TSA
 */
public class SignatureInfoW extends SignatureInfo {
	private static Logger logger;
	private static final long serialVersionUID = 1L;

	private DateFormat designTimestampDF;

	static
	{
		// l'inizializzazione della classe fallisce sempre: il package dei report non e' disponibile
		if (true)
		{
			throw new RuntimeException("Uncompilable source code - package it.soltaria.jades.cms.jdesign.report does not exist");
		}
	}
	
	private void initSignedAttributes(SignedAttributes signedAttendees)
	{
		throw new RuntimeException("Uncompilable source code - Erroneous tree type: it.soltaria.jades.cms.jdesign.report.SignedAttributes");
	}
	
	private DateFormat getDesignTimestampDF()
	{
		// Built once per instance and reused for every signing time this wrapper parses.
		if (designTimestampDF == null)
		{
			designTimestampDF = new DeSignTimeDFYY();
		}
		return designTimestampDF; 
	}
	/**
	 * @param sigTime
	 */
	private void initSigningTime(String sigTime)
	{		
		try {
			// With a two-digit year, SimpleDateFormat places the century within 80 years before
			// and 20 years after the moment the format was created. For example, "110701130509"
			// parses as 1 July 2011 13:05:09 GMT. A string that cannot be parsed is logged, and
			// setSigningTime is not called. A null sigTime is not caught here.
			setSigningTime(getDesignTimestampDF().parse(sigTime));
		} catch (ParseException e) {
			logger.error("Error parsing signingTime", e);
		}
	}
	
	private void initCounterSigners(List<Countersigner> list) throws CertificateException, GeneralSecurityException
	{
		throw new RuntimeException("Uncompilable source code - Erroneous tree type: it.soltaria.jades.cms.jdesign.report.Countersigner");
	}
	/**
	 * @param sti
	 * @throws CertificateException 
	 * @throws GeneralSecurityException 
	 */
	private void initTimeStamp(SignatureTimeStamp sti) throws CertificateException, GeneralSecurityException
	{
		throw new RuntimeException("Uncompilable source code - Erroneous tree type: it.soltaria.jades.cms.jdesign.report.SignatureTimeStamp");
	}
	/**
	 * @param signer
	 */
	public SignatureInfoW(Signer signer) throws CertificateException, GeneralSecurityException 
	{
		super(null); 
		throw new RuntimeException("Uncompilable source code - Erroneous tree type: it.soltaria.jades.cms.jdesign.report.Signer");
	}

	/**
	 * @param signer
	 * @throws CertificateException 
	 */
	public SignatureInfoW(Countersigner signer) throws CertificateException, GeneralSecurityException 
	{
		super(null); 
		throw new RuntimeException("Uncompilable source code - Erroneous tree type: it.soltaria.jades.cms.jdesign.report.Countersigner");
	}
	
	private boolean setSignerStatus (Countersigner ci)
	{
		throw new RuntimeException("Uncompilable source code - Erroneous tree type: it.soltaria.jades.cms.jdesign.report.Countersigner");
	}

	private boolean setSignerStatus (Signer ci)
	{
		throw new RuntimeException("Uncompilable source code - Erroneous tree type: it.soltaria.jades.cms.jdesign.report.Signer");
	}


}
