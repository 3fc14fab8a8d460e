/*
 * Uploads receipt files to the Fatel web service and downloads asynchronous import results from
 * it, through one FatelWsWrapper that is created on demand. Both send and download connect lazily
 * through ensureClientConnected. Send either uploads receipt/descriptor pairs or uploads a single
 * zip, and checks each XML reply for an "esito" of OK. Download fetches a result document, checks
 * that it holds a parseable import date, writes it to disk and then emits start, progress and end
 * events for the file.
 */
package it.renvalor.transferclient.transfer.upload.ws;

import it.renvalor.fatel.ws.FatelWsException;
import it.renvalor.fatel.ws.FatelWsWrapper;
import it.renvalor.fatel.ws.WsServiceFactory;
import it.renvalor.transferclient.event.EventNotifier;
import it.renvalor.transferclient.event.FileTransferEndEvent;
import it.renvalor.transferclient.event.FileTransferProgressEvent;
import it.renvalor.transferclient.event.FileTransferStartEvent;
import it.renvalor.transferclient.exception.WsFileNotImported;
import it.renvalor.transferclient.properties.Properties;
import it.renvalor.transferclient.properties.Property;
import it.renvalor.transferclient.transfer.download.DownloadClient;
import it.renvalor.transferclient.transfer.upload.UploadClient;
import it.renvalor.transferclient.utils.Extensions;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.joox.Match;

public class FatelWsClient implements UploadClient, DownloadClient {
    private EventNotifier eventNotifier;
    private Properties properties;
    private WsServiceFactory wsFactory;
    /**
     * Null until connect runs; it stays set after disconnect, so ensureClientConnected only
     * connects while it has never been assigned.
     */
    private FatelWsWrapper fatelWsClient;
    private final Logger log = Logger.getLogger(this.getClass().getName());

    public FatelWsClient(WsServiceFactory factory, Properties properties, EventNotifier eventNotifier) {
        this.wsFactory = factory;
        this.properties = properties;
        this.eventNotifier = eventNotifier;
    }

    @Override
    public void connect() throws Exception {
        // The wrapper is stored before the login call, so disconnect can still reach it if the
        // login throws.
        this.fatelWsClient = new FatelWsWrapper(new URL(this.properties.getPropertyOrThrow(Property.WS_URL)), this.wsFactory);
        this.fatelWsClient.connect(this.properties.getPropertyOrThrow(Property.WS_USERNAME), this.properties.getPropertyOrThrow(Property.WS_PASSWORD));
    }

    @Override
    public void disconnect() {
        // Failures are only logged, so strategies can call this from their catch blocks without
        // replacing the exception they are about to rethrow.
        if (this.fatelWsClient != null) {
            try {
                this.fatelWsClient.disconnect();
            } catch (Exception e) {
                this.log.log(Level.SEVERE, "unable to disconnect", e);
            }
        }
    }

    @Override
    public void commit() throws Exception {

    }

    @Override
    public void send(Path... p) throws Exception {
        this.ensureClientConnected();
        // With 4 paths, two pair uploads run, (p0,p1) then (p2,p3). One path ending in "zip" in
        // any case goes to the zip upload. One other path, or 3 paths, throws. An empty array
        // counts as even and sends nothing.
        if (p.length % 2 == 0) {
            this.sendRecepitAndDescriptorFiles(p);
        } else if (p.length == 1 && Extensions.checkExtensionIgnoreCase(p[0].getFileName().toString(), "zip")) {
            this.sendZipFile(p);
        } else {
            throw new IllegalArgumentException("Path does not have a valid receipt and descriptor");
        }
    }

    private void sendZipFile(Path... p) throws FatelWsException, Exception {
        Match response = this.fatelWsClient.sendReceivedReceiptsInBlocks(p[0], new WsProgressMonitor(p[0], this.eventNotifier));
        try {
            // A NullPointerException raised while reading the reply, for example a null text, is
            // reported as a 501 that carries the whole reply.
            if (!response.find("esito").text().equals("OK")) {
                throw new FatelWsException(501, "Invio fallito errore: " + response.find("errore").text());
            }
        } catch (NullPointerException e) {
            throw new FatelWsException(501, "Invio fallito errore: risposta dal ws non conforme: " + response.toString());
        }
    }

    private void sendRecepitAndDescriptorFiles(Path... p) throws Exception, FatelWsException {
        // Pairs are sent in order, and the first failed reply stops the loop, so the pairs before
        // it have already been uploaded.
        for (int i = 0; i < p.length; i += 2) {
            // 1st path = receipt, 2nd path = descriptor
            Match response = this.fatelWsClient.sendReceivedReceiptInBlocks(p[i], p[i + 1],
                    new WsProgressMonitor(p[i], this.eventNotifier));
            try {
                if (!response.find("esito").text().equals("OK")) {
                    throw new FatelWsException(501, "Invio fallito errore: " + response.find("errore").text());
                }
            } catch (NullPointerException e) {
                throw new FatelWsException(501, "Invio fallito errore: risposta dal ws non conforme: " + response.toString());
            }
        }
    }

    @Override
    public void download(String fileToDownload, Path outputDirectory) throws Exception {
        this.ensureClientConnected();
        // The result is validated before anything touches the output directory, so a rejected
        // result leaves any existing file in place.
        Match result = this.fatelWsClient.downloadAsyncResult(fileToDownload);
        this.validateWsResponseOrThrow(fileToDownload, result);
        Path importResultFile = outputDirectory.resolve(fileToDownload);
        // The old file is deleted first so that the written XML replaces it completely.
        Files.deleteIfExists(importResultFile);
        result.write(importResultFile.toFile());
        // The result arrives in a single call, so a synthetic transfer of size 1 is reported as
        // started, fully progressed and ended.
        this.eventNotifier.notifyEvent(new FileTransferStartEvent(fileToDownload, 1L));
        this.eventNotifier.notifyEvent(new FileTransferProgressEvent(fileToDownload, 1L, 1L));
        this.eventNotifier.notifyEvent(new FileTransferEndEvent(fileToDownload, 1L));
    }

    private void validateWsResponseOrThrow(String fileToDownload, Match wsResult) throws WsFileNotImported, IOException {
        // Any reply other than exactly one root element is rejected with the raw XML in the
        // message.
        if (wsResult.size() != 1) {
            StringWriter writer = new StringWriter();
            wsResult.write(writer);
            throw new IOException("In valid response from ws: xml is not well formed\n" + writer.toString());
        }

        String importDate = wsResult.find("dataImportazione").text();
        // A missing or empty import date means the service has not imported the file yet.
        if (importDate == null || (importDate != null && importDate.isEmpty())) {
           throw new WsFileNotImported(fileToDownload);
        } else {
            try {
                // The date only has to parse with the configured pattern, and a failure is logged
                // at FINE and reported as not imported.
                new SimpleDateFormat(this.properties.getPropertyOrThrow(Property.IMPORT_DATE_FORMAT)).parse(importDate);
            } catch (Exception e) {
                log.log(Level.FINE, "error in parsing ws formatted date", e);
                throw new WsFileNotImported(fileToDownload);
            }
        }
    }

    private void ensureClientConnected() throws Exception {
        if (this.fatelWsClient == null) {
            this.connect();
        }
        Objects.requireNonNull(this.fatelWsClient, "client is not connected");
    }
}
