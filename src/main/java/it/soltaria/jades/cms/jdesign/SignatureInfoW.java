package it.soltaria.jades.cms.jdesign;

import it.soltaria.jades.cms.SignatureInfo;
import it.soltaria.jades.cms.jdesign.report.Countersigner;
import it.soltaria.jades.cms.jdesign.report.SignatureTimeStamp;
import it.soltaria.jades.cms.jdesign.report.SignedAttributes;
import it.soltaria.jades.cms.jdesign.report.Signer;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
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
		logger = Logger.getLogger(SignatureInfoW.class);
	}

	/**
	 * Decodes a DER certificate of the report; the time-stamp wrappers use it too.
	 */
	static X509Certificate toX509(byte[] der) throws CertificateException
	{
		if (der == null) {
			throw new CertificateException("Certificato assente nel report di verifica");
		}
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
	}
	
	private void initSignedAttributes(SignedAttributes signedAttributes)
	{
		// A signature without signed attributes or without signing time keeps signingTime null.
		if (signedAttributes != null && signedAttributes.getSigningTime() != null)
		{
			initSigningTime(signedAttributes.getSigningTime());
		}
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
		List<SignatureInfo> counterSigners = new ArrayList<SignatureInfo>();
		for (Countersigner cs : list)
		{
			counterSigners.add(new SignatureInfoW(cs));
		}
		setCounterSigners(counterSigners);
	}
	/**
	 * @param sti
	 * @throws CertificateException 
	 * @throws GeneralSecurityException 
	 */
	private void initTimeStamp(SignatureTimeStamp sti) throws CertificateException, GeneralSecurityException
	{
		// No signature time-stamp: the token stays null.
		if (sti != null)
		{
			setTimeStampToken(new TSTokenW(sti));
		}
	}
	/**
	 * @param signer
	 */
	public SignatureInfoW(Signer signer) throws CertificateException, GeneralSecurityException 
	{
		super(toX509(signer.getCertificate())); 
		initSignedAttributes(signer.getSignedAttributes());
		initTimeStamp(signer.getSignatureTimeStamp());
		initCounterSigners(signer.getCountersigner());
		setSignerStatus(signer);
	}

	/**
	 * @param signer
	 * @throws CertificateException 
	 */
	public SignatureInfoW(Countersigner signer) throws CertificateException, GeneralSecurityException 
	{
		super(toX509(signer.getCertificate())); 
		initSignedAttributes(signer.getSignedAttributes());
		initTimeStamp(signer.getSignatureTimeStamp());
		initCounterSigners(signer.getCountersigner());
		setSignerStatus(signer);
	}
	
	private boolean setSignerStatus (Countersigner ci)
	{
		return setSignerStatus((Signer) ci);
	}

	/**
	 * Message integrity comes from the report (signature and JDesign's own checks); the
	 * certificate flags are set later by the certificate verifier. The report's messages go to the
	 * message slot.
	 */
	private boolean setSignerStatus (Signer ci)
	{
		setMessageVerified(ci.isSignatureValid() && ci.isValid());
		if (!ci.getErrorMessage().isEmpty())
		{
			setMessage(String.join("; ", ci.getErrorMessage()), msgSignature);
		}
		return isMessageVerified();
	}


}
