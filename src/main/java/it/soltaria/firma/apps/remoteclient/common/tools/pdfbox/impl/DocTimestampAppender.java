/*
 * Adds a document time-stamp to a PDF as an incremental update and writes it to the caller's
 * output stream. appendDocumentTimestamp loads the document, adds a signature dictionary with
 * reserved space for the token and hashes the bytes that PDFBox exposes for signing. It passes
 * that digest to getTimestamp, which asks the service configured in the shared TimestampParameters
 * for a token. The token's encoding then fills the reserved space. Any I/O, digest or service
 * failure is logged and rethrown as FRClientException.
 */
package it.soltaria.firma.apps.remoteclient.common.tools.pdfbox.impl;

import it.soltaria.firma.apps.remoteclient.common.tools.FRClientException;
import it.soltaria.jades.dts.Client;
import it.soltaria.jades.dts.TimeStampException;
import it.soltaria.jades.dts.Token;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.ExternalSigningSupport;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.bouncycastle.tsp.TimeStampToken;

public class DocTimestampAppender {

        private TimestampParameters timestampParameters;
        private static final Logger LOGGER = Logger.getLogger(DocTimestampAppender.class);

        /**
         * Space in bytes reserved for the encoded token in the signature contents; the token
         * returned by the service has to fit within it when setSignature is called.
         */
        private static final int SIGNATURE_SIZE = 5000;

        public DocTimestampAppender(TimestampParameters timestampParameters) {
                this.timestampParameters = timestampParameters;
        }

        /**
         * Appends a document time-stamp (ETSI.RFC3161) as an incremental update: the SHA-256 of the
         * signed byte ranges is stamped by the timestamp service and the token fills the signature.
         */
        public void appendDocumentTimestamp(InputStream input, OutputStream output) throws FRClientException {
                // The try-with-resources block closes the loaded document on success and on
                // failure, but the input and output streams are left open for the caller.
                try (PDDocument doc = PDDocument.load(input)) {
                        PDSignature signature = new PDSignature();
                        signature.setType(COSName.DOC_TIME_STAMP);
                        signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
                        signature.setSubFilter(COSName.getPDFName("ETSI.RFC3161"));
                        SignatureOptions options = new SignatureOptions();
                        options.setPreferredSignatureSize(SIGNATURE_SIZE);
                        // Must come before saveIncrementalForExternalSigning, which needs the
                        // signature dictionary and its reserved contents space.
                        doc.addSignature(signature, options);
                        ExternalSigningSupport external = doc.saveIncrementalForExternalSigning(output);
                        // getContent returns the byte ranges that the signature covers, which is
                        // the saved output without the contents placeholder, so the digest is
                        // taken over exactly those bytes.
                        byte[] digest = MessageDigest.getInstance("SHA-256").digest(IOUtils.toByteArray(external.getContent()));
                        // Writing the encoded token into the placeholder completes the incremental
                        // save to output.
                        external.setSignature(getTimestamp(digest).getEncoded());
                } catch (IOException | NoSuchAlgorithmException | TimeStampException e) {
                        LOGGER.error("Errore nell'apposizione della marca temporale al documento", e);
                        // The cause is kept and its message is added to the text, so callers can
                        // see the underlying reason.
                        throw new FRClientException("Errore nell'apposizione della marca temporale al documento: " + e.getMessage(), e);
                }
        }

        /**
         * Asks the timestamp service in timestampParameters to stamp an already computed digest. A
         * new client is built on every call, and service or network errors propagate to the
         * caller.
         */
        private TimeStampToken getTimestamp(byte[] digest) throws NoSuchAlgorithmException, IOException, TimeStampException {
                Client client = new Client(timestampParameters.getUrl(), timestampParameters.getUser(), timestampParameters.getPassword());
                Token response = client.getTSToken(digest);
                return response.getTimestampResponse().getTimeStampToken();
        }
}
