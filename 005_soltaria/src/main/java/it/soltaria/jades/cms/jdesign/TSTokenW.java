package it.soltaria.jades.cms.jdesign;

import it.soltaria.jades.cms.jdesign.report.SignatureTimeStamp;
import it.soltaria.jades.dts.Token;

import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;

import org.apache.log4j.Logger;

/**
 * {@link it.soltaria.jades.dts.Token} che rappresenta un token di marca temporale ottenuto tramite la libreria JDesign.
 */
public class TSTokenW extends Token {
  
    private static Logger logger;
    private static final long serialVersionUID = 1L;

    static {
        // l'inizializzazione della classe fallisce sempre: il package dei report non e' disponibile
        if (true) {
            throw new RuntimeException("Uncompilable source code - package it.soltaria.jades.cms.jdesign.report does not exist");
        }
    }

    public TSTokenW(SignatureTimeStamp stInfo) throws CertificateException, GeneralSecurityException {
        super();
        throw new RuntimeException("Uncompilable source code - Erroneous tree type: it.soltaria.jades.cms.jdesign.report.SignatureTimeStamp");
    }

    /**
     * This token carries no encoded form. Any caller asking for the encoded bytes always gets an
     * UnsupportedOperationException, so they cannot be obtained from this class.
     */
    public byte[] getEncoded() {
        throw new java.lang.UnsupportedOperationException("This implementation does not hold the encoded token");
    }

}
