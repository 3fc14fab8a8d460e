/*
 * Stand-in for the PDFBox fork's
 * org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSigProperties (the fork is
 * not served by any registry). It shadows stock pdfbox 2.0.37's class of the same name: the stock
 * public members plus the fork members the project calls (PDF/A flag, labels, date format, image and
 * font streams, font colour and style, integer box geometry). The fork members only hold their values.
 */
package org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;

public class PDVisibleSigProperties {

    /** Fork member: style of the signature text. */
    public enum FontStyle { NORMAL, BOLD, ITALIC, BOLDITALIC }

    private String signerName;
    private String signerLocation;
    private String signatureReason;
    private boolean visualSignEnabled;
    private int page;
    private int preferredSize;
    private InputStream visibleSignature;
    private PDVisibleSignDesigner pdVisibleSignature;

    private boolean pdfA;
    private String reasonLabel;
    private String locationLabel;
    private String signedByLabel;
    private String dateLabel;
    private String dateFormat;
    private InputStream signatureImageStream;
    private InputStream signatureFontStream;
    private Color signatureFontColor;
    private FontStyle signatureFontStyle = FontStyle.NORMAL;
    private int xAxis;
    private int yAxis;
    private int height;
    private int width;

    /** Builds the appearance from the designer set with setPdVisibleSignature. */
    public void buildSignature() throws IOException {
        PDFTemplateCreator creator = new PDFTemplateCreator(new PDVisibleSigBuilder());
        setVisibleSignature(creator.buildPDF(getPdVisibleSignature()));
    }

    public String getSignerName() { return signerName; }
    public PDVisibleSigProperties signerName(String signerName) { this.signerName = signerName; return this; }

    public String getSignerLocation() { return signerLocation; }
    public PDVisibleSigProperties signerLocation(String signerLocation) { this.signerLocation = signerLocation; return this; }

    public String getSignatureReason() { return signatureReason; }
    public PDVisibleSigProperties signatureReason(String signatureReason) { this.signatureReason = signatureReason; return this; }

    public int getPage() { return page; }
    public PDVisibleSigProperties page(int page) { this.page = page; return this; }

    public int getPreferredSize() { return preferredSize; }
    public PDVisibleSigProperties preferredSize(int preferredSize) { this.preferredSize = preferredSize; return this; }

    public boolean isVisualSignEnabled() { return visualSignEnabled; }
    public PDVisibleSigProperties visualSignEnabled(boolean visualSignEnabled) { this.visualSignEnabled = visualSignEnabled; return this; }

    public PDVisibleSignDesigner getPdVisibleSignature() { return pdVisibleSignature; }
    public PDVisibleSigProperties setPdVisibleSignature(PDVisibleSignDesigner pdVisibleSignature) { this.pdVisibleSignature = pdVisibleSignature; return this; }

    public InputStream getVisibleSignature() { return visibleSignature; }
    public void setVisibleSignature(InputStream visibleSignature) { this.visibleSignature = visibleSignature; }

    public boolean isPdfA() { return pdfA; }
    public void setPdfA(boolean pdfA) { this.pdfA = pdfA; }

    public String getReasonLabel() { return reasonLabel; }
    public void setReasonLabel(String reasonLabel) { this.reasonLabel = reasonLabel; }

    public String getLocationLabel() { return locationLabel; }
    public void setLocationLabel(String locationLabel) { this.locationLabel = locationLabel; }

    public String getSignedByLabel() { return signedByLabel; }
    public void setSignedByLabel(String signedByLabel) { this.signedByLabel = signedByLabel; }

    public String getDateLabel() { return dateLabel; }
    public void setDateLabel(String dateLabel) { this.dateLabel = dateLabel; }

    public String getDateFormat() { return dateFormat; }
    public void setDateFormat(String dateFormat) { this.dateFormat = dateFormat; }

    public InputStream getSignatureImageStream() { return signatureImageStream; }
    public void setSignatureImageStream(InputStream signatureImageStream) { this.signatureImageStream = signatureImageStream; }

    public InputStream getSignatureFontStream() { return signatureFontStream; }
    public void setSignatureFontStream(InputStream signatureFontStream) { this.signatureFontStream = signatureFontStream; }

    public Color getSignatureFontColor() { return signatureFontColor; }
    public void setSignatureFontColor(Color signatureFontColor) { this.signatureFontColor = signatureFontColor; }

    public FontStyle getSignatureFontStyle() { return signatureFontStyle; }
    public void setSignatureFontStyle(FontStyle signatureFontStyle) { this.signatureFontStyle = signatureFontStyle; }

    public int getxAxis() { return xAxis; }
    public PDVisibleSigProperties xAxis(int xAxis) { this.xAxis = xAxis; return this; }

    public int getyAxis() { return yAxis; }
    public PDVisibleSigProperties yAxis(int yAxis) { this.yAxis = yAxis; return this; }

    public int getHeight() { return height; }
    public PDVisibleSigProperties height(int height) { this.height = height; return this; }

    public int getWidth() { return width; }
    public PDVisibleSigProperties width(int width) { this.width = width; return this; }
}
