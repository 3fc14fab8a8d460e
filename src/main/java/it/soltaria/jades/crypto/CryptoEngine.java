/*
 * Declares what a signing engine must offer: it is opened and closed, and while open it supplies a
 * signing certificate, its chain and its private key, each chosen through a Driver. getEngineType
 * reports HW_TYPE or SW_TYPE, and getProvider gives the security provider to use with what the
 * engine returns.
 */
package it.soltaria.jades.crypto;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

public interface CryptoEngine {

    public static final int HW_TYPE = 0;
    
    public static final int SW_TYPE = 1;


    public String getPassword();

    public String getPathname();

    public void open() throws GeneralSecurityException, IOException;

    public void close() throws GeneralSecurityException;

    public boolean isOpen();


    Provider getProvider();

    public int getEngineType();


    public Enumeration<String> getSigningIDs() throws GeneralSecurityException;


    public String[] getSigningCNs() throws GeneralSecurityException;


    public X509Certificate[] getSigningCertificates() throws GeneralSecurityException;


    /**
     * The Driver holds the selection criteria, such as signature type, CN or key label, that the
     * implementations shown use to pick the certificate.
     */
    public X509Certificate getSigningCertificate(Driver dr) throws GeneralSecurityException;


    public Certificate[] getSigningCertificateChain(Driver dr) throws GeneralSecurityException;
    
    public PrivateKey getSigningKey(Driver dr) throws GeneralSecurityException;

}
