package it.soltaria.jades.ocsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.List;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import it.metaware.JDesign.JCertChecker;
import stubs.ocsp.LocalOcspResponder;
import stubs.pki.LocalPki;

/** OCSP check against the local responder: good and revoked certificates, by OCSPHandler and JCertChecker. */
class OCSPHandlerTest {

    @Test
    void goodCertificatePassesAndRevokedFails(@TempDir Path dir) throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        KeyPair ca = LocalPki.rsa();
        X509Certificate caCert = LocalPki.issue("CN=Test CA,C=IT", ca.getPublic(), null, ca.getPrivate(),
                KeyUsage.keyCertSign | KeyUsage.cRLSign, null, null, 30);
        LocalOcspResponder responder = new LocalOcspResponder(caCert, ca.getPrivate()).start(0);
        try {
            KeyPair k = LocalPki.rsa();
            X509Certificate good = LocalPki.issue("CN=Good,C=IT", k.getPublic(), caCert, ca.getPrivate(),
                    KeyUsage.nonRepudiation, null, responder.getUrl(), 30);
            X509Certificate revoked = LocalPki.issue("CN=Revoked,C=IT", k.getPublic(), caCert, ca.getPrivate(),
                    KeyUsage.nonRepudiation, null, responder.getUrl(), 30);
            responder.revoke(revoked.getSerialNumber());
            OCSPHandler handler = new OCSPHandler(good, caCert);
            assertTrue(handler.checkOcsp());
            assertNotNull(handler.createOtherRevocationInfoFormat());
            assertFalse(new OCSPHandler(revoked, caCert).checkOcsp());
            // the JDK's PKIX check behind JCertChecker asks over HTTP GET
            Path caPem = dir.resolve("ca.pem");
            Files.writeString(caPem, LocalPki.pem(caCert));
            JCertChecker checker = new JCertChecker(0);
            checker.addCACertsPEM(caPem.toString());
            assertEquals(List.of(0, 5128), List.of(checker.checkCert(good).getErrorCode(), checker.checkCert(revoked).getErrorCode()));
            // a response checked against another issuer's key is not trusted
            KeyPair other = LocalPki.rsa();
            X509Certificate otherCa = LocalPki.issue("CN=Test CA,C=IT", other.getPublic(), null, other.getPrivate(),
                    KeyUsage.keyCertSign, null, null, 30);
            assertFalse(new OCSPHandler(good, otherCa).checkOcsp());
        } finally {
            responder.stop();
        }
    }
}
