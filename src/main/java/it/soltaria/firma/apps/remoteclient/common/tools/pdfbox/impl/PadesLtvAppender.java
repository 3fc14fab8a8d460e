/*
 * Holds a class logger and two methods whose bodies are empty, so appendLtv returns without
 * reading the input file or writing to the output stream.
 */
package it.soltaria.firma.apps.remoteclient.common.tools.pdfbox.impl;

import it.soltaria.firma.apps.remoteclient.common.tools.FRClientException;

import java.io.File;
import java.io.OutputStream;
import java.security.cert.CertificateException;

import org.apache.log4j.Logger;

public class PadesLtvAppender {

    private static final Logger LOGGER = Logger.getLogger(PadesLtvAppender.class);

    public void appendLtv(File input, OutputStream output) throws FRClientException {
    }

    private void createDSS(OutputStream os) throws FRClientException, CertificateException {
    }
}
