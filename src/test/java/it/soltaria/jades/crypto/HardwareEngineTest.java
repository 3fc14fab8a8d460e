/*
 * Signs a CAdES message through HardwareEngine on a SoftHSM2 token and checks wrong-PIN handling.
 * Before any test runs, token() writes the SoftHSM2 configuration named by SOFTHSM2_CONF, creates
 * a token with softhsm2-util and reads its slot from the tool's output. It then stores a software
 * RSA key and self-signed certificate on that token through a separate SunPKCS11 provider. The
 * tests open HardwareEngine on the same library, slot and PIN, verify the resulting p7m
 * independently with BouncyCastle, and close the engine in finally blocks.
 */
package it.soltaria.jades.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.soltaria.jades.cms.CryptoDriver;
import it.soltaria.jades.cms.ISignMessage;
import it.soltaria.jades.cms.SignMessageFactory;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.AuthProvider;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.login.LoginException;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Signs on a softhsm2 token. Surefire sets SOFTHSM2_CONF; the token, key and certificate are made
 * here, and the p7m is left next to that file (signed.p7m).
 */
class HardwareEngineTest {

    /**
     * Used both by the setup provider and by every HardwareEngine, so both reach the same token.
     */
    static final String LIB = "/usr/lib/softhsm/libsofthsm2.so";
    static final String PIN = "1234";
    /**
     * Assigned by softhsm2-util at token creation and read from its output.
     */
    static int slot;
    static X509Certificate cert;
    /**
     * The environment variable must name this file; its parent directory also holds the token
     * store and signed.p7m.
     */
    static Path conf;

    @BeforeAll
    static void token() throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        conf = Paths.get(System.getenv("SOFTHSM2_CONF"));
        Files.createDirectories(conf.getParent());
        // A fresh token directory on every run, so init-token with --free has an unused slot to
        // take.
        Path tokens = Files.createTempDirectory(conf.getParent(), "softhsm-tokens");
        // Written before softhsm2-util runs, because the tool reads this configuration to find the
        // token directory.
        Files.write(conf, ("directories.tokendir = " + tokens + "\nobjectstore.backend = file\n").getBytes());
        // Creates the token with the user PIN used by the tests and a separate SO PIN.
        Process p = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", "jades",
                "--pin", PIN, "--so-pin", "5678").redirectErrorStream(true).start();
        // stderr is merged and all output is read before waitFor, so the process cannot block on a
        // full pipe.
        String out = new String(p.getInputStream().readAllBytes());
        // Captures the slot the tool reports; on failure the assertion message shows its full
        // output.
        Matcher m = Pattern.compile("reassigned to slot (\\d+)").matcher(out);
        assertTrue(p.waitFor() == 0 && m.find(), out);
        slot = Integer.parseInt(m.group(1));

        // The key is generated in software and imported, so the test knows the certificate that
        // verify() must accept.
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair kp = kpg.generateKeyPair();
        X500Name dn = new X500Name("CN=Mario Rossi,O=Test,C=IT");
        // Self-signed with serial 1, valid from one minute ago for one day.
        JcaX509v3CertificateBuilder cb = new JcaX509v3CertificateBuilder(dn, BigInteger.ONE,
                new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 86400000L), dn, kp.getPublic());
        cb.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
        cert = new JcaX509CertificateConverter().getCertificate(
                cb.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));

        // A configuration string starting with "--" is read inline; this provider is used only for
        // setup and is not added to Security.
        AuthProvider setup = (AuthProvider) Security.getProvider("SunPKCS11")
                .configure("--name=setup\nlibrary=" + LIB + "\nslot=" + slot);
        KeyStore ks = KeyStore.getInstance("PKCS11", setup);
        // Loading with the PIN logs in, so the key and certificate can be stored; PKCS#11 needs no
        // entry password.
        ks.load(null, PIN.toCharArray());
        ks.setKeyEntry("firma", kp.getPrivate(), null, new Certificate[] { cert });
        // Logs out so the engines under test perform their own login.
        setup.logout();
    }

    @Test
    void signsCadesOnToken() throws Exception {
        byte[] data = "contenuto da firmare".getBytes(StandardCharsets.UTF_8);
        HardwareEngine engine = new HardwareEngine(PIN, LIB, slot);
        engine.open();
        ByteArrayOutputStream p7m = new ByteArrayOutputStream();
        try {
            CryptoDriver driver = new CryptoDriver();
            ISignMessage msg = SignMessageFactory.getInstance().createISignMessage(driver, engine);
            msg.setInputByte(data);
            msg.setOutputStream(p7m);
            // A default CryptoDriver.
            msg.encode(driver);
        } finally {
            engine.close();
        }
        // Leaves the p7m beside the configuration file for inspection after the run.
        Files.write(conf.resolveSibling("signed.p7m"), p7m.toByteArray());
        CMSSignedData sd = new CMSSignedData(p7m.toByteArray());
        SignerInformation si = (SignerInformation) sd.getSignerInfos().getSigners().iterator().next();
        // Verifies the signer info with the certificate made in setup, independent of the
        // project's verifier.
        assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(cert)));
        // The content must be attached and equal to the input.
        assertArrayEquals(data, (byte[]) sd.getSignedContent().getContent());
    }

    @Test
    void wrongPinIsRefused() throws Exception {
        // A wrong PIN fails open() with a LoginException carrying this exact message.
        LoginException e = assertThrows(LoginException.class, () -> new HardwareEngine("0000", LIB, slot).open());
        assertEquals("PIN del dispositivo errato", e.getMessage());
        // A retry with the right PIN registers and uses its own provider.
        HardwareEngine retry = new HardwareEngine(PIN, LIB, slot);
        retry.open();
        try {
            // The engine's provider must be the instance registered in Security under its own
            // name.
            assertSame(retry.getProvider(), Security.getProvider(retry.getProvider().getName()));
        } finally {
            retry.close();
        }
    }
}
