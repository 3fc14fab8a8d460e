/*
 * Builds a countersignature in two phases so that the signature value can be produced outside this
 * class. getDigestToEncrypt parses the SignedData from ibyte, or from istream after copying it to
 * tempFile, and locates the target signer. It then prepares a DetachedSignatureSignerInfoGenerator
 * with signing-certificate-v2 and signing-time attributes and returns the bytes to sign over that
 * signer's signature value. The caller signs those bytes elsewhere and hands the result to
 * setSignedDigest. sign then completes the SignerInfo, optionally timestamps it, attaches it to
 * the target signer, and rewrites certificates and signer infos through two temporary files into
 * os. The parsed stores, the generator and tempFile live in fields between the phases, so the
 * calls must come in that order.
 */
package it.soltaria.jades.cms;

import it.soltaria.jades.alg.ISignAlgorithmUtil;
import it.soltaria.jades.alg.SignAlgorithmUtilFactory;
import it.soltaria.jades.cms.detach.DetachedSignatureCMSSignedDataGenerator;
import it.soltaria.jades.cms.detach.DetachedSignatureSignerInfoGenerator;
import it.soltaria.jades.crypto.CryptoEngine;
import it.soltaria.jades.crypto.Driver;
import it.soltaria.jades.utils.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.SimpleAttributeTableGenerator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.CollectionStore;
import org.bouncycastle.util.Store;

public class CadesExtCounterSignMessage extends CadesMessage {
    private static final long serialVersionUID = 1L;

    private static final Logger logger = Logger.getLogger(CadesExtCounterSignMessage.class);

    /**
     * Created by getDigestToEncrypt and completed in sign with the externally produced signature
     * value.
     */
    private DetachedSignatureSignerInfoGenerator signerInfoGen;
    /**
     * The three parsed stores are kept from getDigestToEncrypt so that sign does not parse the
     * input again.
     */
    private Store origCertStore;
    private Store origCRLStore;
    private SignerInformationStore origSiStore;
    /**
     * Copy of istream made by getDigestToEncrypt; sign reads it again, and it is deleted at the
     * end of sign or by close.
     */
    private File tempFile;
    /**
     * Signature produced outside this class over the bytes returned by getDigestToEncrypt; sign
     * refuses to run while this is null.
     */
    private byte[] signedDigest;

    /**
     * Shared by all instances and built on the first call to getDigestToEncrypt.
     */
    private static DigestCalculatorProvider digestCalculatorProvider = null;

    protected CadesExtCounterSignMessage(CryptoEngine cryptoEngine){
        super(cryptoEngine);
    }

    @Override
    public byte[] getDigestToEncrypt(Driver cryptoDriver) throws GeneralSecurityException {
        // Same precondition as in sign of the one-pass countersigner: both identifiers of the
        // target signer are needed for the selector.
        if (cryptoDriver.getCounterSignSN()==null || cryptoDriver.getCounterSignDNIssuer()==null || cryptoDriver.getCounterSignDNIssuer().trim().length()==0) {
            throw new IllegalStateException("Invoked countersignature without 'counterSignSN' or counterSignDNIssuer");
        }

        FileInputStream fis = null;
        try {
            FileUtils fu = new FileUtils();
            CMSSignedDataParser parser;
            if (digestCalculatorProvider == null) {
                digestCalculatorProvider = new JcaDigestCalculatorProviderBuilder().build();
            }

            // ibyte is parsed in memory; istream is copied to tempFile because it is read here and
            // read again in sign.
            if(istream == null) {
                // signed message is in ibyte[]
                parser = new CMSSignedDataParser(digestCalculatorProvider, ibyte);
            } else {
                // signed message is in istream, copied to a temporary file
                tempFile = fu.saveTempFile(istream);
                fis = new FileInputStream(tempFile);
                parser = new CMSSignedDataParser(digestCalculatorProvider, fis);
            }
            
            // The content must be consumed before the parser exposes certificates, CRLs and signer
            // infos.
            parser.getSignedContent().drain();
            origCertStore = parser.getCertificates();
            origCRLStore = parser.getCRLs();

            origSiStore = parser.getSignerInfos();

            SignerInformation sigInfo = getSignerInfoToCounterSign(cryptoDriver, origSiStore);

            if ( sigInfo == null ) {
                String msg = String.format("SignerInfo with SerialNumber: [%s] and IssuerDN: [%s] not found", cryptoDriver.getCounterSignSN(), cryptoDriver.getCounterSignDNIssuer()); 
                logger.error(msg);
                throw new GeneralSecurityException(msg);
            }

            ISignAlgorithmUtil signAlgUtil = SignAlgorithmUtilFactory.getInstance().getSignAlgorithmUtil(cryptoDriver.getSignatureAlgorithm());

            //Generate attributes
            Hashtable attrs = new Hashtable();
            ESSCertIDv2[] essCertV2 = new ESSCertIDv2[1];
            // Only the countersigner's certificate is referenced, hashed with the digest algorithm
            // of the driver's signature algorithm.
            essCertV2[0] = generateESSCertDv2(cryptoEngine.getSigningCertificate(cryptoDriver), signAlgUtil.getDigestAlgorithm().getAlgorithm());
            addSigningCertificateV2Attribute(essCertV2, attrs);
            addSigningTime(cryptoDriver, attrs);
            //End generating attributes

            AttributeTable attrsTable = new AttributeTable(attrs);
            CMSAttributeTableGenerator attrsGen = new CadesSignAttributeGenerator(attrsTable);

            // The SignerInfo declares SHA-256 as digest and the rsaEncryption OID as fixed values;
            // no unsigned attributes are given at this stage.
            signerInfoGen = new DetachedSignatureSignerInfoGenerator(CMSSignedDataGenerator.DIGEST_SHA256,
                    PKCSObjectIdentifiers.rsaEncryption.getId(), attrsGen, new SimpleAttributeTableGenerator(null));

            signerInfoGen.setCertificate(cryptoEngine.getSigningCertificate(cryptoDriver));

            try {
                // The content passed in is the target signer's signature value, which is what a
                // countersignature covers; the returned bytes go to the caller for external
                // signing.
                return signerInfoGen.getBytesToSign(null, new CMSProcessableByteArray(sigInfo.getSignature()), "BC", false);
            } catch (CMSException ex) {
                String msg = "Error generating counter signature digest";
                logger.error(msg, ex);
                throw new GeneralSecurityException(msg, ex);
            } catch (IOException ioe) {
                String msg = "Error writing signed message to outputstream";
                logger.error(msg, ioe);
                throw new GeneralSecurityException(msg, ioe);
            }


        } catch (CMSException cmse) {
            throw  new GeneralSecurityException("Error parsing original SignedData", cmse);
        } catch (IOException ioe) {
            throw  new GeneralSecurityException("Error adding counter signature to signed data", ioe);
        } catch (OperatorCreationException oce){
            throw  new GeneralSecurityException("Initialization error", oce);
        } finally {
            // Only the parsing stream is closed here; tempFile stays on disk because sign reads it
            // again.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private SignerInformation getSignerInfoToCounterSign(Driver cryptoDriver, SignerInformationStore siStore) throws IOException {
        // Both phases use this selector, so the driver must carry the same issuer DN and serial in
        // getDigestToEncrypt and sign, or sign gets null back.
        SignerId selector = new SignerId(new X500Name(cryptoDriver.getCounterSignDNIssuer()), cryptoDriver.getCounterSignSN());
        return siStore.get(selector);
    }

    @Override
    protected void sign(CryptoDriver cryptoDriver, OutputStream os) throws GeneralSecurityException {
        // Enforces the call order getDigestToEncrypt, then setSignedDigest, then sign.
        if ( signedDigest==null ) {
            throw new IllegalStateException("signedDigest not valorized. Call setSignedDigest first!");
        }

        SignerInformation sigInfo = null;
        FileOutputStream tmpFos = null;
        InputStream tmpFis = null;
        File tmpSigned = null;
        File tmpSigned1 = null;
        try {

            DetachedSignatureCMSSignedDataGenerator signGen = new DetachedSignatureCMSSignedDataGenerator();
            // Puts the external signature value into the generator prepared in getDigestToEncrypt.
            signerInfoGen.setSignedBytes(signedDigest);
            signGen.addSignerInf(signerInfoGen);

            // The countersigner's SignedData gets the original certificates and CRLs plus the
            // signing certificate; certStore, built separately, becomes the certificate set of the
            // rewritten outer SignedData.
            signGen.addCertificatesAndCRLs(origCertStore, origCRLStore);
            addCertStore(signGen, cryptoEngine.getSigningCertificate(cryptoDriver));
            Store certStore = addCertToStore(origCertStore, cryptoEngine.getSigningCertificate(cryptoDriver));

            sigInfo = getSignerInfoToCounterSign(cryptoDriver, origSiStore);

            // A SignedData with no content is generated only to obtain the finished countersigner
            // SignerInfo from it.
            CMSSignedData csData = signGen.generate(CMSObjectIdentifiers.data, null, false);
            SignerInformationStore siCounterSigner = csData.getSignerInfos();
            // With a timestamp server the countersigner gets its signature timestamp before it is
            // added under the countersigned signer.
            if (cryptoDriver.getTSServerCfg() != null) {
                ByteArrayOutputStream tsOut = new ByteArrayOutputStream();
                // addCADESTTimestamp writes a new SignedData into tsOut, and its signer infos,
                // which carry the timestamp, replace the untimestamped ones.
                addCADESTTimestamp(csData, cryptoDriver, tsOut);
                siCounterSigner = new CMSSignedData(tsOut.toByteArray()).getSignerInfos();
            }
            // Returns a new SignerInformation; origSiStore keeps the old one, so the list below is
            // rebuilt.
            SignerInformation siCounterSigned = SignerInformation.addCounterSigners(sigInfo, siCounterSigner);

            //Collection of signInfo with countersigned
            Collection<SignerInformation> origSigner = origSiStore.getSigners();
            Collection<SignerInformation> siWithCSColl = new ArrayList<SignerInformation>();

            //Replace the countersigned signer information, matched by SN and Issuer
            for(SignerInformation oSI: origSigner){
                // Every original signer whose issuer and serial match is replaced by the
                // countersigned version; all others are copied in their original order.
                if ( oSI.getSID().getIssuer().equals(siCounterSigned.getSID().getIssuer()) && oSI.getSID().getSerialNumber().equals(siCounterSigned.getSID().getSerialNumber()) ) {
                    //Add countersigner
                    siWithCSColl.add(siCounterSigned);
                } else {
                    siWithCSColl.add(oSI);
                }
            }

            SignerInformationStore siStoreCounterSigned = new SignerInformationStore(siWithCSColl);

            // The input source is chosen the same way as in getDigestToEncrypt.
            if(istream == null) {
                tmpFis = new ByteArrayInputStream(ibyte);
            } else {
                tmpFis =  new FileInputStream(tempFile);
            }
            FileUtils fu = new FileUtils();
            tmpSigned = fu.generateTempFile();
            tmpFos = new FileOutputStream(tmpSigned);

            // First rewrite: the original SignedData with the new certificate set and the original
            // CRLs goes into tmpSigned.
            CMSSignedDataParser.replaceCertificatesAndCRLs(tmpFis, certStore, origCRLStore, null, tmpFos);

            // Both streams are closed before the next pass so that tmpSigned is complete and the
            // input is released.
            tmpFos.close();
            tmpFis.close();

            tmpFis = new FileInputStream(tmpSigned);
            tmpSigned1 = fu.generateTempFile();
            tmpFos = new FileOutputStream(tmpSigned1);

            // Second rewrite: the signer infos are replaced, and the result goes to a second
            // temporary file instead of directly to os.
            CMSSignedDataParser.replaceSigners(tmpFis, siStoreCounterSigned, tmpFos);
            tmpFos.close();
            tmpFis.close();

            // copia il file temporaneo nell'output stream finale
            tmpFis = new FileInputStream(tmpSigned1);
            // Only after both rewrites succeed is anything written to os.
            fu.copyContent(tmpFis, os);
            tmpFis.close();

        } catch (CMSException ex) {
            String msg = "Error generating signed message";
            logger.error(msg, ex);
            throw new GeneralSecurityException(msg, ex);
        } catch (IOException ioe) {
            String msg = "Error writing signed message to outputstream";
            logger.error(msg, ioe);
            throw new GeneralSecurityException(msg, ioe);
        } finally {
            // All temporary files are removed, including tempFile; its field keeps the path, which
            // is why close checks exists() before deleting.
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
            if(tmpSigned1!=null){
                try {
                    tmpSigned1.delete();
                } catch (Exception ignored) {
                }
            }
            if(tempFile!=null){
                try {
                    tempFile.delete();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Adds just the given certificate to the generator, wrapped in a CollectionStore, with no
     * CRLs.
     */
    private void addCertStore(DetachedSignatureCMSSignedDataGenerator sDataGen, X509Certificate cert) throws GeneralSecurityException {
        List<X509Certificate> certList = new ArrayList<X509Certificate>();
        certList.add(cert);
        try {
            sDataGen.addCertificatesAndCRLs(new CollectionStore(certList), null);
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
    public void close(){
        if(tempFile!=null && tempFile.exists()){
            tempFile.delete();
        }
        tempFile = null;
    }
}
