/*
 * Signing engine backed by a PKCS#12 file opened with a password. open loads the keystore and
 * readCerts caches every alias's certificate and subject CN. getSigningCertificate picks one alias
 * by CN, key label or KeyUsage, remembers it in keyID, and runs the Driver's optional certificate
 * check. getSigningKey and getSigningCertificateChain then use that remembered alias. close drops
 * all cached state. HardwareEngine reuses all of this on a PKCS#11 keystore.
 */
package it.soltaria.jades.crypto;

import it.soltaria.jades.cert.X509CertHelper;
import it.metaware.JDesign.DeSignCertInfo;
import it.metaware.JDesign.JCertChecker;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class SoftwareEngine implements CryptoEngine {

    private static final org.apache.log4j.Logger logger = Logger.getLogger(SoftwareEngine.class);

    /**
     * Set as the default encryption algorithm by the constructor.
     */
    private static final String TRIPLE_DES_OID = "1.3.6.1.4.1.4929.1.6";
    private DERObjectIdentifier encryptionAlgorithmID;

    private String password;
    private String pathname;
    private boolean open;



    protected KeyStore ks;

    /**
     * Filled by readCerts and nulled by close. Index i here is the CN of signingCerts[i].
     */
    private String[] signingCNs;

    private X509Certificate[] signingCerts;

    /**
     * Maps subject CN to alias. When two certificates share a CN, the alias enumerated last wins.
     */
    private HashMap<String, String> mapCnCerts;

    /**
     * Alias chosen by the first successful certificate lookup. While it is non-null,
     * getSigningCertificate returns that certificate for any Driver, until close resets it.
     */
    private String keyID;

    protected X509Certificate signingCert;



    /**
     * setPathname runs first, so a null path throws before anything else is stored.
     */
    public SoftwareEngine(String password, String pathname) {
        setPathname(pathname);
        setPassword(password);
        setEncryptionAlgorithmID(new AlgorithmIdentifier(TRIPLE_DES_OID));
    }

    public SoftwareEngine() {
        this("", "");
    }

    protected void setPassword(String password) {
        this.password = password;
    }


    public String getPassword() {
        return password;
    }


    protected void setPathname(String pathname) {
        if (pathname == null)
            throw new NullPointerException("P12 path non valorizzato");
        this.pathname = pathname;
    }


    public String getPathname() {
        return pathname;
    }



    public int getEngineType() {
        return CryptoEngine.SW_TYPE;
    }


    public Provider getProvider() {
        return Security.getProvider("BC");
    }



    public synchronized void open() throws GeneralSecurityException, IOException {

        logger.debug("engine opening...");

        ks = KeyStore.getInstance("PKCS12");
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(pathname);
            // The password is also reused later to read the private key in getSigningKey.
            ks.load(fis, password.toCharArray());
        } catch (IOException ie) {
            // An IOException caused by a GeneralSecurityException is reported as a wrong password.
            // Other I/O failures, such as a missing file, propagate unchanged.
            Throwable t = ie.getCause();
            if (t != null && t instanceof GeneralSecurityException)
                throw new GeneralSecurityException("password del P12 errata", t);
            else
                throw ie;
        } finally {
            // A failure while closing the stream is ignored, so it cannot hide the load result.
            if (fis != null) try {
                fis.close();
            } catch (IOException ie) {
            }
        }
        // Runs before open is set, so a failure in readCerts leaves the engine closed.
        readCerts();
        open = true;
        logger.debug("engine open");
    }

    public synchronized void close() throws GeneralSecurityException {
        ks = null;
        mapCnCerts = null;
        signingCerts = null;
        signingCNs = null;
        keyID = null;
        open = false;
        logger.debug("engine closed");
    }


    protected void setOpen(boolean b) {
        open = b;
    }

    public synchronized boolean isOpen() {
        return open;
    }




    /**
     * A null argument is ignored and the previous OID is kept.
     */
    protected void setEncryptionAlgorithmID(AlgorithmIdentifier algorithmID) {
        if (algorithmID != null)
            this.encryptionAlgorithmID = algorithmID.getObjectId();
    }

    protected DERObjectIdentifier getEncryptionAlgorithmID() {
        return encryptionAlgorithmID;
    }



    /**
     * Tries three strategies in order, and only the first that applies is used. If a CN is given,
     * a failed CN match throws without falling back to the key label or the scan. A key label
     * likewise throws without scanning. Each success stores the alias in keyID before returning.
     */
    protected synchronized X509Certificate getSigningCertificateInner(Driver driver) throws GeneralSecurityException {

        String tmpID = null;
        X509Certificate jCert = null;

        if (driver.getSigningCN() != null) {

            logger.debug("ricerca cert con CN=" + driver.getSigningCN());
            if (mapCnCerts.containsKey(driver.getSigningCN())) {
                tmpID = mapCnCerts.get(driver.getSigningCN());
                jCert = (X509Certificate) ks.getCertificate(tmpID);
                if (matchCertKU(jCert, driver)) {
                    logger.debug("impostato cert: " + tmpID);
                    keyID = tmpID;
                    logger.debug("SigningCertificate chain: " + ks.getCertificateChain(keyID));

                    return jCert;
                } else
                    throw new CertificateException("nessun certificato trovato: CN e KeyUsage non compatibili");
            } else {
                throw new CertificateException("nessun certificato trovato con il CN richiesto");
            }
        }

        if (driver.getKeyLabel() != null) {
            logger.debug("ricerca cert con alias=" + driver.getKeyLabel());
            jCert = (X509Certificate) ks.getCertificate(driver.getKeyLabel());
            if (jCert == null)
                throw new CertificateException("nessun certificato trovato con l'alias richiesto: " + driver.getKeyLabel());
            if (matchCertKU(jCert, driver)) {
                this.keyID = driver.getKeyLabel();
                logger.debug("impostato cert: " + keyID);
                logger.debug("SigningCertificate chain: " + ks.getCertificateChain(keyID));
                return jCert;
            } else
                throw new CertificateException("nessun certificato trovato: Key Alias e KeyUsage non compatibili");
        }

        // With neither CN nor label set, the first cached certificate in alias enumeration order
        // that has the required KeyUsage bit is chosen.
        logger.debug("ricerca cert con KeyUsage: dim. signingCerts: " + signingCerts.length);
        for (int k = 0; k < signingCerts.length; k++) {
            jCert = signingCerts[k];
            if (matchCertKU(jCert, driver)) {
                // The alias is recovered from the keystore, because signingCerts holds only
                // certificates.
                this.keyID = ks.getCertificateAlias(jCert);
                logger.debug("impostato cert: " + keyID);
                logger.debug("SigningCertificate chain: " + ks.getCertificateChain(keyID));
                return jCert;
            } else {
                logger.debug("saltato cert: " + ks.getCertificateAlias(jCert));
            }
        }

        throw new CertificateException("nessun certificato trovato con il KeyUsage richiesto");
    }




    /**
     * Only the first lookup runs selection and checkCert. Later calls return the cached alias's
     * certificate without consulting the Driver.
     */
    public synchronized X509Certificate getSigningCertificate(Driver driver) throws GeneralSecurityException {

        logger.debug("start getSigningCertificate...");
        checkOpen();

        if (keyID != null) {
            logger.debug("recupero il certificato dalla cache");
            return (X509Certificate) ks.getCertificate(keyID);
        }


        X509Certificate ret = getSigningCertificateInner(driver);

        checkCert(driver, ret);

        return ret;
    }

    /**
     * Skipped when the Driver has no checker. Any non-zero error code from the checker aborts with
     * its message.
     */
    protected synchronized void checkCert(Driver driver, X509Certificate cert) throws CertificateException {

        final JCertChecker jcc = driver.getCertChecker();
        if (jcc != null) {
            logger.info("Before Sign Certificate check");
            DeSignCertInfo info = jcc.checkCert(cert);
            logger.info(info.getNotAfter());
            logger.info(info.getSubject());
            String errMsg = info.getErrorMessage();
            int errorCode = info.getErrorCode();
            if (errorCode == 0) {
                logger.info("Check Certificate: OK");
            } else {
                logger.error("Check Certificate: " + errMsg);
                throw new CertificateException("Error validating certificate:" + errMsg);
            }
        }

    }


    /**
     * Reads the key at the alias chosen by an earlier getSigningCertificate call, using the
     * keystore password.
     */
    public synchronized PrivateKey getSigningKey(Driver driver) throws GeneralSecurityException {
        checkOpen();
        return (PrivateKey) ks.getKey(keyID, password.toCharArray());
    }

    public synchronized Enumeration<String> getSigningIDs() throws GeneralSecurityException {
        checkOpen();
        return ks.aliases();
    }

    public synchronized X509Certificate[] getSigningCertificates() throws GeneralSecurityException {
        checkOpen();
        // Returns the cached array itself, not a copy.
        return signingCerts;
    }

    public String[] getSigningCNs() throws GeneralSecurityException {
        checkOpen();
        return signingCNs;
    }

    private void checkOpen() throws GeneralSecurityException {
        if (!open)
            throw new GeneralSecurityException("Open della Crypto Engine non effettuata");
    }


    /**
     * Needs ks to be loaded; both open methods set it first. Each alias adds one entry to each
     * list, so the two arrays stay index-aligned. Each entry is cast to X509Certificate.
     */
    protected void readCerts() throws GeneralSecurityException {
        String alias = null;
        String certCN = null;
        X509Certificate jCert = null;


        mapCnCerts = new HashMap<String, String>(8);

        List<String> certCNs = new ArrayList<String>();
        List<X509Certificate> ksCerts = new ArrayList<X509Certificate>();

        logger.debug("KeyStore has aliases: " + ks.aliases().hasMoreElements());
        for (Enumeration<String> e = ks.aliases(); e.hasMoreElements(); ) {
            alias = e.nextElement();
            jCert = (X509Certificate) ks.getCertificate(alias);
            ksCerts.add(jCert);
            certCN = new X509CertHelper(jCert).getSubjectCN();
            mapCnCerts.put(certCN, alias);
            certCNs.add(certCN);
        }
        signingCNs = certCNs.toArray( new String[0]);
        signingCerts = ksCerts.toArray( new X509Certificate[0] );
    }



    private boolean matchCertKU(X509Certificate c, Driver d) {
        if (c == null) return false;
        // Certificates without a KeyUsage extension never match. For example, LEGAL_SIGNATURE
        // tests bit 1, while SMIME_SIGNATURE tests bit 0.
        if (c.getKeyUsage() == null) return false;
        // KeyUsage bit 1 = nonRepudiation, bit 0 = digitalSignature
        final int keyUsageIdx = d.getSignatureType() == Driver.LEGAL_SIGNATURE ? 1 : 0;
        return c.getKeyUsage()[keyUsageIdx];

    }

    /**
     * If no alias is chosen yet, selection runs first through getSigningCertificate, which also
     * enforces checkOpen and the certificate check.
     */
    public Certificate[] getSigningCertificateChain(Driver dr) throws GeneralSecurityException {        
        if (keyID == null)
          getSigningCertificate(dr);
  
        if (keyID !=null)
          return ks.getCertificateChain(keyID);
        else
          return null;
    }

}
