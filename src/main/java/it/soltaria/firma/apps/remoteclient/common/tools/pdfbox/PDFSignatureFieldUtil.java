/*
 * Describes creating empty signature fields, either one by name or several from PDFLayout
 * descriptions, returning the PDF as a stream, and setting a default box rectangle and page.
 */
package it.soltaria.firma.apps.remoteclient.common.tools.pdfbox;

import it.soltaria.firma.apps.remoteclient.common.tools.pdfbox.impl.PDFLayout;

import java.io.OutputStream;
import java.util.LinkedList;

public interface PDFSignatureFieldUtil {
    public abstract OutputStream createSignatureEmptyField(LinkedList<PDFLayout> layouts);
	public abstract OutputStream createSignatureEmptyField(String name);
    public abstract void setPDFSignatureBoxLayout(int llx, int lly, int urx, int ury, int page);
}
