/*
 * Small local PKI for the stand-in servers (stubs.tsa, stubs.ocsp) and the tests: RSA keys and
 * X.509 certificates made at run time with BouncyCastle. Not part of the product.
 */
package stubs.pki;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class LocalPki {

    private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

    private LocalPki() {
    }

    public static KeyPair rsa() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        return kpg.generateKeyPair();
    }

    /**
     * Issues a certificate valid from a minute ago for the given days (negative: already expired).
     *
     * @param issuer issuer certificate, or null for a self-signed one (then a CA)
     * @param keyUsage KeyUsage bits (0: none)
     * @param eku extended key usage (critical), or null
     * @param ocspUrl OCSP address for the AIA extension, or null
     */
    public static X509Certificate issue(String dn, PublicKey key, X509Certificate issuer, PrivateKey issuerKey,
            int keyUsage, KeyPurposeId eku, String ocspUrl, int days) throws Exception {
        long now = System.currentTimeMillis();
        X500Name subject = new X500Name(dn);
        X500Name issuerName = issuer == null ? subject : X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded());
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuerName,
                BigInteger.valueOf(SERIAL.incrementAndGet()), new Date(now - 60000L),
                new Date(now + days * 86400000L), subject, key);
        if (issuer == null) {
            b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        }
        if (keyUsage != 0) {
            b.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
        }
        if (eku != null) {
            b.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(eku));
        }
        if (ocspUrl != null) {
            b.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
                    AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, ocspUrl)));
        }
        return new JcaX509CertificateConverter().getCertificate(
                b.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
    }

    /** Writes a PKCS#12 file holding the key with its chain under the alias. */
    public static void writeP12(String path, String alias, String password, PrivateKey key, Certificate... chain) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry(alias, key, password.toCharArray(), chain);
        try (OutputStream out = new FileOutputStream(path)) {
            ks.store(out, password.toCharArray());
        }
    }

    public static String pem(Certificate cert) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("-----BEGIN CERTIFICATE-----\n".getBytes());
        out.write(Base64.getMimeEncoder(64, "\n".getBytes()).encode(cert.getEncoded()));
        out.write("\n-----END CERTIFICATE-----\n".getBytes());
        return out.toString("US-ASCII");
    }
}
