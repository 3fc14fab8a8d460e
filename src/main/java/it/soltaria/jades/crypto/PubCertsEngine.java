/*
 * Wraps a fixed list of public certificates as a CryptoEngine that never holds private keys. The
 * engine is always open, and open and close do nothing. getSigningCertificate scans the list for
 * the KeyUsage bit the Driver's signature type requires. Key, alias, CN and chain lookups throw
 * UnsupportedOperationException.
 */
package it.soltaria.jades.crypto;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class PubCertsEngine implements CryptoEngine {


    /**
     * Keeps the constructor's order, which decides which certificate getSigningCertificate returns
     * first.
     */
    private List<X509Certificate> certList = new ArrayList<X509Certificate>();

    public PubCertsEngine(X509Certificate cert) {
        certList.add(cert);
    }

    public PubCertsEngine(X509Certificate[] certs) {
        for (X509Certificate x509Certificate : certs) {
            certList.add(x509Certificate);
        }
    }

    public void close() throws GeneralSecurityException {
    }

    public int getEngineType() {
        return CryptoEngine.SW_TYPE;
    }

    public String getPassword() {
        return null;
    }

    public String getPathname() {
        return null;
    }

    public Provider getProvider() {
        // Security.getProvider returns null if no provider named "BC" is installed.
        return Security.getProvider("BC");
    }



    public X509Certificate getSigningCertificate(Driver driver) throws GeneralSecurityException {
        // isOpen always returns true here, so the open branch below is never taken.
        final int keyUsageIdx;
        if (!isOpen()) {
            if (driver.isBatchMode()) {
                throw new GeneralSecurityException("Open della Crypto Engine non effettuata");
            } else {
                try {
                    open();
                } catch (IOException ioe) {
                    throw new GeneralSecurityException("Error opening engine", ioe);
                }
            }
        }

        // KeyUsage bit 1 = nonRepudiation, bit 0 = digitalSignature
        keyUsageIdx = driver.getSignatureType() == Driver.LEGAL_SIGNATURE ? 1 : 0;

        X509Certificate jCert = null;
        // Returns the first certificate in list order whose required bit is set. For
        // LEGAL_SIGNATURE it tests index 1, so a certificate with only digitalSignature is
        // skipped. Certificates without a KeyUsage extension are never chosen.
        for (int k = 0; k < certList.size(); k++) {
            jCert = certList.get(k);
            if (jCert.getKeyUsage() != null) {
                if (jCert.getKeyUsage()[keyUsageIdx])
                    return jCert;
            }
        }
        // Also reached when the list is empty.
        throw new CertificateException("nessun certificato trovato con il KeyUsage richiesto");
    }

    public X509Certificate[] getSigningCertificates() throws GeneralSecurityException {
        // Each call builds a new array, so changes to it do not reach certList.
        return certList.toArray(new X509Certificate[0]);
    }

    public PrivateKey getSigningKey(Driver driver) throws GeneralSecurityException {
        throw new UnsupportedOperationException("This 'CryptoEngine' does not hold PrivateKeys");
    }

    public boolean isOpen() {
        return true;
    }

    public void open() throws GeneralSecurityException, IOException {
    }

    public Enumeration<String> getSigningIDs() throws GeneralSecurityException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String[] getSigningCNs() throws GeneralSecurityException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public X509Certificate[] getSigningCertificateChain(Driver dr) throws GeneralSecurityException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
