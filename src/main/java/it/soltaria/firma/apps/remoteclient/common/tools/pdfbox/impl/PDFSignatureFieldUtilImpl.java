/*
 * Implements PDFSignatureFieldUtil without any behaviour: no stream is built, no layout is stored,
 * and no field exists to hold state between calls.
 */
package it.soltaria.firma.apps.remoteclient.common.tools.pdfbox.impl;

import it.soltaria.firma.apps.remoteclient.common.tools.pdfbox.PDFSignatureFieldUtil;

import java.io.OutputStream;
import java.util.LinkedList;

/**
 * Every operation here throws UnsupportedOperationException, whatever the argument.
 */
public class PDFSignatureFieldUtilImpl implements PDFSignatureFieldUtil {

    @Override
    public OutputStream createSignatureEmptyField(LinkedList<PDFLayout> list) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public OutputStream createSignatureEmptyField(String fieldName) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * The page number and the four corner coordinates are dropped, and nothing keeps them for a
     * later createSignatureEmptyField call.
     */
    @Override
    public void setPDFSignatureBoxLayout(int _iSignPage, int _llx, int _lly, int _urx, int _ury) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
