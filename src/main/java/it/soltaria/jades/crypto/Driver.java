/*
 * Describes one signing request as a set of options that the crypto engines and signers read. It
 * covers how the signing certificate is chosen, which algorithms and output form to use, what to
 * counter-sign, and whether a timestamp or a certificate check before signing applies.
 */
package it.soltaria.jades.crypto;

import it.soltaria.jades.dts.TSServerCfg;
import it.metaware.JDesign.JCertChecker;

import java.math.BigInteger;
import java.util.Date;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public interface Driver {

    /**
     * The engines shown compare getSignatureType with LEGAL_SIGNATURE to require the
     * nonRepudiation KeyUsage bit. Any other value, SMIME_SIGNATURE included, makes them require
     * digitalSignature instead.
     */
    public static final int LEGAL_SIGNATURE = 0x02;
    public static final int SMIME_SIGNATURE = 0x04;

    public int getSignatureType();


    public AlgorithmIdentifier getSignatureAlgorithm();

    public void setSignatureAlgorithm(AlgorithmIdentifier sigAlg);


    public AlgorithmIdentifier getEncryptionAlgorithm();



    public boolean isDetached();

    public boolean isSignDigest();

    public boolean isNestedSign();
    
    public boolean isExternalSign();

    public String getKeyLabel();

    public String getSigningCN();

    public boolean isBatchMode();

    public BigInteger getCounterSignSN();

    public String getCounterSignDNIssuer();

    public boolean addSigningTime();



    public void setCheckCertificateBeforeSignature(JCertChecker certChecker);
    public void setCheckCertificateBeforeSignature(String host, String pwd);

    TSServerCfg getTSServerCfg();
    
    
    public JCertChecker getCertChecker();
	
	public void setSigningTime(Date st);
	
	public Date getSigningTime();
    
}
