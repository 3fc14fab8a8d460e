/*
 * Upload client for issued receipts on the Fatel web service, connecting lazily on the first send.
 * One send call either uploads receipt/descriptor pairs one by one or uploads a single zip. Each
 * XML reply must carry an "esito" of OK, otherwise a FatelWsException with code 501 is thrown.
 * Progress is reported through a WsProgressMonitor for each upload, and commit does nothing.
 */
package it.renvalor.transferclient.transfer.upload.ws;

import it.renvalor.fatel.ws.FatelWsException;
import it.renvalor.fatel.ws.FatelWsWrapper;
import it.renvalor.fatel.ws.WsServiceFactory;
import it.renvalor.transferclient.event.EventNotifier;
import it.renvalor.transferclient.properties.Properties;
import it.renvalor.transferclient.properties.Property;
import it.renvalor.transferclient.transfer.upload.UploadClient;
import it.renvalor.transferclient.utils.Extensions;

import java.net.URL;
import java.nio.file.Path;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.joox.Match;

public class IssuedReceiptsFatelWsClient implements UploadClient {
    private EventNotifier eventNotifier;
    private Properties properties;
    private WsServiceFactory wsFactory;
    private FatelWsWrapper fatelWsClient;
    private final Logger log = Logger.getLogger(this.getClass().getName());

    public IssuedReceiptsFatelWsClient(WsServiceFactory factory, Properties properties, EventNotifier eventNotifier) {
        this.wsFactory = factory;
        this.properties = properties;
        this.eventNotifier = eventNotifier;
    }

    @Override
    public void connect() throws Exception {
        // The wrapper is assigned before login, so disconnect can still reach it if the login call
        // throws.
        this.fatelWsClient = new FatelWsWrapper(new URL(this.properties.getPropertyOrThrow(Property.WS_URL)), this.wsFactory);
        this.fatelWsClient.connect(this.properties.getPropertyOrThrow(Property.WS_USERNAME), this.properties.getPropertyOrThrow(Property.WS_PASSWORD));
    }

    @Override
    public void disconnect() {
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
        // The connection is made only when the wrapper has never been assigned, and disconnect
        // does not clear it.
        if (fatelWsClient == null) {
            this.connect();
        }
        Objects.requireNonNull(this.fatelWsClient, "client is not connected");
        // An even count is read as pairs: with 2 paths, one pair upload runs with p0 as the
        // receipt and p1 as the descriptor. Zero paths also take this branch and send nothing.
        if (p.length % 2 == 0) {
            for (int i = 0; i < p.length; i += 2) {
                // 1st path = receipt, 2nd path = descriptor
                Match response = this.fatelWsClient.sendIssuedReceiptInBlocks(p[i], p[i + 1], new WsProgressMonitor(p[i], this.eventNotifier));
                try {
                    // A NullPointerException raised while reading the reply, such as a null text,
                    // becomes a 501 with the full reply text.
                    if (!response.find("esito").text().equals("OK")) {
                        throw new FatelWsException(501, "Invio fallito errore: " + response.find("errore").text());
                    }
                } catch (NullPointerException e) {
                    throw new FatelWsException(501, "Invio fallito errore: risposta dal ws non conforme: " + response.toString());
                }
            }
        } else if (p.length == 1 && Extensions.checkExtensionIgnoreCase(p[0].getFileName().toString(), "zip")) {
            // A single path whose name ends in "zip", in any case, is uploaded whole, and progress
            // is reported under that path.
            Match response = this.fatelWsClient.sendIssuedReceiptsInBlocks(p[0], new WsProgressMonitor(p[0], this.eventNotifier));
            try {
                if (!response.find("esito").text().equals("OK")) {
                    throw new FatelWsException(501, "Invio fallito errore: " + response.find("errore").text());
                }
            } catch (NullPointerException e) {
                throw new FatelWsException(501, "Invio fallito errore: risposta dal ws non conforme: " + response.toString());
            }
        } else {
            throw new IllegalArgumentException("Path does not have a valid receipt and descriptor");
        }
    }
}
