/*
 * Defines a two-stage PAdES signer around an external signing step. The first stage prepares the
 * PDF, exposes the bytes to hash and reserves a gap for the signature. The second stage writes the
 * detached signature into that gap. Callers configure appearance, placement, certificate and
 * timestamp data through the setters before preparing, and the prepared state stays in the
 * implementing object between the two stages.
 */
package it.soltaria.firma.apps.remoteclient.common.tools.pdfbox;

import it.soltaria.firma.apps.remoteclient.common.tools.TimeStampCred;

import java.awt.Color;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.X509Certificate;
import java.util.Calendar;

public interface PDFBoxSignerUtil {

    /**
     * Font style codes passed to setFontStyle; the shown implementation applies its own switch,
     * mapping 1, 2 and 3 and treating any other value as normal.
     */
    int PDF_EMBEDDED_FONT_STYLE_BOLD = 0;
    int PDF_EMBEDDED_FONT_STYLE_BOLDITALIC = 1;
    int PDF_EMBEDDED_FONT_STYLE_ITALIC = 2;
    int PDF_EMBEDDED_FONT_STYLE_UNDERLINE = 3;

	/**
	 * Digest algorithm names in standard Java naming, for timestamp requests.
	 */
	public static final String TSA_ALGHORITM_SHA1 = "SHA-1";
    public static final String TSA_ALGHORITM_SHA256 = "SHA-256";

	
	PDFBoxSignerUtil clone();
	/**
	 * First stage: reads the PDF from the input stream and keeps the output stream for the later
	 * write; returns false instead of throwing when preparation fails.
	 */
	boolean creaHashPades(InputStream fisOriginale, OutputStream fout);
	
	byte[] getContent();
	void setContent(byte[] content);
	byte[] getDigestedContent();
	
	String getEmbedFont();
	InputStream getFisToHash();
	int getIsignPage();
	int getOffset();
	String getMsgError();
	boolean getPDFA();
	int getPadesFormat();
	boolean getSignatureInvisible();
	Calendar getSignatureTime();
	TimeStampCred getTimeStampCred();
	X509Certificate getValidcert();
	
	boolean pdfpackPadesPart2(byte[] signature);
	/**
	 * Second stage: embeds the detached CMS signature into the prepared bytes; the two-argument
	 * form first replaces the destination stream.
	 */
	boolean pdfpackPadesPart3(byte[] detachedSig);
	boolean pdfpackPadesPart3(byte[] detachedSig, OutputStream outStream);

	boolean rebuildSap(int len, int pos, File docSig, int[] range);
	
	void setCertificationLevel(int certificationLevel);
	void setCertsChainExt(X509Certificate certsExt);
	void setContact(String contact);
	void setDateFormatString(String dateFormat);
	void setDateLabel(String dateLabel);
	void setFontPath(String path);
	void setFontSize(int size);
	void setFontStyle(int style);
    void setFontColor(Color color);
	void setInsertImage(boolean set);
	void setIsignPage(int isignPage);
	void setIsignPage(int isignPage, int llx, int lly, int urx, int ury);
	void setLlx(int llx);
    void setOffset(int offset);
	void setLly(int lly);
	void setLocation(String location);
	void setLocationLabel(String locationLabel);
	void setPadesFormat(int padesFormat);
	void setPdfAConformance(boolean isConformanceRequired);
	void setReason(String reason);
	void setReasonLabel(String reasonLabel);
	void setSignatureFieldName(String name);
	void setSignatureImagePath(String imagePath);
	void setSignatureImageTransparencyEnabled(boolean set);
	void setSignatureInvisible(boolean signatureInvisible);
	void setSignatureTime(Calendar signatureTime);
	void setSignerLabel(String signerLabel);
	void setTimeStampCred(TimeStampCred timeStampCred);
	void setUrx(int urx);
	void setUry(int ury);
	void setValidcert(X509Certificate validcert);
}
