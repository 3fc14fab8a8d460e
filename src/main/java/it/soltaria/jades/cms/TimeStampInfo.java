/*
 * Carries details of a timestamp. The signing certificate's subject, issuer, common names and
 * expiry are read once at construction; serial, date, imprint and its algorithm, signing and
 * revocation dates, a validity flag and one message are filled in through setters. No method here
 * checks anything; valid stays false until setValid is called.
 */
package it.soltaria.jades.cms;

import it.soltaria.jades.cert.X509CertHelper;

import java.io.Serializable;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

public class TimeStampInfo implements Serializable
{



	private static final long	serialVersionUID	= 1L;
	private String				DName;
	private String				cName;
	private String				issuerCN;
	private Principal			issuer;

	private X509Certificate		cert;

	private Date				expiryDate;

	private Date				signingTime;

	private Date				revocationDate;

	private boolean				valid;

	/**
	 * A single free-text message, null until setMessage is called.
	 */
	private String				message;
	
	private String timeStampSerial;
	
	private Date timeStampDate;

	private String timeStampImprintAlgorithm;
	
	private String timeStampImprint;

	/**
	 * A null certificate is rejected before init dereferences it.
	 */
	public TimeStampInfo ( X509Certificate cert ) throws CertificateException {
		if ( cert == null ) {
			throw new IllegalArgumentException( "X.509 Certificate null" );
	 }
		
		this.init( cert );
		this.initMessages();

	}
	
	/**
	 * Subject and issuer common names come from X509CertHelper, and any CertificateException it
	 * throws propagates out of the constructor; unlike SignatureInfo, no email is read.
	 */
	private void init(X509Certificate cc) throws CertificateException
	{
		cert = cc;
		DName = cc.getSubjectDN().toString();
		expiryDate = cert.getNotAfter();
		final X509CertHelper certH = new X509CertHelper(cert);
		cName = certH.getSubjectCN();
		issuer = cert.getIssuerDN();
		issuerCN = certH.getIssuerCN();
	}

	/**
	 * Only resets valid to false; there are no message slots, and message stays null until set.
	 */
	private void initMessages() {
		this.valid = false;
	}

	
	public String getDName() {
		return DName;
	}

	public void setDName( String DName ) {
		this.DName = DName;
	}

	public String getCName() {
		return cName;
	}

	public void setCName( String cName ) {
		this.cName = cName;
	}

	public String getIssuerCN() {
		return issuerCN;
	}

	public void setIssuerCN( String issuerCN ) {
		this.issuerCN = issuerCN;
	}

	public Principal getIssuer() {
		return issuer;
	}

	public void setIssuer( Principal issuer ) {
		this.issuer = issuer;
	}

	public X509Certificate getCert() {
		return cert;
	}

	/**
	 * Replacing the certificate leaves DName, cName, issuer, issuerCN and expiryDate as they were
	 * derived from the previous one.
	 */
	public void setCert( X509Certificate cert ) {
		this.cert = cert;
	}

	public Date getExpiryDate() {
		return expiryDate;
	}

	public void setExpiryDate( Date expiryDate ) {
		this.expiryDate = expiryDate;
	}

	public Date getSigningTime() {
		return signingTime;
	}

	public void setSigningTime( Date signingTime ) {
		this.signingTime = signingTime;
	}

	public Date getRevocationDate() {
		return revocationDate;
	}

	public void setRevocationDate( Date revocationDate ) {
		this.revocationDate = revocationDate;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid( boolean verified ) {
		this.valid = verified;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage( String message ) {
		this.message = message;
	}

	public String getTimeStampSerial() {
		return timeStampSerial;
	}

	public void setTimeStampSerial( String timeStampSerial ) {
		this.timeStampSerial = timeStampSerial;
	}

	public Date getTimeStampDate() {
		return timeStampDate;
	}

	public void setTimeStampDate( Date timeStampDate ) {
		this.timeStampDate = timeStampDate;
	}

	public String getTimeStampImprintAlgorithm() {
		return timeStampImprintAlgorithm;
	}

	public void setTimeStampImprintAlgorithm( String timeStampImprintAlgorithm ) {
		this.timeStampImprintAlgorithm = timeStampImprintAlgorithm;
	}

	public String getTimeStampImprint() {
		return timeStampImprint;
	}

	public void setTimeStampImprint( String timeStampImprint ) {
		this.timeStampImprint = timeStampImprint;
	}

	
}
