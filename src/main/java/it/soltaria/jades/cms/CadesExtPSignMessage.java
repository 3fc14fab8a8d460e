/*
 * Adds a parallel signature to an existing CAdES SignedData. getDigestToEncrypt parses the input
 * as CMS SignedData, copies its encapsulated content to a temporary file, and keeps the original
 * certificates and signer infos. It then builds new signed attributes that carry the original
 * content type and returns the bytes to be signed externally. After setSignedDigest, sign merges
 * the new signer info with the original signers and certificates plus the signing certificate, and
 * writes the result, timestamped when a server is configured. Calls must follow the order
 * getDigestToEncrypt, setSignedDigest, sign.
 */
package it.soltaria.jades.cms;

import it.soltaria.jades.alg.ISignAlgorithmUtil;
import it.soltaria.jades.alg.SignAlgorithmUtilFactory;
import it.soltaria.jades.cms.detach.DetachedSignatureCMSSignedDataGenerator;
import it.soltaria.jades.cms.detach.DetachedSignatureSignerInfoGenerator;
import it.soltaria.jades.crypto.CryptoEngine;
import it.soltaria.jades.crypto.Driver;
import it.soltaria.jades.utils.FileUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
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
import org.bouncycastle.cms.CMSProcessableFile;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.SimpleAttributeTableGenerator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.CollectionStore;
import org.bouncycastle.util.Store;

public class CadesExtPSignMessage extends
		CadesPSignMessage {
	private static final Logger logger = Logger
			.getLogger(CadesExtPSignMessage.class);

	private static final long serialVersionUID = 1L;

	/**
	 * Copy of the input's encapsulated content; it backs data and is deleted by sign or close.
	 */
	private File tmpContentFile;
	private CMSProcessable data;

	private byte[] signedDigest;
	private DetachedSignatureSignerInfoGenerator signerInfoGen;
	/**
	 * Certificates from the input SignedData, copied into the output so the existing signatures
	 * can still be verified.
	 */
	private Store origCertStore;
	/**
	 * Signer infos from the input, added unchanged next to the new signer in sign.
	 */
	private SignerInformationStore origSiStore;

	/**
	 * Costruttore
	 * 
	 * @param cryptoEngine
	 */
	protected CadesExtPSignMessage(CryptoEngine cryptoEngine) {
		super(cryptoEngine);
	}

	@Override
	public byte[] getDigestToEncrypt(Driver cryptoDriver)
			throws GeneralSecurityException {
		logger.debug("Generazione digest to sign CAdES");
		
		checkAddParallelSignature();

		BufferedInputStream signedDataBis = null;
		
		// Byte-array input is used when no stream was given; either way the input must be an
		// encoded SignedData.
		if (this.istream == null)
			signedDataBis = new BufferedInputStream(new ByteArrayInputStream(
					this.ibyte));
		else
			signedDataBis = new BufferedInputStream(this.istream);

		String contentTypeStr = null;
		try {
			DigestCalculatorProvider digestCalculatorBuilder = new JcaDigestCalculatorProviderBuilder().build();
			CMSSignedDataParser parser = new CMSSignedDataParser(digestCalculatorBuilder, signedDataBis);
			// The streaming parser reads the input in order, so the content stream is saved to the
			// temporary file before the certificates and signer infos are requested.
			CMSTypedStream content = parser.getSignedContent();
			// Salvataggio file temporaneo
			contentTypeStr = content.getContentType().getId();
			FileUtils fu = new FileUtils();
			this.tmpContentFile = fu.saveTempFile(content.getContentStream());
			this.data = new CMSProcessableFile(this.tmpContentFile);
			this.origCertStore = parser.getCertificates();
			this.origSiStore = parser.getSignerInfos();
		} catch (IOException ioe) {
			String msg = "Unable to save temporary file to sign";
			logger.error(msg);
			throw new GeneralSecurityException(msg, ioe);
		} catch (CMSException e) {
			String msg = "Error parsing input SignedData";
			logger.error(msg);
			throw new GeneralSecurityException(msg, e);
		} catch (OperatorCreationException e) {
			String msg = "Error parsing input SignedData";
			logger.error(msg);
			throw new GeneralSecurityException(msg, e);
		}finally{
			// The input stream is closed on every path, and a failure to close also surfaces as
			// GeneralSecurityException.
			if(signedDataBis != null){
				try{
					signedDataBis.close();
				}catch(IOException e){
					String msg = "Error parsing input SignedData";
					logger.error(msg);
					throw new GeneralSecurityException(msg, e);
				}
			}
		}

		ISignAlgorithmUtil signAlgUtil = SignAlgorithmUtilFactory.getInstance().getSignAlgorithmUtil(cryptoDriver.getSignatureAlgorithm());
		Hashtable<Object, Object> attrs = new Hashtable<Object, Object>();

		// Necessario per il ESSCertIDv2
		ESSCertIDv2[] essCertV2 = new ESSCertIDv2[1];
		// The certificate reference is hashed with the digest algorithm that belongs to the
		// driver's signature algorithm.
		essCertV2[0] = generateESSCertDv2(cryptoEngine.getSigningCertificate(cryptoDriver), signAlgUtil.getDigestAlgorithm().getAlgorithm());
		addSigningCertificateV2Attribute(essCertV2, attrs);
		
		// Unlike the single-signature case, the content type attribute is taken from the parsed
		// input rather than a default.
		addContentTypeAttribute(contentTypeStr, attrs);
		
		// The signing time is fixed here, when the bytes to sign are produced.
		addSigningTime(cryptoDriver, attrs);

		AttributeTable attrsTable = new AttributeTable(attrs);

		CMSAttributeTableGenerator attrsGen = new CadesSignAttributeGenerator(
				attrsTable);

		// The generator is declared with fixed SHA-256 digest and RSA encryption identifiers; the
		// unsigned attribute table is empty.
		this.signerInfoGen = new DetachedSignatureSignerInfoGenerator(
				CMSSignedDataGenerator.DIGEST_SHA256, PKCSObjectIdentifiers.rsaEncryption.getId(),
				attrsGen, new SimpleAttributeTableGenerator(null));

		this.signerInfoGen.setCertificate(cryptoEngine.getSigningCertificate(cryptoDriver));

		try {
			// The content type OID is read back from the table under the key contentType and
			// hashed together with the staged content file.
			byte[] toSign = this.signerInfoGen.getBytesToSign(
					(DERObjectIdentifier) ((Attribute) attrs
							.get("contentType")).getAttrValues()
							.getObjectAt(0), this.data, "BC", false);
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
			throw new IllegalStateException(
					"signedDigest not valorized. Call setSignedDigest first!");
		try {
			DetachedSignatureCMSSignedDataGenerator signGen = 
					new DetachedSignatureCMSSignedDataGenerator();
			this.signerInfoGen.setSignedBytes(this.signedDigest);
			signGen.addSignerInf(this.signerInfoGen);
			// The original signers go into the same generator, so the output holds them plus the
			// new one, all over the same content.
			signGen.addSigners(this.origSiStore);
			// Original certificates are added first, then the signing certificate, so the store
			// holds both sets.
			signGen.addCertificatesAndCRLs(this.origCertStore, null);
			addCertStore(signGen, cryptoEngine.getSigningCertificate(cryptoDriver));
			// Content is always encapsulated here, whatever the driver's detached setting, because
			// it was extracted from the input SignedData.
			CMSSignedData signedData = signGen.generate(this.eContentTypeOID, data, true);	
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
		} finally {
			// The extracted content file is deleted once the output has been generated or
			// generation has failed.
			this.tmpContentFile.delete();
		}
	}

	private void addCertStore(DetachedSignatureCMSSignedDataGenerator sDataGen, 
			                 X509Certificate cert) throws GeneralSecurityException{
		try {
			List<X509Certificate> certStore = new ArrayList<X509Certificate>();
			certStore.add(cert);
			sDataGen.addCertificatesAndCRLs(new CollectionStore(certStore), null);
		} catch (CMSException ex) {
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
	public void close() {
		// Runs the superclass cleanup first, then removes this class's own content file if it is
		// still present.
		super.close();
		if (this.tmpContentFile != null && tmpContentFile.exists())
			tmpContentFile.delete();
	}

}
