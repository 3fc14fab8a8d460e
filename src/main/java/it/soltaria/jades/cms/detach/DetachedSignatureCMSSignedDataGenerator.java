/*
 * Assembles a CMS SignedData by hand from inputs collected beforehand: new signer infos from
 * DetachedSignatureSignerInfoGenerator, existing SignerInformation objects, and certificates and
 * CRLs. The add methods only append to internal lists, so they must all be called before generate.
 * generate reads the lists without clearing them, collects each distinct digest algorithm, encodes
 * every signer and, if asked, embeds the content. It then wraps the result in a signedData
 * ContentInfo.
 */
package it.soltaria.jades.cms.detach;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.BERSet;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.util.Store;

/**
 * Builds a CMS SignedData from DetachedSignatureSignerInfoGenerators, whose signature was
 * computed externally, plus already existing signers, certificates and CRLs.
 */
public class DetachedSignatureCMSSignedDataGenerator {

    /**
     * These lists are filled only by the add methods and are never cleared, so each generate call
     * includes everything added so far.
     */
    private final List<DetachedSignatureSignerInfoGenerator> signerInfs = new ArrayList<DetachedSignatureSignerInfoGenerator>();
    private final List<SignerInformation> signers = new ArrayList<SignerInformation>();
    private final List<ASN1Encodable> certs = new ArrayList<ASN1Encodable>();
    private final List<ASN1Encodable> crls = new ArrayList<ASN1Encodable>();

    public DetachedSignatureCMSSignedDataGenerator() {
    }

    /** Adds a signer whose signed bytes are already set. */
    public void addSignerInf(DetachedSignatureSignerInfoGenerator gen) {
        signerInfs.add(gen);
    }

    /** Adds existing signers, copied as they are. */
    public void addSigners(SignerInformationStore store) {
        // Each signer is kept as the same object; it is encoded only when generate runs.
        for (Object o : store.getSigners()) {
            signers.add((SignerInformation) o);
        }
    }

    /**
     * Adds certificates (X509Certificate or X509CertificateHolder) and CRLs (X509CRL or
     * X509CRLHolder); crls may be null.
     */
    public void addCertificatesAndCRLs(Store certStore, Store crlStore) throws CMSException {
        try {
            if (certStore != null) {
                // getMatches(null) returns every entry in the store; any entry that is not a
                // holder is treated as an X509Certificate.
                for (Object o : certStore.getMatches(null)) {
                    if (o instanceof X509CertificateHolder) {
                        certs.add(((X509CertificateHolder) o).toASN1Structure());
                    } else {
                        // Parsing the DER encoding again gives the same ASN.1 Certificate
                        // structure that a holder would supply.
                        certs.add(Certificate.getInstance(((X509Certificate) o).getEncoded()));
                    }
                }
            }
            if (crlStore != null) {
                for (Object o : crlStore.getMatches(null)) {
                    if (o instanceof X509CRLHolder) {
                        crls.add(((X509CRLHolder) o).toASN1Structure());
                    } else {
                        crls.add(CertificateList.getInstance(((X509CRL) o).getEncoded()));
                    }
                }
            }
        } catch (CertificateEncodingException e) {
            // Encoding failures are rethrown as CMSException; any entries added before the failure
            // stay in the lists.
            throw new CMSException("error encoding certificate", e);
        } catch (CRLException e) {
            throw new CMSException("error encoding CRL", e);
        }
    }

    /**
     * @param eContentType type of the content
     * @param content the signed content, may be null
     * @param encapsulate true to put the content inside the SignedData
     */
    public CMSSignedData generate(ASN1ObjectIdentifier eContentType, CMSProcessable content, boolean encapsulate)
            throws CMSException, IOException {
        ASN1EncodableVector digestAlgs = new ASN1EncodableVector();
        ASN1EncodableVector signerInfos = new ASN1EncodableVector();
        List<ASN1ObjectIdentifier> digestOIDs = new ArrayList<ASN1ObjectIdentifier>();

        for (DetachedSignatureSignerInfoGenerator gen : signerInfs) {
            // The signer generator supplies the digest OID as a dotted string; an invalid string
            // makes the ASN1ObjectIdentifier constructor throw.
            ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier(gen.getDigestAlgOID());
            // digestOIDs records what is already listed, so each algorithm appears once: two
            // SHA-256 signers and one SHA-1 signer give two entries, in the order first seen.
            if (!digestOIDs.contains(oid)) {
                digestOIDs.add(oid);
                // The algorithms of new signers get explicit NULL parameters, while existing
                // signers keep their algorithm identifier exactly as found.
                digestAlgs.add(new AlgorithmIdentifier(oid, DERNull.INSTANCE));
            }
            try {
                signerInfos.add(gen.generate());
            } catch (CertificateEncodingException e) {
                throw new CMSException("error encoding signer certificate", e);
            }
        }
        for (SignerInformation si : signers) {
            AlgorithmIdentifier digAlg = si.getDigestAlgorithmID();
            // Duplicates are detected by OID only, so an existing signer whose OID is already
            // listed adds nothing, even if its parameters differ.
            if (!digestOIDs.contains(digAlg.getAlgorithm())) {
                digestOIDs.add(digAlg.getAlgorithm());
                digestAlgs.add(digAlg);
            }
            signerInfos.add(si.toASN1Structure());
        }

        DEROctetString octs = null;
        // The content goes into an octet string only when encapsulate is true and content is
        // present; otherwise eContent is absent and the signature stays detached.
        if (encapsulate && content != null) {
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            content.write(bOut);
            octs = new DEROctetString(bOut.toByteArray());
        }
        // eContentType is recorded even when the content itself is left out.
        ContentInfo encInfo = new ContentInfo(eContentType, octs);

        // A DERSet encodes its members in sorted order, so digest algorithms and signer infos may
        // not keep the order in which they were added; the BER sets from toSet keep list order.
        SignedData sd = new SignedData(new DERSet(digestAlgs), encInfo,
                toSet(certs), toSet(crls), new DERSet(signerInfos));
        ContentInfo contentInfo = new ContentInfo(CMSObjectIdentifiers.signedData, sd);
        if (content != null) {
            // Passing the content keeps the signed bytes attached to the returned object, even
            // when they were not encapsulated.
            return new CMSSignedData(content, contentInfo);
        }
        return new CMSSignedData(contentInfo);
    }

    private static ASN1Set toSet(List<ASN1Encodable> list) {
        // Returning null makes SignedData leave out the optional certificates or CRLs field
        // instead of writing an empty set.
        if (list.isEmpty()) {
            return null;
        }
        ASN1EncodableVector v = new ASN1EncodableVector();
        for (ASN1Encodable e : list) {
            v.add(e);
        }
        return new BERSet(v);
    }
}
