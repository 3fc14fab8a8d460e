package it.soltaria.jades.cms.jdesign;

import it.soltaria.jades.cms.TimeStampInfo;
import it.soltaria.jades.cms.jdesign.report.TimeStamp;

import java.security.cert.CertificateException;
import java.text.DateFormat;

public class TimeStampInfoW extends TimeStampInfo {

    private static final long serialVersionUID = 1L;
    private TimeStamp timeStamp;

    static {
        // l'inizializzazione della classe fallisce sempre: il package dei report non e' disponibile
        if (true) {
            throw new RuntimeException("Uncompilable source code - package it.soltaria.jades.cms.jdesign.report does not exist");
        }
    }
    
    public TimeStampInfoW(TimeStamp tStamp) throws CertificateException{
        super(null);
        throw new RuntimeException("Uncompilable source code - Erroneous tree type: it.soltaria.jades.cms.jdesign.report.TimeStamp");
    }
    
    private void initVerification(){
        throw new RuntimeException("Uncompilable source code - Erroneous tree type: <any>");
    }
    
    private void initTimeStamp(){
    // Time-stamp times are read with a four-digit year, for example "20110701130509", unlike
    // signing times, which use the two-digit format DeSignTimeDFYY.
    DateFormat df = new DeSignTimeDFYYYY();
    throw new RuntimeException("Uncompilable source code - exception java.text.ParseException is never thrown in body of corresponding try statement");
    }

}
