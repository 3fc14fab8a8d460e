/*
 * Exercises the CAdES signing library through SoftwareEngine on PKCS#12 stores and through
 * PubCertsEngine with external signing, and checks every CMS it produces with Bouncy Castle. setUp
 * creates three RSA keys and certificates with different key usages, a store two.p12 holding two
 * of them and a store other.p12 holding the third, and starts the local TSA on a free port. All of
 * these are static and shared by every test. Most checks go through signer, which finds and
 * verifies a certificate's SignerInformation, and assertTimeStamped, which checks a signature
 * timestamp against the TSA.
 */
package it.soltaria.jades.cms;

import static it.soltaria.jades.cms.SigningTestSupport.cadesDriver;
import static it.soltaria.jades.cms.SigningTestSupport.sign;
import static it.soltaria.jades.dts.TimeStampTestSupport.tsServerCfg;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.soltaria.jades.cms.cfg.ClaimedAttributeCfg;
import it.soltaria.jades.cms.cfg.SignerAttributesCfg;
import it.soltaria.jades.crypto.CryptoEngine;
import it.soltaria.jades.crypto.PubCertsEngine;
import it.soltaria.jades.crypto.SoftwareEngine;
import it.soltaria.jades.dts.TSServerCfg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.esf.SignerAttribute;
import org.bouncycastle.asn1.ess.ContentHints;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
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
import org.junit.jupiter.api.io.TempDir;

import stubs.pki.LocalPki;
import stubs.tsa.LocalTsa;

/** CAdES signing with a PKCS#12 key, counter and parallel signatures, CAdES-T against the local TSA. */
class CadesSignTest {

    /**
     * The content every test signs.
     */
    static final byte[] DATA = "contenuto da firmare".getBytes(StandardCharsets.UTF_8);
    @TempDir static Path dir;
    static KeyPair legalKey, smimeKey, otherKey;
    static X509Certificate legal, smime, other;
    /**
     * Paths of the two stores, both protected by "pwd".
     */
    static String p12, otherP12;
    static LocalTsa tsa;

    @BeforeAll
    static void setUp() throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        // legal gets nonRepudiation and smime gets digitalSignature; the certificate-choice test
        // relies on this difference.
        legalKey = LocalPki.rsa();
        smimeKey = LocalPki.rsa();
        otherKey = LocalPki.rsa();
        legal = LocalPki.issue("CN=Mario Rossi,O=Test,C=IT", legalKey.getPublic(), null, legalKey.getPrivate(), KeyUsage.nonRepudiation, null, null, 30);
        smime = LocalPki.issue("CN=Anna Bianchi,O=Test,C=IT", smimeKey.getPublic(), null, smimeKey.getPrivate(), KeyUsage.digitalSignature, null, null, 30);
        other = LocalPki.issue("CN=Luca Verdi,O=Test,C=IT", otherKey.getPublic(), null, otherKey.getPrivate(), KeyUsage.nonRepudiation, null, null, 30);
        p12 = dir.resolve("two.p12").toString();
        // Built by hand so one store holds two key entries, "legal" and "smime", under the same
        // password.
        java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("legal", legalKey.getPrivate(), "pwd".toCharArray(), new X509Certificate[] { legal });
        ks.setKeyEntry("smime", smimeKey.getPrivate(), "pwd".toCharArray(), new X509Certificate[] { smime });
        try (java.io.OutputStream out = Files.newOutputStream(dir.resolve("two.p12"))) {
            ks.store(out, "pwd".toCharArray());
        }
        otherP12 = dir.resolve("other.p12").toString();
        LocalPki.writeP12(otherP12, "other", "pwd", otherKey.getPrivate(), other);
        tsa = new LocalTsa("tsuser", "tspwd").start(0);
    }

    @AfterAll
    static void tearDown() {
        tsa.stop();
    }

    /** External two-step signing: the bytes to sign are signed here with the local key. */
    static byte[] signExternal(CryptoDriver d, X509Certificate cert, java.security.PrivateKey key, byte[] in) throws Exception {
        // In external mode the engine has only the public certificate, so the bytes to sign are
        // signed here and handed back.
        d.setExternalSign(true);
        CryptoEngine engine = new PubCertsEngine(cert);
        engine.open();
        ISignMessage sm = SignMessageFactory.getInstance().createISignMessage(d, engine);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        sm.setInputStream(new ByteArrayInputStream(in));
        sm.setOutputStream(out);
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(key);
        // SHA256withRSA hashes what getDigestToEncrypt returns before signing it.
        s.update(sm.getDigestToEncrypt(d));
        sm.setSignedDigest(s.sign());
        // encode writes the CMS with the supplied signature to out.
        sm.encode(d);
        sm.close();
        return out.toByteArray();
    }

    /**
     * Matches on serial number only, verifies the match with its certificate, and throws an
     * AssertionError naming the subject when no signer matches.
     */
    static SignerInformation signer(CMSSignedData sd, X509Certificate cert) throws Exception {
        for (Object o : sd.getSignerInfos().getSigners()) {
            SignerInformation si = (SignerInformation) o;
            if (si.getSID().getSerialNumber().equals(cert.getSerialNumber())) {
                assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(cert)));
                return si;
            }
        }
        throw new AssertionError("signer not found: " + cert.getSubjectX500Principal());
    }

    static void assertTimeStamped(SignerInformation si) throws Exception {
        // Takes the first value of the signature-timestamp unsigned attribute; if that attribute
        // is absent, a is null and the next line throws.
        Attribute a = si.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
        TimeStampToken tst = new TimeStampToken(ContentInfo.getInstance(a.getAttrValues().getObjectAt(0)));
        tst.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(tsa.getCertificate()));
        // The imprint must be the SHA-256 of this signer's signature value.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(si.getSignature()),
                tst.getTimeStampInfo().getMessageImprintDigest());
    }

    @Test
    void signsAttachedAndDetachedWithSignedAttributes() throws Exception {
        File f = dir.resolve("doc.txt").toFile();
        Files.write(f.toPath(), DATA);
        // Opens two.p12 with "pwd"; with cadesDriver's defaults the test expects legal to be the
        // signer.
        SoftwareEngine engine = new SoftwareEngine("pwd", p12);
        engine.open();
        CryptoDriver d = cadesDriver();
        ISignMessage sm = SignMessageFactory.getInstance().createISignMessage(d, engine);
        sm.setInputFile(f);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        sm.setOutputStream(out);
        sm.encode(d);
        CMSSignedData attached = new CMSSignedData(out.toByteArray());
        // Attached output carries the content inside the CMS.
        assertArrayEquals(DATA, (byte[]) attached.getSignedContent().getContent());
        AttributeTable attrs = signer(attached, legal).getSignedAttributes();
        // Exactly one signing time, content type data, and a SigningCertificateV2 holding the
        // SHA-256 of the legal certificate.
        assertEquals(1, attrs.getAll(CMSAttributes.signingTime).size());
        assertEquals(PKCSObjectIdentifiers.data, attrs.get(CMSAttributes.contentType).getAttrValues().getObjectAt(0));
        SigningCertificateV2 sc = SigningCertificateV2.getInstance(
                attrs.get(PKCSObjectIdentifiers.id_aa_signingCertificateV2).getAttrValues().getObjectAt(0));
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(legal.getEncoded()), sc.getCerts()[0].getCertHash());

        CryptoDriver det = cadesDriver();
        det.setDetached(true);
        // Detached output has no content, so the data is handed to CMSSignedData separately for
        // verification.
        CMSSignedData detached = new CMSSignedData(new CMSProcessableByteArray(DATA), sign(p12, det, DATA, false));
        assertNull(new CMSSignedData(sign(p12, det, DATA, false)).getSignedContent());
        signer(detached, legal);
    }

    @Test
    void choosesCertificateByCnAliasAndKeyUsage() throws Exception {
        CryptoDriver byCn = cadesDriver();
        // All three drivers use signature type 4 and must pick smime: by CN, by alias, and with
        // neither given.
        byCn.setSignatureType(4);
        byCn.setSigningCN("Anna Bianchi");
        CryptoDriver byAlias = cadesDriver();
        byAlias.setSignatureType(4);
        byAlias.setKeyLabel("smime");
        CryptoDriver byUsage = cadesDriver();
        byUsage.setSignatureType(4);
        for (CryptoDriver d : new CryptoDriver[] { byCn, byAlias, byUsage }) {
            SoftwareEngine e = new SoftwareEngine("pwd", p12);
            e.open();
            assertEquals(smime, e.getSigningCertificate(d));
        }
        // The same CN with the default signature type finds no fitting certificate and throws
        // CertificateException.
        CryptoDriver wrongUsage = cadesDriver();
        wrongUsage.setSigningCN("Anna Bianchi");
        SoftwareEngine e = new SoftwareEngine("pwd", p12);
        e.open();
        assertThrows(CertificateException.class, () -> e.getSigningCertificate(wrongUsage));
        CryptoDriver unknown = cadesDriver();
        // An alias that is not in the store also throws.
        unknown.setKeyLabel("nobody");
        assertThrows(CertificateException.class, () -> e.getSigningCertificate(unknown));
    }

    @Test
    void parallelSignKeepsFirstSignerForStreamAndBytes() throws Exception {
        byte[] first = sign(p12, cadesDriver(), DATA, false);
        // Adds a second signer to the first CMS, passing it once as a stream and once as bytes.
        for (boolean asStream : new boolean[] { true, false }) {
            CryptoDriver d = cadesDriver();
            // With nested signing off, the new signer is added next to the existing one.
            d.setNestedSign(false);
            CMSSignedData sd = new CMSSignedData(sign(otherP12, d, first, asStream));
            // Both signers must be present, and each must verify.
            assertEquals(2, sd.getSignerInfos().size());
            signer(sd, legal);
            signer(sd, other);
        }
        CryptoDriver ext = cadesDriver();
        ext.setNestedSign(false);
        // The same parallel signature, made with external signing.
        CMSSignedData sd = new CMSSignedData(signExternal(ext, other, otherKey.getPrivate(), first));
        signer(sd, legal);
        signer(sd, other);
    }

    @Test
    void counterSignsLocallyAndExternallyWithTimestamp() throws Exception {
        byte[] first = sign(p12, cadesDriver(), DATA, false);
        CryptoDriver local = cadesDriver();
        // The signer to counter-sign is chosen by the serial number and issuer DN of legal.
        local.setCounterSignSN(legal.getSerialNumber());
        local.setCounterSignDNIssuer(legal.getIssuerX500Principal().getName());
        CryptoDriver ext = cadesDriver();
        ext.setCounterSignSN(legal.getSerialNumber());
        ext.setCounterSignDNIssuer(legal.getIssuerX500Principal().getName());
        ext.setTSServerCfg(tsServerCfg(tsa.getRfcUrl()));
        List<byte[]> outs = new ArrayList<byte[]>();
        outs.add(sign(otherP12, local, first, true));
        outs.add(signExternal(ext, other, otherKey.getPrivate(), first));
        for (byte[] out : outs) {
            CMSSignedData sd = new CMSSignedData(out);
            // Counter-signing adds no top-level signer; the counter signature sits under legal's
            // signer.
            assertEquals(1, sd.getSignerInfos().size());
            Collection<?> cs = signer(sd, legal).getCounterSignatures().getSigners();
            assertEquals(1, cs.size());
            SignerInformation counter = (SignerInformation) cs.iterator().next();
            assertTrue(counter.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(other)));
            // The counter signature must carry no content-type attribute.
            assertNull(counter.getSignedAttributes().get(CMSAttributes.contentType));
            // Only the external driver had a TSA set, so only its output is checked for a
            // timestamp; the identity comparison picks that output.
            if (out == outs.get(1)) {
                assertTimeStamped(counter);
            }
        }
    }

    @Test
    void addsSignatureTimestampFromRfcAndFormTsa() throws Exception {
        TSServerCfg form = tsServerCfg(tsa.getFormUrl());
        // The form endpoint is used in DIKE_MODE, while the RFC config keeps its default mode.
        form.setTimestampMode(TSServerCfg.DIKE_MODE);
        // Both TSA endpoints must produce a valid signature timestamp.
        for (TSServerCfg cfg : new TSServerCfg[] { tsServerCfg(tsa.getRfcUrl()), form }) {
            CryptoDriver d = cadesDriver();
            d.setTSServerCfg(cfg);
            assertTimeStamped(signer(new CMSSignedData(sign(p12, d, DATA, true)), legal));
        }
        CryptoDriver ext = cadesDriver();
        ext.setTSServerCfg(tsServerCfg(tsa.getRfcUrl()));
        // A timestamp is also added when the signature is made externally.
        assertTimeStamped(signer(new CMSSignedData(signExternal(ext, other, otherKey.getPrivate(), DATA)), other));
    }

    @Test
    void addsContentHintsClaimedAttributesAndContentTimestamp() throws Exception {
        CryptoDriver d = cadesDriver();
        // One signature carries content hints, two claimed attributes and a content timestamp.
        d.setAddContentHints(true);
        SignerAttributesCfg claimed = new SignerAttributesCfg();
        claimed.addClaimedAttribute(new ClaimedAttributeCfg(ClaimedAttributeCfg.ClaimedAttributeType.GIVENNAME, "Mario"));
        claimed.addClaimedAttribute(new ClaimedAttributeCfg(ClaimedAttributeCfg.ClaimedAttributeType.SURNAME, "Rossi"));
        d.setSignerAttributesCfg(claimed);
        d.setAddContentTimestamp(true);
        d.setTSServerCfg(tsServerCfg(tsa.getRfcUrl()));
        AttributeTable attrs = signer(new CMSSignedData(sign(p12, d, DATA, false)), legal).getSignedAttributes();
        assertEquals(PKCSObjectIdentifiers.data, ContentHints.getInstance(
                attrs.get(PKCSObjectIdentifiers.id_aa_contentHint).getAttrValues().getObjectAt(0)).getContentType());
        SignerAttribute sa = SignerAttribute.getInstance(attrs.get(PKCSObjectIdentifiers.id_aa_ets_signerAttr).getAttrValues().getObjectAt(0));
        // The claimed attributes arrive as one entry holding both values.
        assertEquals(2, ((org.bouncycastle.asn1.x509.Attribute[]) sa.getValues()[0]).length);
        TimeStampToken tst = new TimeStampToken(ContentInfo.getInstance(
                attrs.get(PKCSObjectIdentifiers.id_aa_ets_contentTimestamp).getAttrValues().getObjectAt(0)));
        // The content timestamp covers the data itself, hashed with the digest algorithm of the
        // TSA config.
        assertArrayEquals(MessageDigest.getInstance(d.getTSServerCfg().getDigestAlgorithm()).digest(DATA),
                tst.getTimeStampInfo().getMessageImprintDigest());
    }

    @Test
    void wrongTsaPasswordFailsTheSignature() throws Exception {
        TSServerCfg cfg = tsServerCfg(tsa.getRfcUrl());
        // A wrong TSA password must make the whole signing throw a GeneralSecurityException
        // instead of returning a signature without a timestamp.
        cfg.setServerPassword("wrong");
        CryptoDriver d = cadesDriver();
        d.setTSServerCfg(cfg);
        assertThrows(java.security.GeneralSecurityException.class, () -> sign(p12, d, DATA, false));
    }
}
