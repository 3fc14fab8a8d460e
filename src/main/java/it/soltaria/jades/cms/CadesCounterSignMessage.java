/*
 * Adds a CAdES countersignature to an existing CMS SignedData read from istream, signing in one
 * pass with the key the CryptoEngine returns. sign parses the input, finds the signer named by the
 * driver's countersign issuer DN and serial number, and builds a countersigner SignerInfo carrying
 * signing-certificate-v2 and signing-time attributes. That SignerInfo is attached to the target
 * signer, and the other signers are kept in their original order. The output is produced by two
 * rewrites of the original SignedData. The first puts the certificates, with the signing
 * certificate added, and the CRLs into a temporary file. The second replaces the signer infos and
 * writes the result to ostream.
 */
package it.soltaria.jades.cms;

import it.soltaria.jades.alg.ISignAlgorithmUtil;
import it.soltaria.jades.alg.SignAlgorithmUtilFactory;
import it.soltaria.jades.crypto.CryptoEngine;
import it.soltaria.jades.utils.FileUtils;
import it.soltaria.jades.utils.OIDLookup;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;

/**
 * Countersigning variant of CadesMessage in which the signing key is available through the
 * CryptoEngine, so the signature is computed inside sign.
 */
public class CadesCounterSignMessage extends CadesMessage {
       
    private static final long serialVersionUID = 1L;

    private static final Logger logger = Logger.getLogger(CadesCounterSignMessage.class);

    protected CadesCounterSignMessage(CryptoEngine cryptoEngine){
        super(cryptoEngine);
    }

    @Override
    protected void sign(CryptoDriver cryptoDriver, OutputStream os) throws GeneralSecurityException {
        // Issuer DN and serial number together form the SignerId selector, so both are required
        // and a blank DN is rejected; this is an IllegalStateException, not wrapped as
        // GeneralSecurityException.
        if(cryptoDriver.getCounterSignSN()==null || cryptoDriver.getCounterSignDNIssuer()==null || cryptoDriver.getCounterSignDNIssuer().trim().length()==0){
            throw new IllegalStateException("Invoked countersignature without 'counterSignSN' or counterSignDNIssuer");
        }
        BufferedInputStream signedDataBis = new BufferedInputStream(istream);
        // mark so the signed data can be read again after parsing
        signedDataBis.mark(Integer.MAX_VALUE);
        FileOutputStream tmpFos = null;
        FileInputStream tmpFis = null;
        File tmpSigned = null;
        // The same algorithm helper supplies the digest OID for the ESSCertIDv2 hash and the
        // signature OID mapped to a JCA name below.
        ISignAlgorithmUtil signAlgUtil = SignAlgorithmUtilFactory.getInstance().getSignAlgorithmUtil(cryptoDriver.getSignatureAlgorithm());
        try {
            DigestCalculatorProvider digestCalculatorProvider = new JcaDigestCalculatorProviderBuilder().build();
            //In order to get unsigned attributes I have to do a real parsing
            CMSSignedDataParser parser = new CMSSignedDataParser(digestCalculatorProvider, signedDataBis);
            // The streaming parser only reaches certificates, CRLs and signer infos after the
            // encapsulated content has been read, so the content is drained first.
            parser.getSignedContent().drain();
            //Retrieve original Certs and CRL
            Store origCertStore = new JcaCertStore(parser.getCertificates().getMatches(null));
            Store origCRLStore = parser.getCRLs();
            
            SignerInformationStore siStore = parser.getSignerInfos();
            // The DN string is parsed by X500Name and must be in a form it accepts; get returns
            // the first signer whose issuer and serial match, or null.
            SignerId selector = new SignerId(new X500Name(cryptoDriver.getCounterSignDNIssuer()), cryptoDriver.getCounterSignSN());
            SignerInformation sigInfo = siStore.get(selector);
            
            // When no signer matches, nothing is written to the output and the caller gets a
            // GeneralSecurityException.
            if ( sigInfo == null ) {
                String msg = String.format("SignerInfo with SerialNumber: [%s] and IssuerDN: [%s] not found", cryptoDriver.getCounterSignSN(), cryptoDriver.getCounterSignDNIssuer()); 
                logger.error(msg);
                throw new GeneralSecurityException(msg);
            } else {
                logger.debug("SigningCertificate SN: "+cryptoEngine.getSigningCertificate(cryptoDriver).getSerialNumber());
                CMSSignedDataGenerator signGen = new CMSSignedDataGenerator();

                //Generate attributes
                Hashtable attrs = new Hashtable();
                // The attribute lists only the countersigner's own certificate, hashed with the
                // digest algorithm of the driver's signature algorithm.
                ESSCertIDv2[] essCertV2 = new ESSCertIDv2[1];
                essCertV2[0] = generateESSCertDv2(cryptoEngine.getSigningCertificate(cryptoDriver), signAlgUtil.getDigestAlgorithm().getAlgorithm());
                addSigningCertificateV2Attribute(essCertV2, attrs);
                addSigningTime(cryptoDriver, attrs);
                //End generating attribute

                AttributeTable attrsTable = new AttributeTable(attrs);
                // These fixed attributes are passed through, and BouncyCastle adds the
                // per-signature ones such as the message digest.
                CMSAttributeTableGenerator attrsGen = new DefaultSignedAttributeTableGenerator(attrsTable);
                
                // OIDLookup turns the signature OID string into the algorithm name that
                // JcaContentSignerBuilder expects.
                String signatureIdentifier = OIDLookup.findSignatureFromOID(signAlgUtil.getSignatureAlgorithm().getAlgorithm().toString()); 
                ContentSigner contentSigner = new JcaContentSignerBuilder(signatureIdentifier).build(cryptoEngine.getSigningKey(cryptoDriver));
                DigestCalculatorProvider digestCalculatorBuilder = new JcaDigestCalculatorProviderBuilder().build(); 
                SignerInfoGenerator sigInfoBuilder = new JcaSignerInfoGeneratorBuilder(digestCalculatorBuilder).setSignedAttributeGenerator(attrsGen).build(contentSigner, cryptoEngine.getSigningCertificate(cryptoDriver));
                signGen.addSignerInfoGenerator(sigInfoBuilder);
                
                // The store from addCertToStore replaces the certificate set of the output
                // SignedData.
                Store certsStore = addCertToStore(origCertStore, cryptoEngine.getSigningCertificate(cryptoDriver));
                
                
                // A countersignature covers the signature value of sigInfo, not the signed
                // content, which is why sigInfo is passed as the data to sign.
                SignerInformationStore siCounterSigner = signGen.generateCounterSigners(sigInfo);
                // addCounterSigners returns a new SignerInformation with the countersignature as
                // an unsigned attribute; sigInfo and siStore still hold the old one, so the signer
                // list must be rebuilt.
                SignerInformation siCounterSigned = SignerInformation.addCounterSigners(sigInfo, siCounterSigner);
                //Collection of signInfo with countersigned
                Collection<SignerInformation> origSigner = siStore.getSigners();
                Collection<SignerInformation> siWithCSColl = new ArrayList<SignerInformation>();
                
                //Replace the countersigned signer information, matched by SN and Issuer
                for(SignerInformation oSI: origSigner){
                    // Matching on issuer and serial means every original signer with the same
                    // identifiers is replaced by the countersigned one; all others are copied
                    // unchanged and in order.
                    if ( oSI.getSID().getIssuer().equals(siCounterSigned.getSID().getIssuer()) && oSI.getSID().getSerialNumber().equals(siCounterSigned.getSID().getSerialNumber()) ) {
                        //Add countersigner
                        siWithCSColl.add(siCounterSigned);
                    } else {
                        siWithCSColl.add(oSI);
                    }
                }

                SignerInformationStore siStoreCounterSigned = new SignerInformationStore(siWithCSColl);
                // reset rewinds to the mark so the next step reads the SignedData from its first
                // byte; BufferedInputStream keeps every byte read since the mark in memory.
                signedDataBis.reset();
                FileUtils fu = new FileUtils();
                tmpSigned = fu.saveTempFile(istream);
                // The temporary file is opened for writing, and its content becomes the SignedData
                // with the new certificate set.
                tmpFos = new FileOutputStream(tmpSigned);
                CMSSignedDataParser.replaceCertificatesAndCRLs(signedDataBis, certsStore, origCRLStore, null, tmpFos);
                // Closed before reopening for reading so that every byte is on disk when
                // replaceSigners reads it.
                tmpFos.close();
                tmpFis =  new FileInputStream(tmpSigned);
                // Second rewrite: each parser utility replaces only one part of the structure, so
                // certificates and signers need two passes chained through the file.
                CMSSignedDataParser.replaceSigners(tmpFis, siStoreCounterSigned, ostream);
            }
        } catch (CMSException cmse) {
            throw  new GeneralSecurityException("Error parsing original SignedData", cmse);
        } catch (IOException ioe) {
            throw  new GeneralSecurityException("Error adding counter signature to signed data", ioe);
        } catch (OperatorCreationException oce){
            throw  new GeneralSecurityException("Error adding counter signature to signed data", oce);
        } finally {
            // Closing signedDataBis also closes istream; tmpFos may already be closed, which is
            // harmless, and the result of delete is ignored.
            if(signedDataBis!=null){
                try {
                    signedDataBis.close();
                } catch (Exception ignored) {
                }
            }
            if(tmpFos!=null){
                try {
                    tmpFos.close();
                } catch (Exception ignored) {
                }
            }
            if(tmpFis!=null){
                try {
                    tmpFis.close();
                } catch (Exception ignored) {
                }
            }
            if(tmpSigned!=null){
                try {
                    tmpSigned.delete();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
