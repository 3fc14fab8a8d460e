/*
 * Adds a parallel signature to an existing CMS SignedData. sign parses the input bytes or stream,
 * copies the signed content to a temporary file and keeps the original signer infos, certificates
 * and CRLs. It then builds a new signer with CAdES signed attributes (signing-certificate-v2,
 * content type, signing time), signs with the engine's key and generates a new SignedData holding
 * both the old signers and the new one. checkAddParallelSignature is a hook that runs before
 * parsing, and the temporary content file is deleted in the finally block.
 */
package it.soltaria.jades.cms;

import it.soltaria.jades.alg.ISignAlgorithmUtil;
import it.soltaria.jades.alg.SignAlgorithmUtilFactory;
import it.soltaria.jades.crypto.CryptoEngine;
import it.soltaria.jades.utils.FileUtils;
import it.soltaria.jades.utils.OIDLookup;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSProcessableFile;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;

/**
 * Implementazione CAdES della generazione della parallel signature
 */
public class CadesPSignMessage extends CadesMessage {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger
			.getLogger(CadesPSignMessage.class);

	/**
	 * Protected, so only code in the same package or a subclass can create one; the engine
	 * supplies the signing key and certificate for each driver.
	 */
	protected CadesPSignMessage(CryptoEngine cryptoEngine) {
		super(cryptoEngine);
	}

	@Override
		protected void sign(CryptoDriver cryptoDriver, OutputStream os) throws GeneralSecurityException {
			// Only parallel signing is handled here; a nested request is refused before any input
			// is read.
			if (cryptoDriver.isNestedSign()) {
				String msg = "Invoked parallel signature but was requested nested one";
				logger.error(msg);
				throw new IllegalStateException(msg);
			}
			
			// Subclasses can refuse the parallel signature here, before parsing.
			checkAddParallelSignature();
			
			// These are declared outside the outer try so that the finally block can reach
			// tmpContentFile.
			FileInputStream tmpFis = null;
			File tmpContentFile = null;
			File tmpOrigSigned = null;
			CMSTypedData data = null;
			SignerInformationStore origSiStore = null;
			Store origCertStore = null;
			Store origCRLStore = null;
			
		    try {
		    // signedContent is only used after the inner try completes, so a parse failure leaves
		    // the method before any generation starts.
		    CMSTypedData signedContent = null;
		    try {
		    	CMSSignedDataParser parser = null;
			    // When no stream was set, the parser reads the byte input instead, the same choice
			    // CadesExtMessage makes between istream and ibyte.
			    if(istream == null)
			    	parser = new CMSSignedDataParser(new JcaDigestCalculatorProviderBuilder().build(), ibyte);
			    else
			    	parser = new CMSSignedDataParser(new JcaDigestCalculatorProviderBuilder().build(), istream);
				// The content is copied to a file because the streaming parser can be read only
				// once, and the generator needs the content again later.
				CMSTypedStream content = parser.getSignedContent();
				FileUtils fu = new FileUtils();
				tmpContentFile = fu.saveTempFile(content.getContentStream());
				signedContent = new CMSProcessableFile(tmpContentFile);
				// Certificates, CRLs and signer infos are read only after the content stream has
				// been drained, because the streaming parser reaches them after the content in the
				// encoding.
				origCertStore = parser.getCertificates();
				origCRLStore = parser.getCRLs();
				origSiStore = parser.getSignerInfos();
			} catch (CMSException ce) {
				 // Parse and save failures are rethrown without logging, unlike the generator
				 // errors below.
				 throw new GeneralSecurityException("Error parsing original SignedData",ce);
			} catch (IOException ioe) {
				throw new GeneralSecurityException("Error saving signed content",ioe);
			} catch (OperatorCreationException e) {
				String msg = "Error generating signed message";
				logger.error(msg, e);
				throw new GeneralSecurityException(msg, e);
			}
		    
		    // The driver's signature algorithm sets both the ESSCertIDv2 digest and the content
		    // signer's algorithm name, which OIDLookup resolves from its OID.
		    ISignAlgorithmUtil signAlgUtil = SignAlgorithmUtilFactory.getInstance().getSignAlgorithmUtil(cryptoDriver.getSignatureAlgorithm());
		    CMSSignedDataGenerator signGen = new CMSSignedDataGenerator();
			Hashtable<Object, Object> attrs = new Hashtable<Object, Object>();

			// Necessario per il ESSCertIDv2
			ESSCertIDv2[] essCertV2 = new ESSCertIDv2[1];
			// The ESSCertIDv2 hash uses the digest algorithm that goes with the driver's signature
			// algorithm.
			essCertV2[0] = generateESSCertDv2(cryptoEngine.getSigningCertificate(cryptoDriver), signAlgUtil.getDigestAlgorithm().getAlgorithm());
			// These attributes become the signed attributes of the new signer only; the signer
			// infos carried over from the original keep their own attributes.
			addSigningCertificateV2Attribute(essCertV2, attrs);
			addContentTypeAttribute(attrs);
			addSigningTime(cryptoDriver, attrs);
			AttributeTable attrsTable = new AttributeTable(attrs);
			CMSAttributeTableGenerator attrsGen = new CadesSignAttributeGenerator(attrsTable);
			
			try {
				// Unlike the external variants, the signature is made in this call with the
				// engine's private key using RSA.
				ContentSigner contentSigner = new JcaContentSignerBuilder(OIDLookup.findSignatureFromOID(
						signAlgUtil.getSignatureAlgorithm().getAlgorithm().toString())).build(
						cryptoEngine.getSigningKey(cryptoDriver));
				// The provider computes the content digest that goes into the new signer's
				// message-digest attribute.
				DigestCalculatorProvider digestCalculatorBuilder = new JcaDigestCalculatorProviderBuilder().build();
			    SignerInfoGenerator sigInfoBuilder = new JcaSignerInfoGeneratorBuilder(
			    		digestCalculatorBuilder).setSignedAttributeGenerator(attrsGen).build(
			    		contentSigner, cryptoEngine.getSigningCertificate(cryptoDriver));
			    signGen.addSignerInfoGenerator(sigInfoBuilder);
			    
			    // Earlier signers, certificates and CRLs are carried over so the previous
			    // signatures stay in the new SignedData.
			    signGen.addSigners(origSiStore);
			    signGen.addCertificates(origCertStore);
			    signGen.addCRLs(origCRLStore);
			} catch (CMSException cmex) {
				throw new GeneralSecurityException("Error adding certificates and crls of previous signers",cmex);
			} catch (OperatorCreationException e) {
				String msg = "Error generating signed message";
				logger.error(msg, e);
				throw new GeneralSecurityException(msg, e);
			}
			// The signer's certificate is added through the inherited addCertStore after the
			// original certificates, so the new signer's certificate is included in the output.
			addCertStore(signGen, cryptoEngine.getSigningCertificate(cryptoDriver));
			try {
				// The content is encapsulated unless the driver asks for a detached signature.
				CMSSignedData signedData = signGen.generate(signedContent, !cryptoDriver.isDetached());	
				// With a timestamp server configured, addCADESTTimestamp writes the output;
				// otherwise the plain encoding is written.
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
			}
			} finally {
				// The finally block runs on success and on any failure after parsing begins;
				// tmpContentFile is still null when the failure happens before the content was
				// saved.
				if (tmpContentFile != null) {
					tmpContentFile.delete();
				}
			}
		}

	// Override quando si vuole limitare la parallel sig
	protected void checkAddParallelSignature() throws GeneralSecurityException {

	}
}
