/*
 * Wraps a report time-stamp as a TimeStampInfo. The TSA certificate is decoded first, then the
 * time, serial number and imprint are copied, and the validity is set last from JDesign's verdict.
 */
package it.soltaria.jades.cms.jdesign;

import it.soltaria.jades.cms.TimeStampInfo;
import it.soltaria.jades.cms.jdesign.report.TimeStamp;

import java.security.cert.CertificateException;
import java.text.DateFormat;
import java.text.ParseException;

public class TimeStampInfoW extends TimeStampInfo {

    private static final long serialVersionUID = 1L;
    private TimeStamp timeStamp;

    /**
     * SignatureInfoW.toX509 throws CertificateException when the report carries no certificate.
     */
    public TimeStampInfoW(TimeStamp tStamp) throws CertificateException{
        super(SignatureInfoW.toX509(tStamp.getCertificate()));
        this.timeStamp = tStamp;
        initTimeStamp();
        initVerification();
    }
    
    /**
     * The validity is JDesign's check of the imprint and of the TSA signature; the report's
     * messages are joined into the message.
     */
    private void initVerification(){
        setValid(timeStamp.isValid());
        if (!timeStamp.getErrorMessage().isEmpty()) {
            setMessage(String.join("; ", timeStamp.getErrorMessage()));
        }
    }
    
    private void initTimeStamp(){
    // Report times are yyyyMMddHHmmss in GMT.
    DateFormat df = new DeSignTimeDFYYYY();
    try {
        setTimeStampDate(df.parse(timeStamp.getTime()));
        setSigningTime(getTimeStampDate());
    } catch (ParseException e) {
        // The time-stamp date stays null, and TimeStampXmlHelper.isValid then rejects the
        // time-stamp.
        setMessage("Data della marca temporale non valida: " + timeStamp.getTime());
    }
    setTimeStampSerial(timeStamp.getSerialNumber());
    setTimeStampImprintAlgorithm(timeStamp.getImprintAlgorithm());
    setTimeStampImprint(timeStamp.getImprint());
    }

}
