/*
 * Holds the outcome of checking one signer. Certificate details are read once from the X.509
 * certificate at construction; alongside them are the check flags, a CRL status code, six message
 * slots, an optional timestamp token and nested counter-signers. Each setter for a check flag or
 * for the status calls checkVerified, which recomputes the overall verified flag, so the flags can
 * be set in any order. isValid(Date) writes status, messages and flags as it decides validity, so
 * calling isVerified or toString can change state.
 */
package it.soltaria.jades.cms;

import it.soltaria.jades.cert.X509CertHelper;
import it.soltaria.jades.dts.Token;

import java.io.Serializable;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.log4j.Logger;

public class SignatureInfo implements Serializable
{
	final static private Logger logger = Logger.getLogger(SignatureInfo.class);
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * GregorianCalendar months count from zero, so 11 is December; isValid compares certificate
	 * expiry against this instant.
	 */
	private final static Calendar THIRD_DEC_2009 = new GregorianCalendar(2009, 11, 3, 0, 0);

	
	
	private String DName;
	private String cName;
	private String issuerCN;
	private Principal issuer;
	private X509Certificate cert;
	private String emailAddress;


	/**
	 * Normally equals the conjunction computed in checkVerified; setVerified writes it directly,
	 * and the next flag or status setter overwrites it.
	 */
	private boolean verified 					= false;
	private boolean msgVerified 			= false;
	private boolean certVerified 			= false;
	private boolean trusted 						= false;
	private boolean valid 							= false;
	private Date expiryDate;
	private Date signingTime;
	private Date revocationDate;
	/**
	 * Starts at -1 (CRL check not done); checkVerified accepts only -1 or 0.
	 */
	private int certificateStatus;
	private Token	timeStampToken;
	private List<SignatureInfo> counterSigners;
	
	private String signingCertificateV2;
	
	/**
	 * Slot indexes into messages; msgNumber makes the array six long, so valid ids are 0 to 5 and
	 * others throw ArrayIndexOutOfBoundsException.
	 */
	public static final int allSignature = 0;
	public static final int msgSignature = 1;
	public static final int certTrust = 2;
	public static final int certValidity = 3;
	public static final int certSignature = 4;
	public static final int certStatus = 5;
	private static final int msgNumber = 6;

	private String[] messages;
	
	

	/**
	 * Rejects a null certificate before init reads from it.
	 */
	public SignatureInfo(X509Certificate cert) throws CertificateException
	{
		if (cert == null) {
			throw new IllegalArgumentException("X.509 Certificate null");
		}
		this.init(cert);
		this.initMessages();
	}

	public String getDName()
	{
		return DName;
	}

	public String getCName()
	{
		return cName;
	}

	public String getIssuerCN()
	{
		return issuerCN;
	}
	

	public Principal getIssuer()
	{
		return issuer;
	}

	public int getCertificateStatus() {
		return certificateStatus;
	}

	/**
	 * Codes -1 to 10 and 100 have fixed texts; any other value, such as 11, gets the default text.
	 */
	public String getCertificateMessageStatus() {
		switch (certificateStatus) {
			case -1:
				return "Controllo sulla CRL non effettuato";
			case 0:
				return "Controllo CRL effettuato: certificato valido";
			case 1:
				return "Controllo CRL effettuato: certificato sospeso";
			case 2:
				return "Controllo CRL effettuato: certificato revocato";
			case 3:
				return "Controllo CRL effettuato: CRL scaduta";
			case 4:
				return "CRL non raggiungibile";
			case 5:
				return "CRL non emessa dalla stessa CA dell'utente";
			case 6:
				return "Verifica della firma della CRL fallita";
			case 7:
				return "Certificato scaduto o non ancora valido";
			case 8:
				return "Punto distribuzione CRL non disponibile";
			case 9:
				return "Stato indeterminato alla data";
			case 10:
				return "Chiave non abilitata alla firma";
			case 100:
				return "Errore generico nel metodo di controllo";
			default:
				return "Stato del certificato non previsto";
		}
	}

	public void setCertificateStatus( int stato ) {
		this.certificateStatus = stato;
		checkVerified();
	}

	public void setDName(String DName)
	{
		this.DName = DName;
	}

	public String getEmailAddress()
	{
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress)
	{
		this.emailAddress = emailAddress;
	}

	public X509Certificate getCertificate()
	{
		return cert;
	}

	/**
	 * The result comes from checkVerified after isValid has refreshed valid and possibly the
	 * status and messages, so the initial true does not survive on its own.
	 */
	public boolean isVerified(Date verDate)
	{
		verified = true;
		isValid(verDate);
		checkVerified();
		return verified;
	}
	
	public boolean isVerified()
	{
		// && short-circuits, so isValid runs with the current time only when verified is already
		// true, and it can then rewrite status, messages and valid.
		return verified && isValid(new Date());
	}

	/**
	 * Does not call checkVerified, so the value lasts only until the next flag or status setter.
	 */
	public void setVerified(boolean verified)
	{
		this.verified = verified;
	}

	
	public boolean isMessageVerified()
	{
		return msgVerified;
	}

	public void setMessageVerified(boolean verified)
	{
		this.msgVerified = verified;
		checkVerified();
	}

	public int getMessageNumber() {
		return messages.length;
	}


    public String getMessage( int messageId )
    {
    	return messages[messageId];
    }
	/**
	 * Joins non-blank slots in index order with commas and drops the trailing comma; slots {"",
	 * "A", "", "", "", "B"} give "A,B", and all-blank slots give an empty string.
	 */
	public String getAllMessages( ) {
		final StringBuffer sb = new StringBuffer();
		for ( int i=0; i < messages.length; ++i ) {
			final String message = messages[i];
			if ( message != null && message.trim().length() > 0 ) {
				sb.append( message ).append(",");
			}
		}

		if ( sb.length() > 1 ) {
			if ( sb.charAt(sb.length()-1) == ',' ) {
				sb.setLength( ( sb.length()-1 ) );
			}
		}
		return sb.toString();
	}


	public void setMessage(String message, int messageId)
	{
		messages[messageId] = message;
	}

	public boolean isCertVerified()
	{
		return certVerified;
	}

	public void setCertVerified(boolean verified)
	{
		certVerified = verified;
		checkVerified();
	}

	public boolean isTrusted()
	{
		return trusted;
	}

	public void setTrusted(boolean trusted)
	{
		this.trusted = trusted;
		checkVerified();
	}

	public boolean isValid() {
		return isValid(new Date());
	}

	/**
	 * A null date means now. A set revocation date decides alone: a check date strictly before it
	 * makes the certificate valid with status 0, while that date or later makes it invalid.
	 * Otherwise the last line returns the stored valid field, so when no branch matches the result
	 * is whatever an earlier call or setValid left.
	 */
	public boolean isValid(Date verDate)
	{
		Date verDateInternal = verDate != null ? verDate : new Date();
		if(revocationDate != null)
		{
			if(verDateInternal.compareTo(revocationDate) < 0)
			{
				setCertificateStatus( 0 );
				setMessage("", allSignature);
				setMessage("", certStatus);
				setValid(true);
				checkVerified();

				return true;
			}
			else
			{
				setValid(false);
				setVerified(false);
				setMessage(String.format("Certificato revocato o sospeso alla data: %s",verDateInternal), certStatus);
				setMessage("", allSignature);
				return false;
			}

		}

		// Certificates expiring before 3 Dec 2009 have an undetermined status, except those issued by InfoCamere
		if( cert.getKeyUsage() != null && cert.getKeyUsage()[1] && getExpiryDate().compareTo(THIRD_DEC_2009.getTime()) < 0 )
		{
			// Reached only for non-repudiation certificates expiring before the cutoff; a matching
			// issuer DN returns true without touching valid, status or messages.
			if(cert.getIssuerDN().toString().endsWith("OU=Certificatore Accreditato del Sistema Camerale,CN=InfoCamere Firma Qualificata"))
			{

					logger.info("Issuer DN:" + cert.getIssuerDN() + "Infocamere firma qualificata: stato determinato");
				
				return true;
			}
			
			setCertificateStatus( 9 );
			setValid(false);
			setVerified(false);
			setMessage("", allSignature);
			setMessage(String.format("Stato del certificato indeterminato alla data: %s",verDateInternal), certStatus);
			return false;

		}
		// Index 1 of getKeyUsage is the nonRepudiation bit, and a null key usage skips this branch
		// and the one above; an expiry on or after the check date makes the certificate valid,
		// while an expired one leaves valid unchanged.
		if( cert.getKeyUsage() != null && cert.getKeyUsage()[1] && getExpiryDate().compareTo(verDateInternal) >= 0 )
		{
			valid = true;
			setCertificateStatus( 0);
			setMessage("", certValidity);
		}
		return valid;

	}



		public void setValid(boolean vv)
	{
		valid = vv;
		checkVerified();
	}

		/**
		 * True only for status 0, so the initial -1 counts as not revoked in checkVerified but
		 * returns false here.
		 */
		public boolean isNotRevoked() {
			return certificateStatus == 0;
		}

	public Date getExpiryDate()
	{
		return expiryDate;
	}

	public void setExpiryDate(Date expiryDate)
	{
		this.expiryDate = expiryDate;
	}

	public Date getRevocationDate()
	{
		return revocationDate;
	}

	public void setRevocationDate(Date revocationDate)
	{
		this.revocationDate = revocationDate;
	}

	public Date getSigningTime()
	{
		return signingTime;
	}

	public void setSigningTime(Date d)
	{
		this.signingTime = d;
	}

	public String toString()
	{
		// Calls isValid() with the current time, so printing can change status, messages and
		// valid.
		final String NL = System.getProperty("line.separator");
		StringBuffer sb = new StringBuffer(256);
		sb.append("  Nome Firmatario: ").append(cName).append(NL);
		sb.append("     CA Emittente: ").append(issuerCN).append(NL);
		sb.append("   Integrita' Msg: ").append(isMessageVerified()).append(NL);
		sb.append("     CA Accettata: ").append(isTrusted()).append(NL);
		sb.append("      Cert valido: ").append(isValid()).append(NL);
		sb.append("  Integrita' Cert: ").append(isCertVerified()).append(NL);
		sb.append("       Stato Cert: ").append(getCertificateMessageStatus()).append(NL);
		sb.append("      SigningTime: ").append(signingTime).append(NL);
		sb.append("Verifica Completa: ").append(verified).append(NL);

		for (int i=0; i<messages.length; i++) {
			if ((messages[i] != null) && (messages[i] != "")) {
				sb.append("Messaggio:  ").append(getMessage(i)).append(NL);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Common names and email come from X509CertHelper, whose CertificateException propagates out
	 * of the constructor.
	 */
	private void init(X509Certificate cc) throws CertificateException
	{
		cert = cc;
		DName = cc.getSubjectDN().toString();
		expiryDate = cert.getNotAfter();
		X509CertHelper certH = new X509CertHelper(cert);
		cName = certH.getSubjectCN();
		emailAddress = certH.getSubjectEmail();
		issuer = cert.getIssuerDN();
		issuerCN = certH.getIssuerCN();
	}
	/**
	 * Runs after init and sets the starting state: six empty message slots, status -1 and every
	 * flag false.
	 */
	private void initMessages() {
		messages = new String[msgNumber];
		for(int m = 0; m < messages.length; m++) {
			messages[m] = "";
		}

		certificateStatus = -1;
		verified = false;
		msgVerified = false;
		certVerified = false;
		trusted = false;
		valid = false;
	}

	/**
	 * With all four flags true, status 0 or -1 gives true, while status 9 or 2 gives false.
	 */
	protected boolean checkVerified()
	{
		verified = msgVerified &&
		certVerified &&
		trusted &&
		valid &&
		((certificateStatus == -1) || (certificateStatus == 0));
		return verified;
	}

	public Token getTimeStampToken() {
		return timeStampToken;
	}

	public void setTimeStampToken(Token timeStampToken) {
		this.timeStampToken = timeStampToken;
	}
	
	public List<SignatureInfo> getCounterSigners(){
		return counterSigners;
	}

	public void setCounterSigners(List<SignatureInfo> counterSigners) {
		this.counterSigners = counterSigners;
	}

	public String getSigningCertificateV2() {
		return signingCertificateV2;
	}

	public void setSigningCertificateV2(String signingCertificateV2) {
		this.signingCertificateV2 = signingCertificateV2;
	}

	
}
