/*
 * Builds a CAdES signature in two steps so that the private-key operation can happen outside this
 * class. getDigestToEncrypt stages the content and builds the signed attributes: the
 * signing-certificate-v2, content type and signing time. It then returns the bytes the caller must
 * sign. The caller passes the resulting signature value to setSignedDigest, and sign then writes
 * the CMS SignedData, adding a timestamp when a server is configured. The fields data, tempFile
 * and signerInfoGen carry state between the two steps, so the same instance must run
 * getDigestToEncrypt, setSignedDigest and sign in that order.
 */
package it.soltaria.jades.cms;

import it.soltaria.jades.alg.ISignAlgorithmUtil;
import it.soltaria.jades.alg.SignAlgorithmUtilFactory;
import it.soltaria.jades.cms.detach.DetachedSignatureCMSSignedDataGenerator;
import it.soltaria.jades.cms.detach.DetachedSignatureSignerInfoGenerator;
import it.soltaria.jades.crypto.CryptoEngine;
import it.soltaria.jades.crypto.Driver;
import it.soltaria.jades.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSProcessableFile;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SimpleAttributeTableGenerator;
import org.bouncycastle.util.CollectionStore;

public class CadesExtMessage extends CadesMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger
			.getLogger(CadesExtMessage.class);

	/**
	 * Signature value computed externally over the bytes returned by getDigestToEncrypt; sign
	 * throws IllegalStateException while it is still null.
	 */
	protected byte[] signedDigest;

	/**
	 * Created in getDigestToEncrypt and reused in sign, so the signed attributes written out are
	 * the same ones whose bytes were handed out for signing.
	 */
	private DetachedSignatureSignerInfoGenerator signerInfoGen;

	/**
	 * Set only when the input was a stream; removed in sign's finally block or by close.
	 */
	private File tempFile;
	
	/**
	 * Content staged by getDigestToEncrypt and passed again to the generator in sign, so both
	 * steps work on the same data.
	 */
	private CMSProcessable data;

	/**
	 * Costruttore
	 * 
	 * @param cryptoEngine
	 */
	protected CadesExtMessage(CryptoEngine cryptoEngine) {
		super(cryptoEngine);
	}

	@Override
	public byte[] getDigestToEncrypt(Driver cryptoDriver)
			throws GeneralSecurityException {
		
		logger.debug("Generazione digest to sign CAdES");
		try {
			FileUtils fu = new FileUtils();
			// Byte-array input is wrapped directly, while stream input is copied to a temporary
			// file so the content can be processed again in sign.
			if(istream == null){
				data = new CMSProcessableByteArray(ibyte);
			}else{
				tempFile = fu.saveTempFile(istream);
				data = new CMSProcessableFile(tempFile);
			}
		} catch (IOException ioe) {
			logger.error("Unable to save temporary file to sign",ioe);
			throw new GeneralSecurityException("Unable to save temporary file to sign", ioe);
		}
		
		ISignAlgorithmUtil signAlgUtil = SignAlgorithmUtilFactory.getInstance().getSignAlgorithmUtil(cryptoDriver.getSignatureAlgorithm());
		Hashtable<Object, Object> signedAttrs = new Hashtable<Object, Object>();

		// Necessario per il ESSCertIDv2
		ESSCertIDv2[] essCertV2 = new ESSCertIDv2[1];
		// The certificate reference is hashed with the digest algorithm that belongs to the
		// driver's signature algorithm.
		essCertV2[0] = generateESSCertDv2(cryptoEngine.getSigningCertificate(cryptoDriver), signAlgUtil.getDigestAlgorithm().getAlgorithm());
		addSigningCertificateV2Attribute(essCertV2, signedAttrs);
		
		addContentTypeAttribute(signedAttrs);
		
		// The signing time is fixed now, when the bytes to sign are produced, not when sign later
		// runs.
		addSigningTime(cryptoDriver, signedAttrs);
		
		AttributeTable attrsTable = new AttributeTable(signedAttrs);

		CMSAttributeTableGenerator attrsGen = new CadesSignAttributeGenerator(
				attrsTable);

		// The generator is declared with fixed SHA-256 digest and RSA encryption identifiers; the
		// unsigned attribute table is empty.
		this.signerInfoGen = new DetachedSignatureSignerInfoGenerator(
				CMSSignedDataGenerator.DIGEST_SHA256, PKCSObjectIdentifiers.rsaEncryption.getId(),
				attrsGen, new SimpleAttributeTableGenerator(null));

		this.signerInfoGen.setCertificate(cryptoEngine.getSigningCertificate(cryptoDriver));

		try {
			// The content type OID is read back from the table under the key contentType, relying
			// on addContentTypeAttribute to have stored it under that name.
			byte[] toSign = this.signerInfoGen.getBytesToSign(
					(DERObjectIdentifier) ((Attribute) signedAttrs
							.get("contentType")).getAttrValues()
							.getObjectAt(0), data, "BC", false);
			return toSign;
		} catch (CMSException ex) {
			String msg = "Error generating signed message";
			logger.error(msg, ex);
			throw new GeneralSecurityException(msg, ex);
		} catch (IOException ioe) {
			String msg = "Error writing signed message to outputstream";
			logger.error(msg, ioe);
			throw new GeneralSecurityException(msg, ioe);
		}
	}

	@Override
	protected void sign(CryptoDriver cryptoDriver, OutputStream os)
			throws GeneralSecurityException {
	
		// Guards the required call order: setSignedDigest must run between getDigestToEncrypt and
		// sign.
		if (this.signedDigest == null)
			throw new IllegalStateException("signedDigest not valorized. Call setSignedDigest first!");
		
		try {
			DetachedSignatureCMSSignedDataGenerator signGen = 
					new DetachedSignatureCMSSignedDataGenerator();
			
			this.signerInfoGen.setSignedBytes(signedDigest);
			
			signGen.addSignerInf(this.signerInfoGen);
			addCertStore(signGen, cryptoEngine.getSigningCertificate(cryptoDriver));
			// The content is embedded in the SignedData unless the driver asks for a detached
			// signature.
			CMSSignedData signedData = signGen.generate(eContentTypeOID, data, !cryptoDriver.isDetached());	
			// With a timestamp server configured, addCADESTTimestamp writes the output to os;
			// otherwise the plain encoding is written here.
			if(cryptoDriver.getTSServerCfg() != null){
				addCADESTTimestamp(signedData, cryptoDriver, os);
			}else{
				os.write(signedData.getEncoded());
			}
		} catch (CMSException ex) {
			String msg = "Error generating signed message";
			logger.error(msg, ex);
			throw new GeneralSecurityException(msg, ex);
		} catch (IOException ioe) {
			String msg = "Error writing signed message to outputstream";
			logger.error(msg, ioe);
			throw new GeneralSecurityException(msg, ioe);
		} finally{
			// The temporary file is removed whether or not generation succeeded, so stream input
			// cannot be signed a second time from this instance.
			if(tempFile != null && tempFile.exists())
				tempFile.delete();
		}
	}

	private void addCertStore(DetachedSignatureCMSSignedDataGenerator sDataGen, 
			                 X509Certificate cert) throws GeneralSecurityException{
		 List certList = new ArrayList();
		 certList.add(cert);
		 try{
		 sDataGen.addCertificatesAndCRLs(new CollectionStore(certList), null);
		 }catch (CMSException ex) {
				String msg = "Error adding certificates and/or CRLs to message";
				logger.error(msg, ex);
				throw new GeneralSecurityException(msg, ex);
		 }
	}

	public byte[] getSignedDigest() {
		return signedDigest;
	}

	@Override
	public void setSignedDigest(byte[] signedDigest) {
		this.signedDigest = signedDigest;
	}

	@Override
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}

	@Override
	public void close() {
		if (tempFile != null && tempFile.exists())
			tempFile.delete();
		// Clearing the reference makes a repeated close a no-op.
		tempFile = null;
	}
}
