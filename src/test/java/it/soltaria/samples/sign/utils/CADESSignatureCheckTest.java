package it.soltaria.samples.sign.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import it.soltaria.jades.cms.SigningTestSupport;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.pki.LocalPki;

/** "Is it already CAdES?" on a CAdES p7m, a plain PKCS#7 and an unsigned file. */
class CADESSignatureCheckTest {

    @TempDir Path dir;

    @Test
    void tellsCadesFromPlainSignedAndUnsigned() throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        byte[] data = "documento".getBytes(StandardCharsets.UTF_8);
        KeyPair kp = LocalPki.rsa();
        X509Certificate cert = LocalPki.issue("CN=Mario Rossi,O=Test,C=IT", kp.getPublic(), null, kp.getPrivate(),
                KeyUsage.nonRepudiation, null, null, 30);
        byte[] cades = SigningTestSupport.signCadesWithP12(dir, kp, cert, data);
        // plain PKCS#7: no signing-certificate attribute
        CMSSignedDataGenerator g = new CMSSignedDataGenerator();
        g.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", kp.getPrivate(), cert));
        g.addCertificates(new JcaCertStore(Arrays.asList(cert)));
        byte[] plain = g.generate(new CMSProcessableByteArray(data), true).getEncoded();

        CADESSignatureCheck check = new CADESSignatureCheck();
        assertEquals(2, check.isSigned(cades, "doc.txt.p7m"));
        assertEquals(1, check.isSigned(plain, "doc.txt.p7m"));
        assertEquals(0, check.isSigned(data, "doc.txt"));
    }
}
