/*
 * Maps a file to a signature mode by content type or extension, and builds a file-name regex from
 * each mode's extensions; DYNAMIC has no list and matches any name.
 */
package it.renvalor.sign;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.regex.Pattern;

public enum SignMode {
    CAdES(new String[]{"xml"}),
    PAdES(new String[]{"pdf"}),
    XAdES(new String[]{"xsl", "xslt", "xsd", "xhtml", "wsdl", "wsdd"}),
    DYNAMIC();

    private final String[] extensions;

    /**
     * Sorted here because inferSignMode looks extensions up with Arrays.binarySearch, which needs
     * sorted input.
     */
    SignMode(String[] extensionList){
        if (extensionList != null) {
            Arrays.sort(extensionList);
        }
        extensions = extensionList;
    }

    SignMode(){
        extensions = null;
    }


    public static SignMode inferSignMode(Path p) {
        String fileName = p.getFileName().toString();
        String extension;
        try {
            // A MIME type holding xml or pdf is cut to that word; any other type, such as
            // text/plain, stays whole, matches no list and yields CAdES.
            extension = Files.probeContentType(p);
            if (extension != null) {
                if (extension.contains("xml"))
                    extension = "xml";
                else
                    if (extension.contains("pdf")) {
                        extension = "pdf";
                    }
            }
        } catch (IOException e) {
            // An I/O failure counts as an unknown type, so the file name's extension decides.
            extension = "";
        }
        // content type unknown: fall back to the file name extension
        if (extension == null || extension.trim().isEmpty()) {
            int lastIndexOfDot = fileName.lastIndexOf('.');
            if (lastIndexOfDot >= 0) {
                extension = fileName.substring(lastIndexOfDot + 1);
            } else {
                extension = "";
            }
        }
        extension = extension.trim().toLowerCase();
        if (Arrays.binarySearch(PAdES.extensions, extension.trim().toLowerCase()) >= 0){
            return PAdES;
        } else if (Arrays.binarySearch(XAdES.extensions, extension) >= 0){
            return XAdES;
        } else {
            // Everything else, including "xml" and names without a dot, lands here; DYNAMIC is
            // never returned.
            return CAdES;
        }
    }

    public Pattern getMatchingPattern() {
        if (extensions == null || extensions.length == 0) {
            return Pattern.compile("^.*$");
        } else {
            StringBuilder extList = new StringBuilder();
            for(String ext : extensions){
                extList.append(ext).append('|');
            }
            // Drops the trailing '|'; for PAdES this gives (?i)\.(pdf)$.
            return Pattern.compile("(?i)\\.(" + extList.substring(0, extList.length() - 1) + ")$");
        }
    }
}
