/*
 * Wraps a JDesign verifier that is set up once from a SignatureVerifierConfiguration and then
 * checks signed files. verify captures the XML report in memory and parses it into the DeSign kept
 * in report. getReport, getErrorList and isValid all read that last parsed report, so each needs
 * an earlier verify call.
 */
package it.soltaria.firma.apps.remoteclient.common.tools.verify;

import it.soltaria.jades.cms.jdesign.report.DeSign;
import it.soltaria.jades.jdesign.report.util.JDesignReportUtil;
import it.metaware.JDesign.JDesign;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;

public class SignatureVerifier {

    private JDesign verifier = new JDesign();
    private DeSign report;
    private static final Logger LOGGER = Logger.getLogger(SignatureVerifier.class);

    public SignatureVerifier(SignatureVerifierConfiguration config) {
        // A null country skips trust-list loading entirely.
        if (config.getTslCountry() != null) {
            verifier.loadEUTSL();
            verifier.addCountryTSL(config.getTslCountry());
        }
        // Each enum value maps to a numeric mode for setDownloadCRL; a null crlDownload makes this
        // switch throw NullPointerException.
        switch (config.getCrlDownload()) {
            case ALWAYS:
                verifier.setDownloadCRL(3);
                break;
            case NEVER:
                verifier.setDownloadCRL(4);
                break;
            case WHEN_OLD:
                verifier.setDownloadCRL(2);
                break;
        }
        verifier.skipControlloCACRL(true);

        verifier.setErrorOnExpiredCRL(false);
        verifier.skipOCSP(!config.useOcsp());
        LOGGER.debug("Autorities number: " + verifier.getAuthoritiesNum());
    }

    public boolean verify(File input, OutputStream output) throws JAXBException {
        ByteArrayOutputStream xmlResult = new ByteArrayOutputStream();
        verifier.resetXMLReport();
        verifier.setXMLOutput(xmlResult);
        boolean result = verifier.verifyDocument(input.getAbsolutePath(), output);
        byte[] response = xmlResult.toByteArray();
        // new String decodes with the platform default charset, so non-ASCII report text may
        // appear garbled in the log.
        LOGGER.debug(new String(response));
        report = JDesignReportUtil.parseReport(new ByteArrayInputStream(response));
        return result;
    }

    public DeSign getReport() {
        return report;
    }

    public boolean verify(File input) throws JAXBException {
        return verify(input, null);
    }

    public List<String> getErrorList() {
        ArrayList<String> l = new ArrayList<String>();
        // Always a one-element list holding what getErrorMessage returns for the last report.
        l.add(JDesignReportUtil.getErrorMessage(report));
        return l;
    }

    public boolean isValid() {
        return JDesignReportUtil.isValid(report);
    }
}
