/*
 * Parses X.509 certificates from raw or Base64 bytes and computes SHA-256 digests of byte arrays,
 * streams and strings. The string forms encode the text with the platform default charset before
 * hashing.
 */
package it.soltaria.firma.apps.remoteclient.common.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;

public class CertificateUtils {

    public static X509Certificate parseCertificateBase64(String certificate) throws CertificateException {
        byte[] certByte = Base64.decodeBase64(certificate);

        return parseCertificate(certByte);
    }

    public static X509Certificate parseCertificate(byte[] certificate) throws CertificateException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");

        Certificate cert = cf.generateCertificate(
                new ByteArrayInputStream(certificate));
        // An X.509 factory yields X509Certificate objects, so the cast holds; malformed bytes
        // raise CertificateException inside generateCertificate instead.
        return (X509Certificate) cert;
    }

    public static byte[] sha256Digest(byte[] input) throws NoSuchAlgorithmException, IOException {
        InputStream is = new ByteArrayInputStream(input);
        try {

            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            int read = 0;
            // The buffer is as long as the input, so a 100-byte array is hashed in one update, and
            // the next read returns -1. For an empty array the first read returns -1, and the
            // result is the digest of no data.
            byte[] message = new byte[input.length];
            while ((read = is.read(message))
                    != -1) {
                sha.update(message, 0, read);
            }
            return sha.digest();

        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    public static byte[] sha256Digest(InputStream s) throws NoSuchAlgorithmException, IOException {
        InputStream is = s;
        try {

            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            int read = 0;
            byte[] message = new byte[8912];
            while ((read = is.read(message))
                    != -1) {
                sha.update(message, 0, read);
            }
            return sha.digest();

        } finally {
            // The caller's stream is closed here even when reading fails, so it can't be reused
            // afterwards.
            IOUtils.closeQuietly(is);
        }
    }

    public static byte[] sha256digest(String string) throws NoSuchAlgorithmException, IOException {
        return sha256Digest(string.getBytes());
    }

    public static String sha256digestB64(String string) throws NoSuchAlgorithmException, IOException {
        // The 32-byte digest encodes to 44 Base64 characters, and trim drops any trailing line
        // break the encoder adds.
        return Base64.encodeBase64String(sha256Digest(string.getBytes())).trim();
    }
}
