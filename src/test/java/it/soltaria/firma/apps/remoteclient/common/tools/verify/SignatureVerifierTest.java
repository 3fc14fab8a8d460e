/*
 * Builds a CAdES p7m with SigningTestSupport and a LocalPki certificate, plus a copy where one
 * letter of the enveloped text is changed. It checks SignatureVerifier on both files with CRL
 * download and OCSP turned off, then CheckSignature.isSigned on signed and on plain bytes.
 */
package it.soltaria.firma.apps.remoteclient.common.tools.verify;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.soltaria.firma.apps.remoteclient.common.tools.CheckSignature;
import it.soltaria.firma.apps.remoteclient.common.tools.verify.SignatureVerifierConfiguration.CrlDownload;
import it.soltaria.jades.cms.SigningTestSupport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.Security;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.pki.LocalPki;

/** 006's verifier and "already CAdES-signed?" check on a good and an altered p7m. */
class SignatureVerifierTest {

    @TempDir Path dir;

    @Test
    void verifiesGoodAndAlteredSignedFiles() throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        byte[] data = "documento da verificare".getBytes(StandardCharsets.UTF_8);
        KeyPair kp = LocalPki.rsa();
        X509Certificate cert = LocalPki.issue("CN=Mario Rossi,O=Test,C=IT", kp.getPublic(), null, kp.getPrivate(),
                KeyUsage.nonRepudiation, null, null, 30);
        byte[] good = SigningTestSupport.signCadesWithP12(dir, kp, cert, data);
        // ISO-8859-1 maps each byte to one char and back, so only the matched bytes change and the
        // enveloped content no longer matches its signed digest.
        byte[] altered = new String(good, StandardCharsets.ISO_8859_1).replace("documento", "Documento").getBytes(StandardCharsets.ISO_8859_1);
        File goodFile = Files.write(dir.resolve("good.txt.p7m"), good).toFile();
        File alteredFile = Files.write(dir.resolve("altered.txt.p7m"), altered).toFile();

        // With CRL download and OCSP off, verification makes no network calls.
        SignatureVerifier verifier = new SignatureVerifier(SignatureVerifierConfiguration.builder()
                .withCrlDownload(CrlDownload.NEVER).withOcsp(false).build());
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        assertTrue(verifier.verify(goodFile, content));
        assertTrue(verifier.isValid());
        // After a successful verification the first error entry is an empty string.
        assertEquals("", verifier.getErrorList().get(0));
        // Verifying with an output stream also extracts the enveloped content.
        assertArrayEquals(data, content.toByteArray());
        assertFalse(verifier.verify(alteredFile));
        assertFalse(verifier.isValid());
        // For the changed content the first error must mention "alterato".
        assertTrue(verifier.getErrorList().get(0).contains("alterato"), verifier.getErrorList().get(0));

        CheckSignature check = new CheckSignature();
        try {
            assertTrue(check.isSigned(good, "good.txt.p7m"));
            assertFalse(check.isSigned(data, "doc.txt"));
        } finally {
            // close runs in finally, so the checker is released even when an assertion fails.
            check.close();
        }
    }
}
