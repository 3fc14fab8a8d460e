/*
 * Builds a CMS SignerInfo in two phases so the signature value can be computed outside this class.
 * getBytesToSign digests the content, turns the hash into signed attributes through the attribute
 * table generator and returns their DER encoding; the caller signs those bytes and passes the
 * result to setSignedBytes. generate then assembles the SignerInfo from the stored signed
 * attributes, the signature bytes and the certificate's issuer and serial number. The calls must
 * come in that order, with setCertificate done before generate, because each step reads fields the
 * previous one filled.
 */
package it.soltaria.jades.cms.detach;

import it.soltaria.jades.cms.CadesSignAttributeGenerator;
import it.soltaria.jades.utils.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.TBSCertificateStructure;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSSignedDataGenerator;

/**
 * Similar to SignerInfoGenerator, but the signed attributes are returned as bytes to be signed externally
 * and the resulting signature is set back before building the SignerInfo.
 */
public class DetachedSignatureSignerInfoGenerator {
	private final static Logger	logger = Logger.getLogger(DetachedSignatureSignerInfoGenerator.class);
	
    /**
     * Output stream that keeps nothing and feeds every written byte into the digest, so content of
     * any size can be hashed through CMSProcessable.write without buffering.
     */
    static class DigOutputStream extends OutputStream 
    	{
    	MessageDigest	dig;

        public DigOutputStream(MessageDigest digest) {
            dig = digest;
        }

        @Override
		public void write(byte[] b, int off, int len) throws IOException {
            dig.update(b, off, len);
        }

        @Override
		public void write(int b) throws IOException {
            // Only the low eight bits of the int are hashed, as OutputStream.write(int) requires.
            dig.update((byte)b);
        }
    }

    X509Certificate		cert;
    
    /**
     * Signature value supplied by setSignedBytes; generate wraps it as the encrypted digest.
     */
    byte[]				signedBytes;
    
    String				digestOID;
    String				encOID;
    
    private CMSAttributeTableGenerator		sAttrs;
    private CMSAttributeTableGenerator		unsAttr;

    /**
     * Filled by getBytesToSign and reused unchanged by generate, so the SignerInfo carries exactly
     * the attributes that were signed.
     */
    ASN1Set  		signedAttr = null;
    ASN1Set  		unsignedAttr = null;
    
    private AttributeTable			attr;

    
    /**
     * Create a DetachedSignatureSignerInfoGenerator
     */
    public DetachedSignatureSignerInfoGenerator(
    		String digestOID, String encOID)
        {
        cert = null;
    	this.digestOID = digestOID;
    	this.encOID = encOID;
        	// Signed attributes come from a CadesSignAttributeGenerator by default; no unsigned
        	// attribute generator is set.
        	this.sAttrs = new CadesSignAttributeGenerator();
        }

    public DetachedSignatureSignerInfoGenerator(
    		String digestOID, String encOID,
            CMSAttributeTableGenerator signAttrsGen, 
			CMSAttributeTableGenerator unsignedAttrGen) {
    	this.digestOID = digestOID; 
    	this.encOID = encOID;
    	this.sAttrs = signAttrsGen;
        this.unsAttr = unsignedAttrGen;
    }
    
    X509Certificate getCertificate() {
    	return cert;
    }

    public void setCertificate(X509Certificate c) {
    	this.cert = c;
    }
    
    String getDigestAlgOID() {
    	return digestOID;
    }

    byte[] getDigestAlgParams() {
    	return null;
    }
    
    String getEncryptionAlgOID() {
    	return encOID;
    }
    
    /**
     * Maps the MD5, SHA-1 and SHA-224 OIDs to their names and returns any other OID unchanged,
     * e.g. a SHA-256 OID comes back as the dotted string.
     */
    String getDigestAlgName() {
        String digestAlgOID = this.getDigestAlgOID();
        if (CMSSignedDataGenerator.DIGEST_MD5.equals(digestAlgOID)) {
            return "MD5";
        } else if (CMSSignedDataGenerator.DIGEST_SHA1.equals(digestAlgOID)) {
            return "SHA1";
        } else if (CMSSignedDataGenerator.DIGEST_SHA224.equals(digestAlgOID)) {
            return "SHA224";
        }
        else {
            return digestAlgOID;
        }
    }
    
    String getEncryptionAlgName() {
    	String encryptionAlgOID = this.getEncryptionAlgOID();
        if (CMSSignedDataGenerator.ENCRYPTION_DSA.equals(encryptionAlgOID)) {
            return "DSA";
        } else if (CMSSignedDataGenerator.ENCRYPTION_RSA.equals(encryptionAlgOID)) {
            return "RSA";
        } else {
            return encryptionAlgOID;
        }
    }

    SignerInfo generate() 
		throws CertificateEncodingException, IOException 
        {
        AlgorithmIdentifier  digAlgId = null;
        AlgorithmIdentifier  encAlgId = null;

        digAlgId = new AlgorithmIdentifier(new ASN1ObjectIdentifier(getDigestAlgOID()),
                					DERNull.INSTANCE);

        // DSA identifiers carry no parameters, while every other encryption OID gets an explicit
        // DER NULL parameter, as does the digest identifier above.
        if (this.getEncryptionAlgOID().equals(CMSSignedDataGenerator.ENCRYPTION_DSA))
        	encAlgId = new AlgorithmIdentifier(
        			new ASN1ObjectIdentifier(this.getEncryptionAlgOID()));
        else {
        	encAlgId = new AlgorithmIdentifier(
        			new ASN1ObjectIdentifier(this.getEncryptionAlgOID()),
                    DERNull.INSTANCE);
        }

        // Wraps the externally computed signature as the OCTET STRING of the SignerInfo.
        ASN1OctetString  encDigest = new DEROctetString(signedBytes);

        X509Certificate cert = this.getCertificate();
        // The issuer is read from the parsed TBS part of the certificate and paired with its
        // serial number to identify the signer; cert must have been set by setCertificate.
        ByteArrayInputStream			bIn = new ByteArrayInputStream(cert.getTBSCertificate());
        ASN1InputStream					aIn = new ASN1InputStream(bIn);
        TBSCertificateStructure         tbs = TBSCertificateStructure.getInstance(aIn.readObject());
        IssuerAndSerialNumber encSid = new IssuerAndSerialNumber(tbs.getIssuer(), cert.getSerialNumber());

        return new SignerInfo(new SignerIdentifier(encSid), digAlgId,
                signedAttr, encAlgId, encDigest, unsignedAttr);
    }

    /**
     * return the DER encoded signed attributes to be signed; they include the digest of the content.
     * 
     * @param contentType
     * @param content
     * @param sigProvider
     * @param isCountersignature
     * @return
     * @throws IOException
     * @throws SignatureException
     * @throws InvalidKeyException
     * @throws NoSuchProviderException
     * @throws NoSuchAlgorithmException
     * @throws CertificateEncodingException
     * @throws CMSException
     */
    public byte[] getBytesToSign(DERObjectIdentifier contentType, 
			CMSProcessable content, String sigProvider, 
			boolean isCountersignature) 
		throws 		IOException, SignatureException, InvalidKeyException,
                NoSuchProviderException, NoSuchAlgorithmException,
                CertificateEncodingException, CMSException {

    	// The digest algorithm is looked up by its OID in the named provider, so that provider
    	// must recognise the OID.
    	MessageDigest   dig = MessageDigest.getInstance(this.getDigestAlgOID(), sigProvider);

    	content.write(new DigOutputStream(dig));
    	byte[] hash = dig.digest();

    	// The attribute generator receives content type, a parameterless digest algorithm
    	// identifier and the hash; its result is kept in attr and signedAttr for generate.
    	if (sAttrs != null) {
            attr = this.sAttrs.getAttributes(getBaseAttributeParams(contentType,
            														new AlgorithmIdentifier(new ASN1ObjectIdentifier(getDigestAlgOID())),
            														hash));
            signedAttr = new DERSet(attr.toASN1EncodableVector());
        }
    		
    	// save signedAttr to be signed
        ByteArrayOutputStream			bOut = new ByteArrayOutputStream();
        // DER encoding fixes the byte order of the SET, so the signer signs the same bytes that
        // generate later embeds.
        DEROutputStream dOut = new DEROutputStream(bOut);
        dOut.writeObject(signedAttr);
        dOut.close();
        bOut.close();
        
        // At trace level a copy of the encoded attributes is written to a temporary file for
        // inspection.
        if (logger.isTraceEnabled()) {
			FileUtils fu = new FileUtils();
			File sigAttrsDER = fu.generateTempFile();
			fu.saveMessage(bOut.toByteArray(), sigAttrsDER.getAbsolutePath());
			logger.trace("Signed attributes saved in: " + sigAttrsDER.getAbsolutePath());
		}
        
    	return (bOut.toByteArray());        
    }
    
	private Map<String, Object>	getBaseAttributeParams(DERObjectIdentifier contentType, AlgorithmIdentifier  digAlgId, byte[] hash)
		{
	    // The hash is cloned so the attribute generator cannot alter the caller's array.
	    Map<String, Object> param = new HashMap<String, Object>();
		param.put(CMSAttributeTableGenerator.CONTENT_TYPE, contentType);
		param.put(CMSAttributeTableGenerator.DIGEST_ALGORITHM_IDENTIFIER, digAlgId);
		param.put(CMSAttributeTableGenerator.DIGEST, hash.clone());
		return param;
	}
    
    /** sets the signature computed over the bytes returned by getBytesToSign
     * 
     * @param signedBytes
     */
	public void setSignedBytes(byte[] signedBytes) {
		this.signedBytes = signedBytes;
	}
}
