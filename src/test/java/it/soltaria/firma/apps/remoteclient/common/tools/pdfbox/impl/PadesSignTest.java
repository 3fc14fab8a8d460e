/*
 * Signs a one-page PDF as PAdES in separate steps and checks the result with PDFBox and Bouncy
 * Castle. PDFBoxSignerUtilImpl prepares the signature and hashes the document, cadesSignerUtil
 * builds the CMS and returns the digest to sign, the test signs that digest with the raw RSA key,
 * and pdfpackPadesPart3 embeds the CMS into the PDF. The key, its LocalPki certificate and the
 * local TSA are created once in setUp and shared; the TSA is stopped in tearDown. A second test
 * certifies a document with no changes allowed and expects a later signing to be refused.
 */
package it.soltaria.firma.apps.remoteclient.common.tools.pdfbox.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.soltaria.firma.apps.remoteclient.common.tools.cades.cadesSignerUtil;
import it.soltaria.firma.apps.remoteclient.common.util.SigUtils;
import it.soltaria.jades.dts.TimeStampTestSupport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Calendar;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.pki.LocalPki;
import stubs.tsa.LocalTsa;

/** PAdES signing with a local key through PDFBoxSignerUtilImpl and cadesSignerUtil, document time-stamp. */
class PadesSignTest {

    static KeyPair key;
    static X509Certificate cert;
    static LocalTsa tsa;

    @BeforeAll
    static void setUp() throws Exception {
        // Registers Bouncy Castle as "BC", which the verifier builders below ask for by name.
        Security.addProvider(new BouncyCastleProvider());
        key = LocalPki.rsa();
        cert = LocalPki.issue("CN=Mario Rossi,O=Test,C=IT", key.getPublic(), null, key.getPrivate(),
                KeyUsage.nonRepudiation | KeyUsage.digitalSignature, null, null, 30);
        // Started on a free port; its credentials are used again for the document timestamp.
        tsa = new LocalTsa("tsuser", "tspwd").start(0);
    }

    @AfterAll
    static void tearDown() {
        tsa.stop();
    }

    /**
     * A blank one-page PDF saved to bytes, the input for every signing.
     */
    static byte[] pdf() throws Exception {
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            return out.toByteArray();
        }
    }

    /**
     * Hashes in and returns the signer, which keeps the state that pdfpackPadesPart3 needs to
     * finish writing into out; the tests pass certificationLevel 0, and 1 for a certification.
     */
    static PDFBoxSignerUtilImpl signer(byte[] in, ByteArrayOutputStream out, int certificationLevel) {
        PDFBoxSignerUtilImpl signer = new PDFBoxSignerUtilImpl();
        signer.setValidcert(cert);
        signer.setSignatureTime(Calendar.getInstance());
        signer.setReason("Approvazione");
        signer.setCertificationLevel(certificationLevel);
        assertTrue(signer.creaHashPades(new ByteArrayInputStream(in), out));
        return signer;
    }

    /**
     * Parses an RFC 3161 token, validates it against the TSA certificate and checks that its
     * imprint equals the expected digest.
     */
    static TimeStampToken checkedToken(byte[] encoded, byte[] imprint) throws Exception {
        TimeStampToken tst = new TimeStampToken(ContentInfo.getInstance(encoded));
        tst.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(tsa.getCertificate()));
        assertArrayEquals(imprint, tst.getTimeStampInfo().getMessageImprintDigest());
        return tst;
    }

    @Test
    void signsPdfAsPadesWithSignatureTimestampThenAppendsDocumentTimestamp() throws Exception {
        ByteArrayOutputStream signedPdf = new ByteArrayOutputStream();
        PDFBoxSignerUtilImpl signer = signer(pdf(), signedPdf, 0);
        cadesSignerUtil util = new cadesSignerUtil();
        util.setUserCertificate(cert);
        util.setSigner(signer);
        ByteArrayOutputStream cms = new ByteArrayOutputStream();
        // Builds the signed attributes, with the TSA's RFC endpoint for the signature timestamp,
        // and returns the SHA-256 digest to sign.
        byte[] hash = util.doPadesBes(cms, TimeStampTestSupport.tsServerCfg(tsa.getRfcUrl()));
        // NONEwithRSA pads and signs the given bytes without hashing them, so the SHA-256
        // DigestInfo is wrapped here by hand.
        Signature rsa = Signature.getInstance("NONEwithRSA");
        rsa.initSign(key.getPrivate());
        rsa.update(new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE), hash).getEncoded());
        // Puts the raw signature into the CMS, which is written to cms.
        assertTrue(util.getDetached(util.getSignMessage(), rsa.sign(), util.getDriver()));
        // Embeds the CMS into the PDF prepared by signer, which completes signedPdf.
        assertTrue(signer.pdfpackPadesPart3(cms.toByteArray()));

        byte[] signed = signedPdf.toByteArray();
        try (PDDocument doc = PDDocument.load(signed)) {
            PDSignature sig = doc.getSignatureDictionaries().get(0);
            assertEquals(PDSignature.SUBFILTER_ETSI_CADES_DETACHED.getName(), sig.getSubFilter());
            // The signed content is the PDF's byte range, and the contents hold the embedded CMS.
            CMSSignedData sd = new CMSSignedData(new CMSProcessableByteArray(sig.getSignedContent(signed)), sig.getContents(signed));
            SignerInformation si = (SignerInformation) sd.getSignerInfos().getSigners().iterator().next();
            assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(cert)));
            // The imprint of the signature timestamp must be the SHA-256 of the signature value.
            checkedToken(si.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken)
                    .getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded(),
                    MessageDigest.getInstance("SHA-256").digest(si.getSignature()));
        }

        ByteArrayOutputStream stamped = new ByteArrayOutputStream();
        // Appends a second signature holding a document timestamp, using the TSA's form endpoint
        // with its user and password.
        new DocTimestampAppender(new TimestampParameters(tsa.getFormUrl(), "tsuser", "tspwd"))
                .appendDocumentTimestamp(new ByteArrayInputStream(signed), stamped);
        byte[] out = stamped.toByteArray();
        try (PDDocument doc = PDDocument.load(out)) {
            assertEquals(2, doc.getSignatureDictionaries().size());
            PDSignature ts = doc.getSignatureDictionaries().get(1);
            // With this sub-filter the contents are a bare timestamp token, whose imprint is
            // checked against the SHA-256 of the signed byte range.
            assertEquals("ETSI.RFC3161", ts.getSubFilter());
            checkedToken(new CMSSignedData(ts.getContents(out)).toASN1Structure().getEncoded(),
                    MessageDigest.getInstance("SHA-256").digest(ts.getSignedContent(out)));
        }
    }

    @Test
    void certifiedPdfWithNoChangesAllowedIsNotSignedAgain() throws Exception {
        ByteArrayOutputStream certified = new ByteArrayOutputStream();
        PDFBoxSignerUtilImpl first = signer(pdf(), certified, 1);
        // An empty array is embedded as contents; only the certification is read back afterwards.
        assertTrue(first.pdfpackPadesPart3(new byte[0]));
        try (PDDocument doc = PDDocument.load(certified.toByteArray())) {
            assertEquals(1, SigUtils.getMDPPermission(doc));
        }
        PDFBoxSignerUtilImpl second = new PDFBoxSignerUtilImpl();
        second.setValidcert(cert);
        // A new signer must refuse at the hashing step, because MDP permission 1 forbids further
        // changes.
        assertFalse(second.creaHashPades(new ByteArrayInputStream(certified.toByteArray()), new ByteArrayOutputStream()));
    }
}
