/*
 * Prepares and completes a PAdES signature on a PDF using PDFBox external signing, in a fixed
 * order on one object. creaHashPades loads the document and builds the signature dictionary and
 * optional visible box from the configured fields. It saves an incremental update into memory,
 * then records the signed byte ranges (fisToHash) and the offset of the empty signature contents
 * within the saved bytes (content). The caller hashes getFisToHash and signs it externally, then
 * pdfpackPadesPart3 writes the hex-encoded signature into content at that offset and streams the
 * result to the output given earlier. Content, offset and output are instance state, so one object
 * holds one document at a time.
 */
package it.soltaria.firma.apps.remoteclient.common.tools.pdfbox.impl;

import it.soltaria.firma.apps.remoteclient.common.tools.TimeStampCred;
import it.soltaria.firma.apps.remoteclient.common.tools.pdfbox.PDFBoxSignerUtil;
import it.soltaria.firma.apps.remoteclient.common.util.SigUtils;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.ExternalSigningSupport;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSigProperties;
import org.apache.pdfbox.util.Hex;

public class PDFBoxSignerUtilImpl implements PDFBoxSignerUtil{
    private static final int CONTENT_SIZE_BASE = 20 * 1024;
    private static Logger logger = Logger.getLogger(PDFBoxSignerUtilImpl.class);
    private final int digestSize = 32;
    /**
     * Whole incremental PDF produced by creaHashPades, including the placeholder signature
     * contents; pdfpackPadesPart3 patches this array in place.
     */
    byte[] content = null;
    private int lly;
    private int urx;
    private int ury;
    private int llx;
    private int certificationLevel = 0;
    private String reason = null;
    private String location = null;
    private String locationLabel = null;
    private String reasonLabel = null;
    private String signerLabel = null;
    private String dateLabel = null;
    private String contact = null;
    /**
     * One-based page number for a visible box; 0 means no page was chosen, so no box is placed.
     */
    private int isignPage = 0;
    private String dateFormatString = null;
    private String fontFullPath = null;
    private String imageFullPath = null;
    private boolean insertImage = false;
    private Calendar signatureTime;
    private X509Certificate thisCert;
    File tmpfile = null;
    private byte[] digestedContent;
	private TimeStampCred timeStampCred = null;
    private int fontStyle = 0;
    private int fontSize = -1;
    private boolean pdfaConformance = false;
    private String msgError;
    private boolean signatureInvisible = false;
    private ArrayList<String> names;
    private String signatureFieldName;
    private boolean signatureImageTransparency;
    /**
     * Concatenated signed byte ranges of the prepared PDF, which is what the external signer
     * hashes.
     */
    private byte[] fisToHash;
    /**
     * Index in content of the first character after the '<' that opens the signature contents.
     */
    private int offset = 0;
    Certificate[] certsChainExt = null;
    private ExternalSigningSupport externalSigning;
    /**
     * Destination supplied to creaHashPades; pdfpackPadesPart3 writes to it and then closes it.
     */
    private OutputStream outBuffer;
    private ByteArrayOutputStream contentBuffer;
    private PDDocument doc;
    /**
     * Applied only when a font path is set.
     */
    private Color fontColor = Color.RED;

    public PDFBoxSignerUtilImpl() {
    }

    private PDFBoxSignerUtilImpl(int lly, int urx, int ury, int llx, X509Certificate thisCert, ArrayList<String> names,
                                 String signatureFieldName, boolean signatureImageTransparency, String imageFullPath,
                                 String fontFullPath, int certificationLevel, String reason, String location,
                                 String locationLabel, String reasonLabel, String signerLabel, String dateLabel, String contact, int isignPage,
                                 boolean pdfa) {
        this.lly = lly;
        this.urx = urx;
        this.ury = ury;
        this.llx = llx;
        this.isignPage = isignPage;
        this.thisCert = thisCert;
        this.names = names;
        this.signatureFieldName = signatureFieldName;
        this.signatureImageTransparency = signatureImageTransparency;
        this.reason = reason;
        this.reasonLabel = reasonLabel;
        this.location = location;
        this.locationLabel = locationLabel;
        this.signerLabel = signerLabel;
        this.dateLabel = dateLabel;
        this.contact = contact;
        this.fontFullPath = fontFullPath;
        this.imageFullPath = imageFullPath;
        this.certificationLevel = certificationLevel;
        this.pdfaConformance = pdfa;
    }

    /**
     * Copies placement, certificate, field name, labels, image and font paths, certification level
     * and PDF/A flag into a fresh object. Font style, size and colour, insertImage, date format,
     * invisibility, timestamp settings and any prepared content or offset start at their defaults.
     * The certificate and names list are shared, not copied.
     */
    @Override
    public PDFBoxSignerUtil clone() {
        return new PDFBoxSignerUtilImpl(lly, urx, ury, llx, thisCert, names, signatureFieldName,
                signatureImageTransparency, imageFullPath, fontFullPath, certificationLevel,
                reason, location, locationLabel, reasonLabel, signerLabel, dateLabel, contact, isignPage, pdfaConformance);
    }

    /**
     * Returns true only after content, offset and fisToHash are set; any exception, including the
     * DocMDP refusal, is logged and becomes false. The document and input streams are closed in
     * every case, but fout stays open for pdfpackPadesPart3.
     */
    @Override
    public boolean creaHashPades(InputStream fisOriginale, OutputStream fout) {
        logger.debug("Will sign on page: " + this.isignPage);

        SignatureOptions signatureOptions = new SignatureOptions();
        PDVisibleSigProperties visibleSignatureProperties = new PDVisibleSigProperties();
        PDSignature signature = null;
        InputStream imageStream = null;
        InputStream fontStream = null;

        try {
            contentBuffer = new ByteArrayOutputStream();
            outBuffer = fout;
            doc = PDDocument.load(fisOriginale);

            // A DocMDP permission of 1 in the existing document forbids any change, so signing is
            // refused before a signature is added.
            int accessPermissions = SigUtils.getMDPPermission(doc);

            if (accessPermissions == 1) {
                throw new IllegalStateException(
                        "No changes to the document are permitted due to DocMDP transform parameters dictionary");
            }


            logger.debug("doc opened");
            signature = new PDSignature();
            signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            // With the detached CAdES subfilter, the external signer returns a detached CMS
            // structure over the hashed bytes.
            signature.setSubFilter(PDSignature.SUBFILTER_ETSI_CADES_DETACHED);


            // The signer name in the dictionary and on the visible box comes from the certificate
            // subject through getCN, so setValidcert must be called first.
            signature.setName(this.getCN());
            visibleSignatureProperties.signerName(this.getCN());
            visibleSignatureProperties.setPdfA(this.pdfaConformance);
            // The signing date is the current clock, not the signatureTime field.
            signature.setSignDate(Calendar.getInstance());

            if (reason != null) {
                // Platform line separators become spaces in the dictionary value, while the
                // visible text keeps the original reason; location is handled the same way below.
                signature.setReason(reason.replace(String.format("%n"), " "));
                visibleSignatureProperties.signatureReason(reason);
            }
            if (reasonLabel != null) {
                visibleSignatureProperties.setReasonLabel(reasonLabel);
            }
            if (location != null) {
                signature.setLocation(location.replace(String.format("%n"), " "));
                visibleSignatureProperties.signerLocation(location);
            }
            if (locationLabel != null) {
                visibleSignatureProperties.setLocationLabel(locationLabel);
            }
            if (contact != null) {
                signature.setContactInfo(contact);
            }
            if (signerLabel != null) {
                visibleSignatureProperties.setSignedByLabel(this.signerLabel);
            }
            if (dateLabel != null) {
                visibleSignatureProperties.setDateLabel(dateLabel);
            }
            if (dateFormatString != null) {
                visibleSignatureProperties.setDateFormat(dateFormatString);
            }
            // The image is loaded only when insertImage is on and a path is set.
            if (insertImage && this.imageFullPath != null) {
                imageStream = new FileInputStream(imageFullPath);
                visibleSignatureProperties.setSignatureImageStream(imageStream);
            }
            if (fontFullPath != null) {
                fontStream = new FileInputStream(fontFullPath);
                visibleSignatureProperties.setSignatureFontStream(fontStream);
                if (fontColor != null) {
                    visibleSignatureProperties.setSignatureFontColor(fontColor);
                }
                // Maps 1 to bold, 2 to italic and 3 to bold italic, and any other value, including
                // the default 0, to normal; style and colour take effect only with a custom font.
                switch (fontStyle) {
                    case 1:
                        visibleSignatureProperties.setSignatureFontStyle(PDVisibleSigProperties.FontStyle.BOLD);
                        break;
                    case 2:
                        visibleSignatureProperties.setSignatureFontStyle(PDVisibleSigProperties.FontStyle.ITALIC);
                        break;
                    case 3:
                        visibleSignatureProperties.setSignatureFontStyle(PDVisibleSigProperties.FontStyle.BOLDITALIC);
                        break;
                    default:
                        visibleSignatureProperties.setSignatureFontStyle(PDVisibleSigProperties.FontStyle.NORMAL);
                        break;
                }
            }
            // A named field takes precedence: the appearance goes into that field, and the
            // configured rectangle, page and certification level are not used.
            if (signatureFieldName != null) {
                signatureOptions.setSignatureFieldName(signatureFieldName);
                signatureOptions.setPDVisibleSigProperties(visibleSignatureProperties);
            } else {
                // A visible box needs a page and visibility. Corners become origin and size, so
                // llx 50, lly 100, urx 250, ury 160 gives x 50, y 100, width 200, height 60, and
                // page 1 becomes index 0.
                if (this.isignPage != 0 && !this.signatureInvisible) {
                    logger.debug("Will sign on page: " + this.isignPage);
                    signatureOptions.setPDVisibleSigProperties(visibleSignatureProperties.xAxis(this.llx)
                            .yAxis(this.lly)
                            .height(this.ury - this.lly)
                            .width(this.urx - this.llx)
                            .page(this.isignPage - 1));
                } else if (this.certificationLevel != 0) {
                    // Certification is applied only when there is no field name and no visible
                    // box.
                    SigUtils.setMDPPermission(doc, signature, this.certificationLevel);
                }
            }

            logger.debug("addingsig");
            doc.addSignature(signature, null, signatureOptions);
            logger.debug("Sign externally...");

            // Saves the incremental update into contentBuffer; the returned object exposes the
            // byte ranges to hash.
            externalSigning = doc.saveIncrementalForExternalSigning(contentBuffer);
            fisToHash = IOUtils.toByteArray(externalSigning.getContent());
            // Supplying an empty signature completes the save into contentBuffer and leaves the
            // reserved contents area for pdfpackPadesPart3 to fill.
            externalSigning.setSignature(new byte[0]);
            // position right after the '<' that opens the signature contents
            this.offset = signature.getByteRange()[1] + 1;
            this.content = contentBuffer.toByteArray();

        } catch (IOException ex) {
            logger.error(ex);
            ex.printStackTrace();
            return false;
        } catch (Exception ex) {
            logger.error(ex);
            ex.printStackTrace();
            return false;
        } finally {
            // Closing the document does not affect content or fisToHash, which are already
            // separate byte arrays.
            IOUtils.closeQuietly(doc);
            IOUtils.closeQuietly(fisOriginale);
            IOUtils.closeQuietly(imageStream);
            IOUtils.closeQuietly(fontStream);
        }
        return true;
    }


    /**
     * Requires a prior successful creaHashPades, or setContent plus setOffset. Each signature byte
     * becomes two lowercase hex characters, so 4000 bytes fill 8000 characters from offset. They
     * must fit in the reserved gap, and placeholder digits after them stay unchanged. The output
     * is closed even on failure, so it can be written only once.
     */
    @Override
    public boolean pdfpackPadesPart3(byte[] detachedSig) {
        try {
            String realSig = new String(Hex.getBytes(detachedSig)).toLowerCase();

            System.arraycopy(realSig.getBytes(), 0, this.content, this.offset, realSig.length());
            IOUtils.write(this.content, outBuffer);

        } catch (IOException ex) {
            logger.error(ex);
            return false;
        } finally {
            IOUtils.closeQuietly(outBuffer);
        }
        return true;
    }

    /**
     * Replaces the destination chosen at creaHashPades before writing.
     */
    @Override
    public boolean pdfpackPadesPart3(byte[] detachedSig, OutputStream outStream) {
        this.outBuffer = outStream;
        return this.pdfpackPadesPart3(detachedSig);
    }

    @Override
    public byte[] getContent() {
        return this.content;
    }

    @Override
    public void setContent(byte[] content) {
        this.content = content;
    }

    @Override
    public byte[] getDigestedContent() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getEmbedFont() {
        return this.fontFullPath;
    }

    /**
     * Returns a fresh stream over the same bytes on each call; creaHashPades must have succeeded
     * first.
     */
    @Override
    public InputStream getFisToHash() {
        return new ByteArrayInputStream(fisToHash);
    }

    @Override
    public int getIsignPage() {
        return isignPage;
    }

    @Override
    public int getOffset() {
        return this.offset;
    }

    @Override
    public boolean getPDFA() {
        return pdfaConformance;
    }

    @Override
    public int getPadesFormat() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean getSignatureInvisible() {
        return signatureInvisible;
    }

    @Override
    public TimeStampCred getTimeStampCred() {
        return this.timeStampCred;
    }

    @Override
    public X509Certificate getValidcert() {
        return this.thisCert;
    }

    @Override
    public boolean pdfpackPadesPart2(byte[] signature) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Only len is used: it becomes the offset at which pdfpackPadesPart3 writes the signature.
     */
    @Override
    public boolean rebuildSap(int len, int pos, File docSig, int[] range) {
        this.offset = len;

        return true;
    }

    @Override
    public void setCertificationLevel(int certificationLevel) {
        this.certificationLevel = certificationLevel;
    }

    /**
     * Replaces any earlier chain with a one-element array holding this certificate.
     */
    @Override
    public void setCertsChainExt(X509Certificate certsExt) {
        this.certsChainExt = new Certificate[1];
        this.certsChainExt[0] = certsExt;
    }

    @Override
    public void setContact(String contact) {
        this.contact = contact;
    }

    @Override
    public void setValidcert(X509Certificate validcert) {
        this.thisCert = validcert;
    }

    @Override
    public void setInsertImage(boolean set) {
        this.insertImage = set;
    }

    @Override
    public void setReason(String reason) {
        this.reason = reason;
    }

    @Override
    public void setReasonLabel(String reasonLabel) {
        this.reasonLabel = reasonLabel;
    }

    @Override
    public void setSignerLabel(String signerLabel) {
        this.signerLabel = signerLabel;
    }

    @Override
    public void setDateLabel(String dateLabel) {
        this.dateLabel = dateLabel;
    }

    @Override
    public void setDateFormatString(String dateFormat) {
        this.dateFormatString = dateFormat;
    }

    @Override
    public void setLocation(String location) {
        this.location = location;
    }

    @Override
    public void setLocationLabel(String locationLabel) {
        this.locationLabel = locationLabel;
    }

    @Override
    public void setFontPath(String path) {
        this.fontFullPath = path;
    }

    @Override
    public void setOffset(int offset) {
        this.offset = offset;
    }

    @Override
    public void setFontStyle(int style) {
        this.fontStyle = style;
    }

    @Override
    public void setFontColor(Color color) {
        this.fontColor = color;
    }

    @Override
    public void setFontSize(int size) {
        this.fontSize = size;
    }

    @Override
    public void setPdfAConformance(boolean isConformanceRequired) {
        this.pdfaConformance = isConformanceRequired;
    }

    @Override
    public void setSignatureImagePath(String imagePath) {
        this.imageFullPath = imagePath;
    }

    @Override
    public void setSignatureImageTransparencyEnabled(boolean set) {
        this.signatureImageTransparency = set;
    }

    @Override
    public String getMsgError() {
        return this.msgError;
    }

    @Override
    public void setSignatureInvisible(boolean signatureInvisible) {
        this.signatureInvisible = signatureInvisible;
    }

    @Override
    public void setIsignPage(int isignPage) {
        this.isignPage = isignPage;
    }

    /**
     * Sets the page and box corners together; creaHashPades uses the box only when no field name
     * is set and the signature is not invisible.
     */
    @Override
    public void setIsignPage(int isignPage, int llx, int lly, int urx, int ury) {
        this.isignPage = isignPage;
        this.llx = llx;
        this.lly = lly;
        this.urx = urx;
        this.ury = ury;

    }

    @Override
    public void setSignatureFieldName(String name) {
        this.signatureFieldName = name;
    }

    @Override
    public void setLly(int lly) {
        this.lly = lly;
    }

    @Override
    public void setUrx(int urx) {
        this.urx = urx;
    }

    @Override
    public void setUry(int ury) {
        this.ury = ury;
    }

    @Override
    public void setLlx(int llx) {
        this.llx = llx;
    }

    @Override
    public void setPadesFormat(int padesFormat) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Calendar getSignatureTime() {
        return signatureTime;
    }

    @Override
    public void setSignatureTime(Calendar signatureTime) {
        this.signatureTime = signatureTime;
    }

    @Override
    public void setTimeStampCred(TimeStampCred timeStampCred) {
        this.timeStampCred = timeStampCred;
    }

    /**
     * Returns the first CN value in LdapName's RDN list, which starts from the rightmost RDN of
     * the name, and falls back to the full subject DN when there is no CN. A null certificate
     * throws NullPointerException here, which creaHashPades turns into false.
     */
    private String getCN() throws InvalidNameException {
        for (Rdn n : new LdapName(this.thisCert.getSubjectX500Principal().getName()).getRdns()) {
            if (n.getType().equalsIgnoreCase("CN")) {
                return (String) n.getValue();
            }
        }
        return this.thisCert.getSubjectX500Principal().getName();
    }
}
