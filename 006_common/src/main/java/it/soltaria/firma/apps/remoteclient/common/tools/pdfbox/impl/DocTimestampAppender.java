package it.soltaria.firma.apps.remoteclient.common.tools.pdfbox.impl;

import it.soltaria.firma.apps.remoteclient.common.tools.FRClientException;
import it.soltaria.jades.dts.Client;
import it.soltaria.jades.dts.TimeStampException;
import it.soltaria.jades.dts.Token;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;

import org.apache.log4j.Logger;
import org.bouncycastle.tsp.TimeStampToken;

public class DocTimestampAppender {

        private TimestampParameters timestampParameters;
        private static final Logger LOGGER = Logger.getLogger(DocTimestampAppender.class);

        private static final int SIGNATURE_SIZE = 5000;

        public DocTimestampAppender(TimestampParameters timestampParameters) {
                this.timestampParameters = timestampParameters;
        }

        public void appendDocumentTimestamp(InputStream input, OutputStream output) throws FRClientException {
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
