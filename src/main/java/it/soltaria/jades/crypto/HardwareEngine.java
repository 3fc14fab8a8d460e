/*
 * Opens a PKCS#11 token as a signing engine. It builds a SunPKCS11 provider for the library path
 * and slot, registers it globally, and loads the token keystore with the PIN into the inherited ks
 * field. Certificate lookup, CN caching and key retrieval then run unchanged from SoftwareEngine
 * against that keystore. Login failures become LoginExceptions, with distinct messages for a
 * locked or a wrong PIN. close clears the inherited state, logs out and deregisters the provider.
 */
package it.soltaria.jades.crypto;

import it.soltaria.jades.crypto.pkcs11.PKCS11ConfigFactoryBean;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;

import javax.security.auth.login.LoginException;

import org.apache.log4j.Logger;

import java.security.AuthProvider;

public class HardwareEngine extends SoftwareEngine {

    private static final org.apache.log4j.Logger logger = Logger.getLogger(HardwareEngine.class);


    /**
     * Left at 0 when the two-argument constructor is used.
     */
    private int slotNumber;

    private AuthProvider pkcs11Prov;

    public HardwareEngine(String pin, String libPath, int slotNumber) {
        super(pin, libPath);
        this.slotNumber = slotNumber;
    }

    public HardwareEngine(String pin, String libPath) {
        super(pin, libPath);
    }

    /**
     * Delegates with an empty library path and then always throws, so no instance can be built
     * from a password alone.
     */
    public HardwareEngine(String password) {
        this(password, "");
        throw new UnsupportedOperationException("modalita' non supportata");
    }


    public int getEngineType() {
        return CryptoEngine.HW_TYPE;
    }

    public synchronized void open() throws GeneralSecurityException, IOException {

        // The pathname inherited from SoftwareEngine holds the PKCS#11 library path here.
        PKCS11ConfigFactoryBean p11conf = new PKCS11ConfigFactoryBean(getPathname(), "JADES", slotNumber);
        // A configure argument starting with "--" makes SunPKCS11 treat the rest as inline
        // configuration text rather than a file name. The bean's stream bytes are decoded with the
        // platform charset.
        pkcs11Prov = (AuthProvider) Security.getProvider("SunPKCS11").configure("--" + new String(p11conf.getAsInputStream().readAllBytes()));
        Security.addProvider(pkcs11Prov);
        logger.debug("registrato Provider P11: " + pkcs11Prov.getName());
        boolean loaded = false;
        try {
            logger.debug("initialiazing KeyStore...");

            ks = KeyStore.getInstance("PKCS11");
            // For a PKCS#11 keystore the stream is null and the password is the token PIN, so a
            // wrong PIN surfaces here as an IOException.
            ks.load(null, this.getPassword().toCharArray());
            loaded = true;
        } catch (KeyStoreException ke) {
            throw new GeneralSecurityException("dispositivo non inserito", ke);
        } catch (IOException ie) {
            // Unwraps the IOException's cause chain down to the token's PKCS11Exception, then
            // matches its message to report a locked PIN, a wrong PIN or a generic login error. A
            // LoginException without that cause is rethrown as is, and any other cause rethrows
            // the original IOException.
            Throwable t = ie.getCause();
            // On JDK 9+ the LoginException is wrapped in an UnrecoverableKeyException.
            if (t instanceof UnrecoverableKeyException) t = t.getCause();
            if (t != null && t instanceof LoginException) {
                if (t.getCause() != null && t.getCause().getClass().getName().equals("sun.security.pkcs11.wrapper.PKCS11Exception")) {
                    t = t.getCause();
                    if (t.getMessage().indexOf("CKR_PIN_LOCKED") != -1)
                        throw new LoginException("PIN del dispositivo bloccato");
                    else if (t.getMessage().indexOf("CKR_PIN_INCORRECT") != -1)
                        throw new LoginException("PIN del dispositivo errato");
                    else
                        throw new LoginException("Errore nel login al dispositivo: " + t.getMessage());
                } else {
                    throw (LoginException) t;
                }
            } else {
                throw ie;
            }
        } finally {
            // Runs on every failed load, so a failed open logs out and leaves no P11 provider
            // registered. A logout failure is only logged, so the original exception still
            // propagates.
            if (!loaded) {
                try {
                    pkcs11Prov.logout();
                } catch (LoginException le) {
                    logger.debug("logout P11 non riuscito: " + le.getMessage());
                }
                Security.removeProvider(pkcs11Prov.getName());
                pkcs11Prov = null;
            }
        }
        // Fills the inherited CN and certificate caches from the token. isOpen becomes true only
        // after that succeeds.
        readCerts();
        this.setOpen(true);
    }


    public Provider getProvider() {
        return pkcs11Prov;
    }


    /**
     * super.close clears the cached keystore state first. The null check covers an engine that was
     * never opened or whose open failed.
     */
    public void close() throws GeneralSecurityException {
        super.close();
        if (pkcs11Prov != null) {
            pkcs11Prov.logout();
            Security.removeProvider(pkcs11Prov.getName());
            pkcs11Prov = null;
        }
    }


    /**
     * Writes every registered security provider's toString on one debug line.
     */
    private static void dumpProviders() {
        Provider[] p = java.security.Security.getProviders();
        StringBuffer sb = new StringBuffer(256);
        for (int i = 0; i < p.length; i++) {
            sb.append(p[i].toString()).append(", ");
        }
        logger.debug("Security Providers: " + sb.toString());
    }


}
