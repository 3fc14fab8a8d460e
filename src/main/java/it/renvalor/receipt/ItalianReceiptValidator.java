/*
 * Checks receipt file names while ignoring case: a name passes when it starts with "it" and ends
 * in .p7m, .xml or .zip.
 */
package it.renvalor.receipt;

/**
 * Validate Italian receipts.
 */
public class ItalianReceiptValidator {

    public boolean validate(final String fileName) {
        String lowerCaseName = fileName.toLowerCase();
        // For example, IT_1.XML passes, but receipt.xml fails because it lacks the prefix.
        return lowerCaseName.startsWith("it") && (lowerCaseName.endsWith(".p7m") || lowerCaseName.endsWith(".xml") || lowerCaseName.endsWith(".zip"));
    }

}
