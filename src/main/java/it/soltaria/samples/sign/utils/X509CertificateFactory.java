/*
 * Parses encoded certificate bytes into an X509Certificate once, at construction, and exposes the
 * result through getThisCert.
 */
package it.soltaria.samples.sign.utils;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.apache.log4j.Logger;

public class X509CertificateFactory {
    private static Logger logger=Logger.getLogger(X509CertificateFactory.class);
    private X509Certificate thisCert;

    /**
     * The bytes go straight to CertificateFactory, so they must already be decoded;
     * PDFSignatureProfileBean passes Base64.decode output. On CertificateException the error is
     * logged and thisCert stays null.
     */
    public X509CertificateFactory(byte[] b64Cert)  {
        
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            this.thisCert =
                    (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(b64Cert));
        }
        catch (CertificateException certificateException) {
            logger.error("Errore nella creazione del certificato X509");
        }

    }

    public X509Certificate getThisCert() {
        return thisCert;
    }
}
