package it.soltaria.jades.cms.jdesign;

import it.soltaria.jades.cms.jdesign.report.SignatureTimeStamp;
import it.soltaria.jades.dts.Token;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.text.ParseException;

import org.apache.log4j.Logger;
import org.bouncycastle.util.encoders.Hex;

/**
 * {@link it.soltaria.jades.dts.Token} che rappresenta un token di marca temporale ottenuto tramite la libreria JDesign.
 */
public class TSTokenW extends Token {
  
    private static Logger logger;
    private static final long serialVersionUID = 1L;

    static {
        logger = Logger.getLogger(TSTokenW.class);
    }

    /**
     * Fills the token from the report's signature time-stamp: TSA name, time, serial number,
     * imprint (kept only for the SHA-1 and SHA-256 lengths the token accepts) and the verification
     * result. The TSA certificate is checked by the certificate verifier, not here.
     */
    public TSTokenW(SignatureTimeStamp stInfo) throws CertificateException, GeneralSecurityException {
        super();
        setTsaName(stInfo.getTsaName());
        try {
            // the report gives yyyyMMddHHmmss GMT; the token parses it with a trailing 'Z'
            setUtcTime(stInfo.getTime() + "Z");
        } catch (ParseException e) {
            throw new GeneralSecurityException("Data della marca temporale non valida: " + stInfo.getTime(), e);
        }
        setSerialNumber(new BigInteger(stInfo.getSerialNumber()).longValue());
        byte[] imprint = Hex.decode(stInfo.getImprint());
        if (imprint.length == 20 || imprint.length == 32) {
            setDigest(imprint);
        } else {
            logger.debug("Imprint length not kept in the token: " + imprint.length);
        }
        setVerified(stInfo.isValid());
    }

    /**
     * This token carries no encoded form. Any caller asking for the encoded bytes always gets an
     * UnsupportedOperationException, so they cannot be obtained from this class.
     */
    public byte[] getEncoded() {
        throw new java.lang.UnsupportedOperationException("This implementation does not hold the encoded token");
    }

}
