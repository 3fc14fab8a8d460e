package it.soltaria.jades.cms;

import it.soltaria.jades.crypto.SoftwareEngine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.X509Certificate;

import stubs.pki.LocalPki;

/** Shared setup of the signing tests: CAdES p7m signed through SoftwareEngine with a PKCS#12 made by the tests. */
public final class SigningTestSupport {

    private SigningTestSupport() {
    }

    /** CAdES (signature type 2) with the signing time. */
    public static CryptoDriver cadesDriver() {
        CryptoDriver d = new CryptoDriver();
        d.setSignatureType(2);
        d.setAddSigningTime(true);
        return d;
    }

    /** Signs with the engine of the given PKCS#12 (password "pwd"); input is bytes, or a stream when asStream. */
    public static byte[] sign(String path, CryptoDriver d, byte[] in, boolean asStream) throws Exception {
        SoftwareEngine engine = new SoftwareEngine("pwd", path);
        engine.open();
        ISignMessage sm = SignMessageFactory.getInstance().createISignMessage(d, engine);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (asStream) {
            sm.setInputStream(new ByteArrayInputStream(in));
        } else {
            sm.setInputByte(in);
        }
        sm.setOutputStream(out);
        sm.encode(d);
        engine.close();
        return out.toByteArray();
    }

    /** A CAdES p7m (signature type 2, no signing time) of the data, with the key and certificate kept in dir/k.p12. */
    public static byte[] signCadesWithP12(Path dir, KeyPair kp, X509Certificate cert, byte[] data) throws Exception {
        String p12 = dir.resolve("k.p12").toString();
        LocalPki.writeP12(p12, "k", "pwd", kp.getPrivate(), cert);
        CryptoDriver d = new CryptoDriver();
        d.setSignatureType(2);
        return sign(p12, d, data, false);
    }
}
