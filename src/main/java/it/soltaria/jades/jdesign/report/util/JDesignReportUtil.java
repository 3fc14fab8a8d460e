package it.soltaria.jades.jdesign.report.util;

import it.soltaria.jades.cms.jdesign.report.DeSign;
import it.soltaria.jades.cms.jdesign.report.SignedData;
import it.soltaria.jades.cms.jdesign.report.Signer;
import it.soltaria.jades.cms.jdesign.report.TimeStamp;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

/**
 * Lettura del report XML di JDesign.
 */
public class JDesignReportUtil {

    public static DeSign parseReport(InputStream is) throws JAXBException {
        return (DeSign) JAXBContext.newInstance(DeSign.class).createUnmarshaller().unmarshal(is);
    }

    /**
     * Tutti i messaggi di errore del report (file, buste, firmatari, controfirmatari, marche),
     * separati da "; ". Stringa vuota se non ce ne sono o se il report e' null.
     */
    public static String getErrorMessage(DeSign report) {
        List<String> messages = new ArrayList<String>();
        if (report != null) {
            messages.addAll(report.getErrorMessage());
            for (Object o : report.getSignedDataOrTimeStamp()) {
                if (o instanceof SignedData) {
                    messages.addAll(((SignedData) o).getErrorMessage());
                    addSignerMessages(((SignedData) o).getSigner(), messages);
                } else {
                    messages.addAll(((TimeStamp) o).getErrorMessage());
                }
            }
        }
        return String.join("; ", messages);
    }

    private static void addSignerMessages(List<? extends Signer> signers, List<String> messages) {
        for (Signer s : signers) {
            messages.addAll(s.getErrorMessage());
            if (s.getSignatureTimeStamp() != null) {
                messages.addAll(s.getSignatureTimeStamp().getErrorMessage());
            }
            addSignerMessages(s.getCountersigner(), messages);
        }
    }

    /** Il file contiene almeno una firma o marca e la verifica e' riuscita. */
    public static boolean isValid(DeSign report) {
        return report != null && report.isValid() && !report.getSignedDataOrTimeStamp().isEmpty();
    }
}
