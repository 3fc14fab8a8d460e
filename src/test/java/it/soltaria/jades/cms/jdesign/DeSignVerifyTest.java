/*
 * Tests signature verification and certificate checks against a small PKI built once in setUp: a
 * test CA, certificates issued from it (valid, expired, revoked), a certificate outside it, a
 * local timestamp authority and a loopback HTTP server that serves the CA's CRL. Each test signs
 * data with the project's signer, using the PKCS#12 files written to the shared temp directory,
 * and then decodes the result through a verifier configured by cfg(). That verifier trusts the PEM
 * file holding the CA and TSA certificates, so the outcomes depend on which of those two issued a
 * certificate. The CRL server and TSA run for the whole class and are stopped in tearDown.
 */
package it.soltaria.jades.cms.jdesign;

import static it.soltaria.jades.cms.SigningTestSupport.cadesDriver;
import static it.soltaria.jades.cms.SigningTestSupport.sign;
import static it.soltaria.jades.dts.TimeStampTestSupport.tsServerCfg;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.soltaria.jades.cert.CertListAssemblerDigitPA;
import it.soltaria.jades.cert.CertVerifierFactory;
import it.soltaria.jades.cert.ICertVerifier;
import it.soltaria.jades.cms.CryptoDriver;
import it.soltaria.jades.cms.ISignMessageVerifier;
import it.soltaria.jades.cms.SignMessageVerifierFactory;
import it.soltaria.jades.cms.SignMessageVerifyCfg;
import it.soltaria.jades.cms.SignatureInfo;
import it.soltaria.jades.cms.TimeStampInfo;
import it.soltaria.jades.dts.Client;
import it.soltaria.jades.dts.MimeDocument;
import it.soltaria.jades.dts.Token;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.tsp.cms.CMSTimeStampedDataGenerator;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import stubs.pki.LocalPki;
import stubs.tsa.LocalTsa;

/** Verifying signed files and checking certificates, on files signed here with the project's signing classes. */
class DeSignVerifyTest {

    /**
     * The content is enveloped in the p7m, so these exact bytes appear inside the signed file; the
     * alteration test relies on finding them there with indexOf.
     */
    static final byte[] DATA = "contenuto da verificare".getBytes(StandardCharsets.UTF_8);
    /**
     * Static, so one directory is shared by all tests and holds every PKCS#12, PEM and output file
     * written here.
     */
    @TempDir static Path dir;
    static KeyPair caKey;
    static X509Certificate ca, user, expired, revoked, stranger;
    static String userP12, strangerP12;
    static File caPem;
    static LocalTsa tsa;
    static HttpServer crlServer;

    @BeforeAll
    static void setUp() throws Exception {
        // Registered once, before any key, certificate or CRL is built for the class.
        Security.addProvider(new BouncyCastleProvider());
        tsa = new LocalTsa("tsuser", "tspwd").start(0);
        caKey = LocalPki.rsa();
        ca = LocalPki.issue("CN=Test CA,O=Test,C=IT", caKey.getPublic(), null, caKey.getPrivate(),
                KeyUsage.keyCertSign | KeyUsage.cRLSign, null, null, 365);
        // Port 0 asks the system for a free port on the loopback address; the real port is read
        // back on the next line.
        crlServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The URL must exist before the certificates are issued, since issue() embeds it in each
        // one; the server only has to be started before a test reads the CRL.
        String crlUrl = "http://127.0.0.1:" + crlServer.getAddress().getPort() + "/ca.crl";
        KeyPair userKey = LocalPki.rsa();
        user = issue("CN=Mario Rossi,O=Test,C=IT", userKey, 30, crlUrl);
        // With days set to -1, notAfter is one day before now and notBefore one minute before now,
        // so the certificate is already expired when issued.
        expired = issue("CN=Piero Scaduto,O=Test,C=IT", LocalPki.rsa(), -1, crlUrl);
        revoked = issue("CN=Rita Revocata,O=Test,C=IT", LocalPki.rsa(), 30, crlUrl);
        // A CRL signed by the CA, valid for one day, that lists only the revoked certificate, with
        // a revocation time one second in the past.
        JcaX509v2CRLBuilder crl = new JcaX509v2CRLBuilder(ca, new Date());
        crl.setNextUpdate(new Date(System.currentTimeMillis() + 86400000L));
        crl.addCRLEntry(revoked.getSerialNumber(), new Date(System.currentTimeMillis() - 1000), CRLReason.keyCompromise);
        byte[] crlBytes = crl.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey.getPrivate())).getEncoded();
        // Every request to this path gets the same CRL bytes with an exact Content-Length.
        crlServer.createContext("/ca.crl", x -> {
            x.sendResponseHeaders(200, crlBytes.length);
            x.getResponseBody().write(crlBytes);
            x.close();
        });
        crlServer.start();
        KeyPair strangerKey = LocalPki.rsa();
        // Signed with its own key rather than the CA's, so no chain leads from it to any
        // certificate in the trust file.
        stranger = LocalPki.issue("CN=Ugo Estraneo,O=Altro,C=IT", strangerKey.getPublic(), null, strangerKey.getPrivate(),
                KeyUsage.nonRepudiation, null, null, 30);
        userP12 = dir.resolve("user.p12").toString();
        // The user's PKCS#12 carries the CA certificate as well; the stranger's carries only its
        // own certificate.
        LocalPki.writeP12(userP12, "user", "pwd", userKey.getPrivate(), user, ca);
        strangerP12 = dir.resolve("stranger.p12").toString();
        LocalPki.writeP12(strangerP12, "stranger", "pwd", strangerKey.getPrivate(), stranger);
        caPem = dir.resolve("ca.pem").toFile();
        // The trust file concatenates the CA and TSA certificates in PEM, so both signatures and
        // timestamps can chain to a trusted certificate.
        Files.write(caPem.toPath(), (LocalPki.pem(ca) + LocalPki.pem(tsa.getCertificate())).getBytes(StandardCharsets.US_ASCII));
    }

    @AfterAll
    static void tearDown() {
        tsa.stop();
        crlServer.stop(0);
    }

    /** A certificate of the test CA, for non-repudiation, with the CA's CRL address. */
    static X509Certificate issue(String dn, KeyPair kp, int days, String crlUrl) throws Exception {
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(ca, BigInteger.valueOf(now + dn.hashCode()),
                new Date(now - 60000L), new Date(now + days * 86400000L), new X500Principal(dn), kp.getPublic());
        b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.nonRepudiation));
        b.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] { new DistributionPoint(
                new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl))), null, null) }));
        return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey.getPrivate())));
    }

    /**
     * A new configuration on each call, trusting only the certificates in caPem.
     */
    static SignMessageVerifyCfg cfg() {
        SignMessageVerifyCfg cfg = new SignMessageVerifyCfg();
        cfg.setTrustedCA(caPem);
        return cfg;
    }

    /**
     * A new verifier for every file, so results from one decode never carry into the next.
     */
    static ISignMessageVerifier decode(byte[] signed) throws Exception {
        ISignMessageVerifier v = SignMessageVerifierFactory.getInstance().createISignMessageVerifier(cfg());
        v.decode(new ByteArrayInputStream(signed));
        return v;
    }

    @Test
    void verifiesGoodAlteredAndTimestampedP7m() throws Exception {
        CryptoDriver d = cadesDriver();
        // The timestamp is requested from the local TSA's RFC endpoint while signing.
        d.setTSServerCfg(tsServerCfg(tsa.getRfcUrl()));
        byte[] p7m = sign(userP12, d, DATA, false);
        ISignMessageVerifier v = decode(p7m);
        assertTrue(v.isValid(), Arrays.toString(v.getErrorMessages()));
        // A plain timestamped p7m is signed data and CAdES, but not a timestamped-data wrapper.
        assertTrue(v.isSignedDataFile() && v.isCadesCompliant() && !v.isTimeStampDataFile());
        SignatureInfo si = v.getSignerInfos()[0];
        assertEquals("Mario Rossi", si.getCName());
        assertEquals(user, si.getCertificate());
        // Allows two minutes between the signing time and now.
        assertTrue(Math.abs(si.getSigningTime().getTime() - System.currentTimeMillis()) < 120000L);
        assertTrue(si.getTimeStampToken().isVerified());
        TimeStampInfo tsi = v.getTimeStampInfo();
        assertEquals(tsa.getCertificate(), tsi.getCert());
        assertTrue(tsi.isValid() && tsi.getTimeStampDate() != null);
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        v.saveOriginalContent(content);
        assertArrayEquals(DATA, content.toByteArray());

        // Flipping the lowest bit of the first content byte leaves the structure readable but
        // breaks the message digest, so the verifier must report the content as altered.
        byte[] altered = p7m.clone();
        int at = indexOf(altered, DATA);
        altered[at] ^= 1;
        v = decode(altered);
        assertFalse(v.isValid());
        assertTrue(Arrays.toString(v.getErrorMessages()).contains("alterato"));
        // Raw unsigned bytes are neither valid nor signed data; the first error message must say
        // the format is not recognised.
        v = decode(DATA);
        assertFalse(v.isValid() || v.isSignedDataFile());
        assertTrue(v.getErrorMessages()[0].contains("non riconosciuto"));
    }

    @Test
    void verifiesTsdAndM7mOfAP7m() throws Exception {
        byte[] p7m = sign(userP12, cadesDriver(), DATA, false);
        File p7mFile = Files.write(dir.resolve("doc.txt.p7m"), p7m).toFile();
        // The token covers the SHA-256 digest of the whole p7m and is obtained from the TSA's form
        // endpoint with its credentials.
        Token token = new Client(tsa.getFormUrl(), "tsuser", "tspwd").getTSToken(MessageDigest.getInstance("SHA-256").digest(p7m));
        ByteArrayOutputStream m7m = new ByteArrayOutputStream();
        new MimeDocument(p7mFile, "doc.txt.p7m", token).writeTo(m7m);
        // Builds a TSD with the same token around the p7m, so both wrappers carry identical inner
        // content.
        byte[] tsd = new CMSTimeStampedDataGenerator().generate(token.getTimestampResponse().getTimeStampToken(), p7m).getEncoded();
        // Both wrappers must give the same results: saveOriginalContent yields the innermost data
        // and saveOriginalSignedContent the p7m inside the wrapper.
        for (byte[] file : new byte[][] { tsd, m7m.toByteArray() }) {
            ISignMessageVerifier v = decode(file);
            assertTrue(v.isValid(), Arrays.toString(v.getErrorMessages()));
            assertTrue(v.isTimeStampDataFile() && v.isSignedDataFile());
            assertEquals(tsa.getCertificate(), v.getTimeStampInfo().getCert());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            v.saveOriginalContent(out);
            assertArrayEquals(DATA, out.toByteArray());
            // Clears the buffer so the second save is compared on its own.
            out.reset();
            v.saveOriginalSignedContent(out);
            assertArrayEquals(p7m, out.toByteArray());
        }
    }

    @Test
    void certificateStatusBeforeAndAfterSigning() throws Exception {
        // Checks certificates alone, using the same trust file as the verifier.
        ICertVerifier cv = CertVerifierFactory.getInstance().createCertVerifier(cfg());
        SignatureInfo ok = new SignatureInfo(user);
        // Each SignatureInfo comes from a bare certificate with no decoded message, so the
        // message-verified flag is set by hand.
        ok.setMessageVerified(true);
        cv.checkCert(ok);
        assertTrue(ok.isVerified() && ok.isTrusted());
        assertEquals(0, ok.getCertificateStatus());
        SignatureInfo old = new SignatureInfo(expired);
        old.setMessageVerified(true);
        cv.checkCert(old);
        // The expired certificate gets status 7 and is not verified at the current date.
        assertEquals(7, old.getCertificateStatus());
        assertFalse(old.isVerified(new Date()));
        SignatureInfo rev = new SignatureInfo(revoked);
        rev.setMessageVerified(true);
        cv.checkCert(rev);
        // The revoked certificate gets status 2; its revocation is only known from the CRL served
        // on loopback.
        assertEquals(2, rev.getCertificateStatus());
        assertFalse(rev.isVerified(new Date()));
        SignatureInfo unknown = new SignatureInfo(stranger);
        cv.checkCert(unknown);
        assertFalse(unknown.isTrusted());
        assertTrue(unknown.getMessage(SignatureInfo.certTrust).contains("CA non attendibile"));
        // The TSA certificate is accepted as a timestamp certificate because it is in the trust
        // file; the user's certificate is refused for that role.
        cv.checkTSCert(tsa.getCertificate());
        assertThrows(GeneralSecurityException.class, () -> cv.checkTSCert(user));

        CryptoDriver checked = cadesDriver();
        // With the check enabled, the signer's certificate is validated against caPem before
        // signing, so the stranger's key cannot sign.
        checked.setCheckCertificateBeforeSignature(caPem.getPath(), null);
        assertNotNull(sign(userP12, checked, DATA, false));
        assertThrows(GeneralSecurityException.class, () -> sign(strangerP12, checked, DATA, false));
    }

    @Test
    void assemblesCaListFromSignedZip() throws Exception {
        // The zip holds two separately made CA certificates and one non-certificate entry, then is
        // signed as a p7m by the user.
        X509Certificate[] cas = new X509Certificate[2];
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(zip)) {
            for (int i = 0; i < cas.length; i++) {
                KeyPair kp = LocalPki.rsa();
                cas[i] = LocalPki.issue("CN=CA " + i + ",O=Elenco,C=IT", kp.getPublic(), null, kp.getPrivate(), KeyUsage.keyCertSign, null, null, 365);
                zos.putNextEntry(new ZipEntry("ca" + i + ".cer"));
                zos.write(cas[i].getEncoded());
            }
            zos.putNextEntry(new ZipEntry("leggimi.rtf"));
            zos.write("{\\rtf1}".getBytes(StandardCharsets.US_ASCII));
        }
        Path zipP7m = Files.write(dir.resolve("elenco.zip.p7m"), sign(userP12, cadesDriver(), zip.toByteArray(), false));
        Path signer = Files.write(dir.resolve("signer.cer"), user.getEncoded());
        Path wrong = Files.write(dir.resolve("wrong.cer"), stranger.getEncoded());
        Path out = dir.resolve("ca-list.pem");
        // Arguments are the signed zip, the expected signer's certificate and the output PEM path.
        CertListAssemblerDigitPA.main(new String[] { zipP7m.toString(), signer.toString(), out.toString() });
        Collection<? extends Certificate> pem;
        try (FileInputStream in = new FileInputStream(out.toFile())) {
            pem = CertificateFactory.getInstance("X.509").generateCertificates(in);
        }
        // Only requires that both listed CA certificates appear in the output.
        assertTrue(pem.containsAll(Arrays.asList(cas)));
        // Naming a signer certificate that does not chain to the trust file makes the run fail
        // with the untrusted-CA message.
        GeneralSecurityException e = assertThrows(GeneralSecurityException.class,
                () -> CertListAssemblerDigitPA.main(new String[] { zipP7m.toString(), wrong.toString(), out.toString() }));
        assertTrue(e.getMessage().contains("CA non attendibile"), e.getMessage());
    }

    /**
     * Returns the first offset where what occurs in in, checking each position with a copied
     * window. For the 23-byte DATA, i runs from 0 to in.length - 23. A missing pattern throws
     * AssertionError and fails the test.
     */
    static int indexOf(byte[] in, byte[] what) {
        for (int i = 0; i + what.length <= in.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(in, i, i + what.length), what)) {
                return i;
            }
        }
        throw new AssertionError("not found");
    }
}
