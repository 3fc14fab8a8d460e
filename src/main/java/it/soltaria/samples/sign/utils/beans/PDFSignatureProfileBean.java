/*
 * Turns a SignaturePolicyBean and a Base64 certificate into a configured PDFBoxSignerUtil. The
 * two-argument constructor copies layout, labels, PDF/A font settings, certification level, the
 * decoded certificate and optional timestamp credentials into the signer field, which getSigner
 * returns as the same instance on every call. The no-argument constructor leaves that signer at
 * its own defaults.
 */
package it.soltaria.samples.sign.utils.beans;

import it.soltaria.firma.apps.remoteclient.common.tools.TimeStampCred;
import it.soltaria.firma.apps.remoteclient.common.tools.pdfbox.PDFBoxSignerUtil;
import it.soltaria.firma.apps.remoteclient.common.tools.pdfbox.impl.PDFBoxSignerUtilImpl;
import it.soltaria.samples.sign.utils.X509CertificateFactory;

import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.bouncycastle.util.encoders.Base64;

public class PDFSignatureProfileBean  {
    private static Logger logger=Logger.getLogger(PDFSignatureProfileBean.class);
	static String fileSeparator=System.getProperty("file.separator");

    private PDFBoxSignerUtil signer = new PDFBoxSignerUtilImpl();

	

	public PDFSignatureProfileBean()
	{
		
	}
	
	/**
	 * policy must not be null, because toString runs before the try. Every later exception,
	 * including the one rethrown for PDF/A font errors, is logged and swallowed, so the
	 * constructor returns with the signer configured only up to the failing step.
	 */
	public PDFSignatureProfileBean(final SignaturePolicyBean policy, String b64Cert)
	{
        System.out.println(policy.toString()+" - "+b64Cert);
		new Base64();
		try {
			logger.debug("Caricamento proprieta della firma pdf");

            if (!policy.isHideSignatureBox())
			{	    
                // layout format: page;llx;lly;urx;ury
                final String signLayout = policy.getSignLayout();
                // Example: "1;50;50;250;120" sets page 1, llx 50, lly 50, urx 250, ury 120. A
                // missing token throws NoSuchElementException and a non-numeric one
                // NumberFormatException, and both end in the outer catch.
                final StringTokenizer tokenized=new StringTokenizer(signLayout,";");
                signer.setIsignPage(new Integer(tokenized.nextToken()));
                signer.setLlx(new Integer(tokenized.nextToken()));
                signer.setLly(new Integer(tokenized.nextToken()));
                signer.setUrx(Integer.parseInt(tokenized.nextToken()));
                signer.setUry(new Integer(tokenized.nextToken()));
                logger.debug("Campo firma visibile - SignLayout = " + signLayout);
			}
			
			// A null field name leaves the signer's own field name untouched.
			if (policy.getSignatureFieldName()!=null) {
                signer.setSignatureFieldName(policy.getSignatureFieldName());
            }
            signer.setReason(policy		.getReason());
            signer.setReasonLabel(policy		.getReasonLabel());
            signer.setLocation(policy	.getLocation());
            signer.setLocationLabel(policy	.getLocationLabel());
            signer.setSignerLabel(policy	.getSignerLabel());
            signer.setDateLabel(policy	.getDateLabel());
            signer.setContact(policy	.getContact());

			if (policy.isPdfaConformance())
			{
				logger.debug("Conformita PDF/A");
				try {
                    signer.setPdfAConformance(true);
					signer.setFontPath(policy.getEmbeddedFontName());
					signer.setFontSize(policy.getEmbeddedFontSize());

				} catch (Exception ex) {
					logger.error("Errore durante la creazione del font da includere nel PDF/A: ");
					throw new Exception("Errore durante la creazione del font da includere nel PDF/A.");
				}
			}
			// Zero means no certification level is set on the signer.
			if (policy.getCertificationLevel()!=0) {
                logger.debug("Imposta CertificationLevel");
                signer.setCertificationLevel(policy.getCertificationLevel());
            }
            // If the certificate bytes do not parse, setValidcert receives null rather than
            // failing here.
            signer.setValidcert(new X509CertificateFactory(Base64.decode(b64Cert)).getThisCert());

            if (policy.isTimestamp()) {
                TimeStampCred tsc=null;
                tsc = new TimeStampCred(policy.getTimeStampUser(),policy.getTimeStampPassword(),policy.getTimeStampURL());
                signer.setTimeStampCred(tsc);
            }

		} catch (Exception ex) {
			logger.error("Errore nella creazione della signatureLayout",ex);
		}
	
	}

    public PDFBoxSignerUtil getSigner() {
        return signer;
    }
}
