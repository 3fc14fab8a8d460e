/*
 * Loads PDF files with PDFBox to check that they open and to count their signature dictionaries,
 * logging failures instead of throwing them. Each check reloads the file from its path and closes
 * the document in finally.
 */
package it.soltaria.firma.apps.remoteclient.common.tools.pdfbox.impl;

import it.soltaria.firma.apps.remoteclient.common.util.StackUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;

public class PdfUtil {

    private static Logger logger = Logger.getLogger(PdfUtil.class);
    boolean valid = false, signed = false;
    ArrayList<String> names = null;

    public ArrayList<String> getNames() {
        return names;

    }

    public boolean isSigned() {
        return signed;

    }

    public boolean isValid() {
        return valid;
    }

    //checks that the file can be loaded as a pdf document

    public boolean checkPdfValidity(String file) {
        PDDocument document = null;
        try {
            // Any failure to open or parse the file, a missing file included, goes to the catch
            // and returns false; valid is set only on success.
            document = PDDocument.load(new File(file));
            valid = true;
        } catch (Exception e) {
            logger.error("Controllo validità pdf fallito. " + StackUtil.stackTraceToString(e));
            return false;
        } finally {
            // document is still null when loading failed; closeQuietly ignores a null argument and
            // any error on close.
            IOUtils.closeQuietly(document);
        }
        return this.valid;
    }

    //returns the number of signature dictionaries in the pdf, 0 on error

    public int checkSignedWiText(String file) {
        PDDocument document = null;
        try {
            document = PDDocument.load(new File(file));
            // The count is read before finally closes the document. An unsigned PDF gives 0, the
            // same value as a load failure.
            return document.getSignatureDictionaries().size();
        } catch (Exception e) {
            logger.error("Controllo campi firma pdf fallito. " + StackUtil.stackTraceToString(e));
            return 0;
        } finally {
            IOUtils.closeQuietly(document);
        }
    }

    //metodo dummy per leggere le date di firma

    public ArrayList<Date> checkSigningTime(String filename) {
        ArrayList<Date> dates = new ArrayList<>();

        return dates;
    }
}
