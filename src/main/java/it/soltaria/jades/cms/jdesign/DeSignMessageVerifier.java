/*
 * Verifies signed envelopes and time-stamped TSD/M7M files by running the JDesign library on a
 * file, parsing its XML report and answering queries from that report. All decode variants end in
 * decodeData, which clears the previous file's state, sets JDesign's verification time, collects
 * the report and the extracted document in memory, and splits time-stamped files into the signed
 * part and the token. The signer, validity, error, time-stamp and save methods read only the
 * report and buffers of the last decode, so they must be called after a decode. Several JDesign
 * checks are switched off at construction, and certificates are then checked by a lazily created
 * ICertVerifier that is passed down to the helpers.
 */
package it.soltaria.jades.cms.jdesign;

import it.soltaria.jades.cert.CertVerifierFactory;
import it.soltaria.jades.cert.ICertVerifier;
import it.soltaria.jades.cms.ISignMessageVerifier;
import it.soltaria.jades.cms.SignMessageVerifyCfg;
import it.soltaria.jades.cms.SignatureInfo;
import it.soltaria.jades.cms.TimeStampInfo;
import it.soltaria.jades.cms.jdesign.report.DeSign;
import it.soltaria.jades.cms.jdesign.report.SignedData;
import it.soltaria.jades.cms.jdesign.report.TimeStamp;
import it.soltaria.jades.jdesign.report.util.JDesignReportUtil;
import it.soltaria.jades.utils.FileUtils;
import it.metaware.JDesign.JDesign;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.tsp.cms.CMSTimeStampedData;

/**
 * Verificatore di messaggi firmati basato sulla libreria {@link JDesign}.
 */
public class DeSignMessageVerifier implements ISignMessageVerifier {

    private static Logger logger;

    /**
     * Name of the system property that configJDesign reads: when it is set to "true", the JDesign
     * XML report is indented instead of flat.
     */
    public static String DESIGN_XML_INDENT_PROP;
    /**
     * One JDesign instance is configured in the constructor and reused for every decode, which is
     * why each decode resets its report and output stream again.
     */
    private JDesign design;
    /**
     * Parsed report of the last decode: null before any decode and after one that failed, which
     * makes isVerifcationFailed true and the queries return empty results or null.
     */
    private DeSign designXml = null;
    private SignMessageVerifyCfg cfg;
    /**
     * Created on first use by getDesignDateFormat.
     */
    private DateFormat deSignDF;
    /**
     * Array from the last getSignerInfos call, overwritten on each call and cleared by every
     * decode.
     */
    private SignatureInfo[] signatureInfos;
    /**
     * Set by the matching save method once it has written its data; initFileDecoding does not
     * reset these flags.
     */
    private boolean contentRequested = false;
    private boolean signedContentRequested = false;
    private boolean tsrRequested = false;
    private SignedDataXmlHelper signedDataXmlHelper = null;
    private TimeStampXmlHelper timeStampXmlHelper = null;
    private FileUtils fUtils;
    /**
     * Verification date used by the last decode (the given date, or the clock at that moment),
     * passed on to the signed-data error messages.
     */
    private Date verDateInternal;
    /**
     * JDesign's return value for the last decode, reset to false before each one.
     */
    private boolean verifyResult;
    boolean saveAll;
    /**
     * Set only while the three-argument decode runs; when destDir is non-null, decodeData also
     * writes the extracted content there.
     */
    File destDir;
    String baseFileName;


    private SignMessageVerifyCfg verifyCfg;
    /**
     * Built from cfg on the first call to getCertVerifier, then kept for the life of this
     * verifier.
     */
    private ICertVerifier certVerifier;

    /**
     * Original content, signed content (the p7m itself, or the one inside a TSD/M7M) and the
     * time-stamp of the last decode, kept for the save methods.
     */
    private byte[] originalContent;
    private byte[] signedContent;
    private byte[] tsr;

    static {
        logger = Logger.getLogger(DeSignMessageVerifier.class);
        DESIGN_XML_INDENT_PROP = "JADES_DESIGN_XML_INDENT";
    }

    /**
     * Restituisce il verificatore dei certificati, creandolo alla prima richiesta.
     *
     * @return il {@link ICertVerifier} costruito sulla configurazione corrente.
     */
    synchronized private ICertVerifier getCertVerifier() {
        // The factory is called once; since cfg is only set from the constructor, the cached
        // verifier always matches the current configuration.
        if (certVerifier == null) {
            certVerifier = CertVerifierFactory.getInstance().createCertVerifier(cfg);
        }
        return certVerifier;
    }

    private void configJDesign(SignMessageVerifyCfg vCfg) {
        // Validation runs before cfg is stored and before any JDesign option is written.
        vCfg.validate();
        this.cfg = vCfg;

        design.setDownloadCRL(2);
        design.skipControlloCRLTS(true);
        design.skipControlloCACRL(true);
        // Applied only when the configuration asks for it; otherwise this JDesign setting is not
        // touched.
        if (vCfg.isCheckDigitalSignatureCert()) design.checkDigitalSignature();

        design.skipControlloSigningCertificateAttr(false);
        design.skipOCSP(true);

        // Boolean.getBoolean is true only for the value "true", ignoring case, so
        // -DJADES_DESIGN_XML_INDENT=true gives an indented report and anything else gives flat
        // output.
        design.setFlatOutput(!Boolean.getBoolean(
                DESIGN_XML_INDENT_PROP));

        // With these checks skipped, certificate status comes from the ICertVerifier, which
        // SignedDataXmlHelper and TimeStampXmlHelper apply to signer and TSA certificates after
        // the decode.
        design.skipControlloCertificati(true);
        design.skipControlloCRLPKCS7(true);
        design.skipControlloValiditaCertificato(true);

        // JDesign's log mask 1+2+4 is enabled here only when trace logging is on; otherwise the
        // trace call prints nothing. configLogging can still enable the same mask on each decode
        // when debug logging is on.
        if (!logger.isTraceEnabled())
            logger.trace("Reducing JDesign logging");
        else
            design.enableLog((byte) (1 + 2 + 4));  // = 7

        // Inverted on purpose: the configuration says whether to check, while JDesign's setter
        // says whether to skip.
        design.skipControlloAgosto2010(!vCfg.isCheckAugust2010());
        // Each of the three modes maps to its own byte code for JDesign; a value outside these
        // cases leaves the constraint unchanged.
        switch (vCfg.getCheckJuly2011()) {
            case NOCHECK:
                design.setCheckJuly2011Constraint((byte) 0);
                break;
            case STRONG_CHECK:
                design.setCheckJuly2011Constraint((byte) 2);
                break;
            case WEAK_CHECK:
                design.setCheckJuly2011Constraint((byte) 1);
                break;
        }
    }

    private void init() {
    }


    /**
     * design must exist before configJDesign writes options to it; one helper of each kind is
     * shared by all decodes on this verifier.
     */
    public DeSignMessageVerifier(SignMessageVerifyCfg vCfg) {
        design = new JDesign();
        fUtils = new FileUtils();
        signedDataXmlHelper = new SignedDataXmlHelper();
        timeStampXmlHelper = new TimeStampXmlHelper();
        configJDesign(vCfg);
        init();
    }

    /**
     * Configurazione della libreria.
     *
     */
    private void configLogging() {
        // Checked at every decode, so turning debug logging on at run time also enables JDesign's
        // log and records its version.
        if (logger.isDebugEnabled()) {
            design.enableLog((byte) (1 + 2 + 4));  // = 7
            logger.debug(String.format("JDesign version [%s]", design.getVersion()));
        }
    }

    /**
     * Restituisce il formato di data relativo allo specifico
     * verificatore (JDesign).
     */
    private DateFormat getDesignDateFormat() {
        // One yyMMddHHmmss GMT formatter per verifier, used to pass the verification time to
        // JDesign.
        if (deSignDF == null) {
            deSignDF = new DeSignTimeDFYY();
        }
        return deSignDF;
    }

	/*
     * (non-Javadoc)
	 * 
	 * @see it.soltaria.jades.cms.ISignMessageVerifier#decode(java.io.File)
	 */

    /**
     * {@inheritDoc}
     */
    @Override
    public void decode(File signedFile) throws GeneralSecurityException, IOException {
        // A null date makes decodeData use the current time.
        decode(signedFile, null);
    }

    /*
     * (non-Javadoc)
     *
     * @see it.soltaria.jades.cms.ISignMessageVerifier#decode(java.io.InputStream)
     */
    @Override
    public void decode(InputStream istream) throws GeneralSecurityException, IOException {
        decode(istream, null);
    }

    /**
     * Effettua la decodifica e verifica della busta dell'istream passato.
     *
     * @param istream          buffer contenente la busta crittografica da verificare
     * @param verificationDate data di verifica
     * @throws GeneralSecurityException
     * @throws IOException
     */
    @Override
    public void decode(InputStream istream, Date verificationDate) throws GeneralSecurityException, IOException {
        File tmpSigned = null;
        try {
            // JDesign verifies a path, so the stream is copied to a temporary file first; a failed
            // copy is reported as GeneralSecurityException.
            tmpSigned = fUtils.saveTempFile(istream);
        } catch (IOException ioe) {
            throw new GeneralSecurityException("Error saving original signed file to be verified", ioe);
        }
        try {
            decode(tmpSigned, verificationDate);
        } finally {
            // The temporary file is deleted whether decoding succeeds or throws; a failed delete
            // is only logged.
            boolean res = tmpSigned.delete();
            logger.trace("deleting :" + tmpSigned.getAbsolutePath() + " " + res);
        }
    }

    /**
     * Effettua la decodifica e verifica della busta in {@code signedFile}.
     *
     * @param signedFile       il file da verificare
     * @param verificationDate data di verifica
     * @throws GeneralSecurityException
     * @throws IOException
     */
    @Override
    public void decode(File signedFile, Date verificationDate) throws GeneralSecurityException, IOException {
        decodeData(signedFile, verificationDate);
    }

    /**
     * Clears everything from the previous file, so a decode that throws partway cannot leave an
     * old report, signers or content visible to later queries.
     */
    private void initFileDecoding() {
        designXml = null;
        signatureInfos = null;
        verifyResult = false;
        originalContent = null;
        signedContent = null;
        tsr = null;
    }

    private void decodeData(final File signedFile, final Date verificationDate) throws GeneralSecurityException, IOException {
        initFileDecoding();
        configLogging();

        // The same instant is formatted for JDesign here and later stored in verDateInternal, so
        // signer error messages are judged against the date JDesign used.
        final Date signVerDate = (verificationDate != null) ? verificationDate : new Date();

        // The date reaches JDesign as 12 digits in yyMMddHHmmss form, always in GMT whatever the
        // JVM's time zone.
        design.setVerificationTime(getDesignDateFormat().format(signVerDate));

        // The report is reset and redirected before verifyDocument, so baosXML holds only this
        // file's report.
        design.resetXMLReport();

        ByteArrayOutputStream baosXML = new ByteArrayOutputStream();
        design.setXMLOutput(baosXML);
        ByteArrayOutputStream baosContent = new ByteArrayOutputStream();
        // JDesign writes the extracted document into baosContent and the report into baosXML;
        // later validity answers are rebuilt from the parsed report.
        verifyResult = design.verifyDocument(signedFile.getAbsolutePath(), baosContent);
        verDateInternal = signVerDate;
        try {
            // A report that cannot be parsed aborts the decode with designXml and originalContent
            // still null, so every query afterwards behaves as if nothing had been decoded.
            designXml = JDesignReportUtil.parseReport(new ByteArrayInputStream(baosXML.toByteArray()));
        } catch (JAXBException e) {
            throw new GeneralSecurityException("Error reading the JDesign report", e);
        }
        logger.debug("JDesign result: " + verifyResult);
        originalContent = baosContent.toByteArray();
        // The input file is read again into memory; for a file that is not time-stamped, the whole
        // file is the signed content.
        byte[] signed = fUtils.loadMessage(signedFile.getAbsolutePath());
        // This must follow the report parse, because isTimeStampDataFile and splitTimeStampedFile
        // both read designXml.
        if (isTimeStampDataFile()) {
            splitTimeStampedFile(signed);
        } else {
            signedContent = signed;
        }
        // decode(file, destDir, baseFileName): the original content is also saved there
        if (destDir != null) {
            // Without a base name, the content file name recorded in the report's signed data is
            // used.
            String name = baseFileName != null ? baseFileName : getContentFileName();
            fUtils.saveMessage(originalContent, new File(destDir, name).getPath());
        }
        // This only has an effect when the JADES_MEMORY_TESTING system property is "true".
        resetMemoryAndWait();
    }

    /**
     * TSD: the content and the first token; M7M: the document part and the time-stamp part.
     */
    private void splitTimeStampedFile(byte[] signed) throws GeneralSecurityException, IOException {
        try {
            // A TSD is parsed with Bouncy Castle's CMSTimeStampedData; any other time-stamped type
            // is read as a MIME message.
            if ("TSD".equals(designXml.getType())) {
                CMSTimeStampedData tsd = new CMSTimeStampedData(signed);
                signedContent = tsd.getContent();
                // Only the first token is kept, and the file must carry at least one.
                tsr = tsd.getTimeStampTokens()[0].getEncoded();
            } else {
                // The whole file is read as one MIME body part whose content must be a
                // MimeMultipart with at least two parts: part 0 is taken as the signed content and
                // part 1 as the time-stamp.
                MimeMultipart mp = (MimeMultipart) new MimeBodyPart(new ByteArrayInputStream(signed)).getContent();
                ByteArrayOutputStream part = new ByteArrayOutputStream();
                fUtils.copyContent(mp.getBodyPart(0).getInputStream(), part);
                signedContent = part.toByteArray();
                part = new ByteArrayOutputStream();
                fUtils.copyContent(mp.getBodyPart(1).getInputStream(), part);
                tsr = part.toByteArray();
            }
        } catch (CMSException e) {
            // Parse failures in either format surface as GeneralSecurityException, with the cause
            // kept.
            throw new GeneralSecurityException("Error reading the time-stamped file", e);
        } catch (MessagingException e) {
            throw new GeneralSecurityException("Error reading the time-stamped file", e);
        }
    }

    private void resetMemoryAndWait() {
        // Boolean.getBoolean reads a system property, and it is true only for "true", ignoring
        // case.
        Boolean testingMemory = Boolean.getBoolean("JADES_MEMORY_TESTING");
        if (testingMemory) {
            try {
                try {
                    Runtime rt = Runtime.getRuntime();
                    // Four garbage-collection requests and a 5000 ms pause follow every decode
                    // while the property is set.
                    for (int i = 0; i < 4; i++) rt.gc();
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } finally {
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see it.soltaria.jades.cms.ISignMessageVerifier#saveOriginalContent(java.io.OutputStream)
     */
    @Override
    public void saveOriginalContent(OutputStream ostream) throws IOException {
        String contentFileName = "";
        // The file name is looked up only for the debug log; it stays empty when the report has no
        // signed data.
        if (getSignedDataXML() != null) {
            contentFileName = getSignedDataXML().getContentFileName();
        }
        // Null until a decode has completed; a decode that extracted nothing leaves an empty
        // array, which writes no bytes.
        if (originalContent == null) {
            throw new IOException("No content to save: decode a file first");
        }
        logger.debug("Saving original content: " + contentFileName);
        contentRequested = true;
        ostream.write(originalContent);
    }

    /*
     * (non-Javadoc)
     *
     * @see it.soltaria.jades.cms.ISignMessageVerifier#saveOriginalSignedContent (java.io.OutputStream)
     */
    @Override
    public void saveOriginalSignedContent(OutputStream ostream) throws IOException {
        String signContentFileName = "";
        // A file that holds only a time-stamp, or a verifier with no decode yet, has no
        // signed-data element, so the call is refused even if bytes were extracted.
        if (getSignedDataXML() == null || signedContent == null) {
            throw new IOException("No signed content to save");
        }
        // This name is used only for the log: the content file name plus ".p7m".
        signContentFileName = getSignedDataXML().getContentFileName() + ".p7m";
        logger.debug("Saving signed content: " + signContentFileName);
        signedContentRequested = true;
        ostream.write(signedContent);
    }


    @Override
    public void saveTSR(OutputStream ostream) throws IOException {
        String tsrFileName = "";
        // Filled only for TSD/M7M files; a signature time-stamp inside a signer is not stored
        // here, and getTimeStampInfo reports that one instead.
        if (tsr == null) {
            throw new IOException("No time-stamp to save: the file is not a TSD/M7M");
        }
        tsrFileName = getContentFileName() + ".tsr";
        logger.debug("Saving time-stamp: " + tsrFileName);
        tsrRequested = true;
        ostream.write(tsr);
    }


    /*
     * (non-Javadoc)
     * 
     * @see it.soltaria.jades.cms.ISignMessageVerifier#getContentFileName()
     */
    public String getContentFileName() {
        // Returns the empty string, not null, when there is no signed data.
        String contentFileName = "";
        if (getSignedDataXML() != null) {
            contentFileName = getSignedDataXML().getContentFileName();
        }
        return contentFileName;
    }


    /**
     * Ritorna le informazioni relative a tutti i firmatari del messaggio.
     * NB: il metodo va invocato solo dopo la verifica
     *
     * @return un array di {@link SignatureInfo}
     */
    @Override
    public SignatureInfo[] getSignerInfos() throws GeneralSecurityException {
        // Passes the configured verifier, so every signer certificate and countersigner
        // certificate is checked.
        return getSignerInfos(getCertVerifier());
    }

    /*
     * (non-Javadoc)
     *
     * @see it.soltaria.jades.cms.ISignMessageVerifier#getSignerInfos(it.soltaria .jades.cert.ICertVerifier)
     */
    @Override
    public SignatureInfo[] getSignerInfos(ICertVerifier certV)
            throws GeneralSecurityException {
        // No signature in the file (or nothing decoded): no signers.
        if (getSignedDataXML() == null) {
            // Returns an empty array, not null, so callers can iterate without a null check.
            return new SignatureInfo[0];
        }
        // The infos are rebuilt from the report on every call; with a null certV the helper skips
        // the certificate checks.
        signatureInfos = signedDataXmlHelper.getSignerInfos(getSignedDataXML(), certV);
        return signatureInfos;
    }

    /** The first time-stamp of the report, or null. */
    private TimeStamp getTimeStampXML() {
        return firstOfReport(TimeStamp.class);
    }

    /** The signed data of the report, or null. */
    private SignedData getSignedDataXML() {
        return firstOfReport(SignedData.class);
    }

    /** The first signed data or time-stamp of the report of the given type, or null. */
    private <T> T firstOfReport(Class<T> type) {
        if (designXml == null) {
            return null;
        }
        // The first matching element wins: for a list [TimeStamp, SignedData], getSignedDataXML
        // returns the second entry and getTimeStampXML the first.
        for (Object o : designXml.getSignedDataOrTimeStamp()) {
            if (type.isInstance(o)) {
                return type.cast(o);
            }
        }
        return null;
    }

    @Override
    public String[] getErrorMessages() throws GeneralSecurityException {
        List<String> messages = new ArrayList<String>();
        if (isVerifcationFailed()) {
            // nothing signed or time-stamped was found: the report's own messages
            if (designXml != null) {
                messages.addAll(designXml.getErrorMessage());
            }
            return messages.toArray(new String[0]);
        }
        // Time-stamp messages come first and include the reasons from the helper's last isValid,
        // so call isValid before this method to see them.
        if (getTimeStampXML() != null) {
            messages.addAll(timeStampXmlHelper.getErrorMessages(getTimeStampXML()));
        }
        if (getSignedDataXML() != null) {
            // Signers are judged at verDateInternal, the decode's verification date, not at the
            // date of any later isValid call.
            messages.addAll(signedDataXmlHelper.getErrorMessages(getSignedDataXML(), getCertVerifier(), verDateInternal));
        }
        return messages.toArray(new String[0]);
    }

    /**
     * Valid when every time-stamp and signature in the file is valid at verificationDate (null:
     * now) and the file holds at least one of them.
     */
    @Override
    public boolean isValid(final ICertVerifier certChecker, Date verificationDate) throws GeneralSecurityException {
        // A report with neither a signature nor a time-stamp counts as invalid, not as valid
        // because nothing failed.
        if (isVerifcationFailed()) {
            return false;
        }
        Date vDate = (verificationDate != null) ? verificationDate : new Date();
        // Starts true and is ANDed with each part that is present: for example, a file with both a
        // time-stamp and signed data is valid only if the time-stamp and every signer pass.
        boolean valid = true;
        if (getTimeStampXML() != null) {
            valid &= timeStampXmlHelper.isValid(getTimeStampXML(), certChecker, vDate);
        }
        if (getSignedDataXML() != null) {
            // The signer infos are rebuilt here with certChecker, so passing a checker other than
            // the configured one can change the result.
            valid &= signedDataXmlHelper.isValid(getSignedDataXML(), getSignerInfos(certChecker), vDate);
        }
        return valid;
    }

    /*
     * (non-Javadoc)
     *
     * @see it.soltaria.jades.cms.ISignMessageVerifier#isValid(java.util.Date)
     */
    @Override
    public boolean isValid(Date verificationDate) throws GeneralSecurityException {

        return isValid(getCertVerifier(), verificationDate);
    }

    /*
     * (non-Javadoc)
     *
     * @see it.soltaria.jades.cms.ISignMessageVerifier#isValid()
     */
    @Override
    public boolean isValid() throws GeneralSecurityException {

        return isValid(getCertVerifier(), new Date());
    }

    /*
     * (non-Javadoc)
     *
     * @see it.soltaria.jades.cms.ISignMessageVerifier#isValid(it.soltaria.jades .cert.ICertVerifier)
     */
    @Override
    public boolean isValid(final ICertVerifier cc) throws GeneralSecurityException {
        return isValid(cc, new Date());
    }

    /*
     * (non-Javadoc)
     *
     * @see it.soltaria.jades.cms.ISignMessageVerifier#close()
     */
    @Override
    public void close() {
    }

    /*
     * (non-Javadoc)
     *
     * @see it.soltaria.jades.cms.ISignMessageVerifier#getConfiguration()
     */
    @Override
    public SignMessageVerifyCfg getConfiguration() {
        return cfg;
    }

    @Override
    public String toString() {
        // Shows only the class name and configuration, nothing from the last decode.
        StringBuffer buffer = new StringBuffer(getClass().getSimpleName());
        buffer.append("[");
        if (cfg != null) {
            buffer.append("cfg=").append(cfg.toString());
        }
        buffer.append("]");
        return buffer.toString();
    }

    /*
     * (non-Javadoc)
     *
     * @see it.soltaria.jades.cms.ISignMessageVerifier#getTimeStampInfo()
     */
    @Override
    public TimeStampInfo getTimeStampInfo() throws GeneralSecurityException {
        // For a p7m: the time-stamp of the first signer, if any; for a TSD/M7M: the first token.
        if (getTimeStampXML() != null) {
            return timeStampXmlHelper.getTimeStampInfo(getTimeStampXML());
        }
        SignedData sData = getSignedDataXML();
        // Checks that the signer list is not empty before reading the first signer's time-stamp.
        if (sData != null && !sData.getSigner().isEmpty() && sData.getSigner().get(0).getSignatureTimeStamp() != null) {
            return new TimeStampInfoW(sData.getSigner().get(0).getSignatureTimeStamp());
        }
        // Null when the file has no time-stamp element and the first signer has no signature
        // time-stamp.
        return null;
    }


    /** True when nothing was decoded or JDesign found neither a signature nor a time-stamp. */
    private boolean isVerifcationFailed() {
        return designXml == null || designXml.getSignedDataOrTimeStamp().isEmpty();
    }

    /*
     * (non-Javadoc)
     *
     * @see it.soltaria.jades.cms.ISignMessageVerifier#isSignedDataFile()
     */
    @Override
    public boolean isSignedDataFile() {
        return !isVerifcationFailed() && getSignedDataXML() != null;
    }


    /*
     * (non-Javadoc)
     *
     * @see it.soltaria.jades.cms.ISignMessageVerifier#isTimeStampDataFile()
     */
    @Override
    public boolean isTimeStampDataFile() {
        if (!isVerifcationFailed()) {
            return getTimeStampXML() != null;
        }
        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see it.soltaria.jades.cms.ISignMessageVerifier#isCadesCompliant()
     */
    @Override
    public boolean isCadesCompliant() throws GeneralSecurityException {
        // Signed data decides when it is present; the time-stamp helper always answers false, so a
        // file holding only a time-stamp is never compliant.
        if (getSignedDataXML() != null) {
            return signedDataXmlHelper.isCadesCompliant(getSignedDataXML());
        }
        return getTimeStampXML() != null && timeStampXmlHelper.isCadesCompliant(getTimeStampXML());
    }


    @Override
    public void decode(File filename, File destDir, String baseFileName) throws GeneralSecurityException, IOException {
        // destDir and baseFileName are instance fields. They hold the destination only for this
        // decode and are set back to null when it ends, even if it throws.
        this.destDir = destDir;
        this.baseFileName = baseFileName;
        try {
            decode(filename, null);
        } finally {
            this.destDir = null;
            this.baseFileName = null;
        }
    }

}
