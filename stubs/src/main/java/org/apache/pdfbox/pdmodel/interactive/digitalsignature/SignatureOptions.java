/*
 * Stand-in for the PDFBox fork's org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions
 * (the fork is not served by any registry). It shadows stock pdfbox 2.0.37's class of the same name:
 * the stock public members (page, visual signature, preferred size, close) plus the fork members the
 * project calls: setSignatureFieldName and setPDVisibleSigProperties.
 */
package org.apache.pdfbox.pdmodel.interactive.digitalsignature;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.cos.COSDocument;
import org.apache.pdfbox.io.RandomAccessBuffer;
import org.apache.pdfbox.io.RandomAccessBufferedFileInputStream;
import org.apache.pdfbox.io.RandomAccessRead;
import org.apache.pdfbox.pdfparser.PDFParser;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSigProperties;

public class SignatureOptions implements Closeable {

    /** Default size (bytes) reserved for the signature, as in stock pdfbox. */
    public static final int DEFAULT_SIGNATURE_SIZE = 0x2500;

    private COSDocument visualSignature;
    private int preferredSignatureSize;
    private int pageNo;
    private RandomAccessRead pdfSource;
    private String signatureFieldName;
    private PDVisibleSigProperties visibleSigProperties;

    public void setPage(int pageNo) {
        this.pageNo = pageNo;
    }

    public int getPage() {
        return pageNo;
    }

    public void setVisualSignature(File file) throws IOException {
        initFromRandomAccessRead(new RandomAccessBufferedFileInputStream(file));
    }

    public void setVisualSignature(InputStream is) throws IOException {
        initFromRandomAccessRead(new RandomAccessBuffer(is));
    }

    private void initFromRandomAccessRead(RandomAccessRead rar) throws IOException {
        pdfSource = rar;
        PDFParser parser = new PDFParser(pdfSource);
        parser.parse();
        visualSignature = parser.getDocument();
    }

    public void setVisualSignature(PDVisibleSigProperties visSignatureProperties) throws IOException {
        setVisualSignature(visSignatureProperties.getVisibleSignature());
    }

    public COSDocument getVisualSignature() {
        return visualSignature;
    }

    public int getPreferredSignatureSize() {
        return preferredSignatureSize;
    }

    public void setPreferredSignatureSize(int size) {
        if (size > 0) {
            this.preferredSignatureSize = size;
        }
    }

    /** Fork member: name of the signature field to use. */
    public void setSignatureFieldName(String signatureFieldName) {
        this.signatureFieldName = signatureFieldName;
    }

    public String getSignatureFieldName() {
        return signatureFieldName;
    }

    /**
     * Fork member: takes page and preferred size from the properties and, when a visual signature
     * is enabled and was built (buildSignature), its appearance.
     */
    public void setPDVisibleSigProperties(PDVisibleSigProperties properties) throws IOException {
        this.visibleSigProperties = properties;
        setPage(properties.getPage());
        setPreferredSignatureSize(properties.getPreferredSize());
        if (properties.isVisualSignEnabled() && properties.getVisibleSignature() != null) {
            setVisualSignature(properties);
        }
    }

    public PDVisibleSigProperties getPDVisibleSigProperties() {
        return visibleSigProperties;
    }

    @Override
    public void close() throws IOException {
        try {
            if (visualSignature != null) {
                visualSignature.close();
            }
        } finally {
            if (pdfSource != null) {
                pdfSource.close();
            }
        }
    }
}
