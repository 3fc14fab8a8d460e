/*
 * Transfer strategy for received receipts, passing each transfer element to one upload client that
 * the factory supplies. Receipt elements are sent as a receipt/descriptor pair, and zip elements
 * are sent one file per call. Any failure is logged, disconnects the client and is rethrown
 * wrapped in StrategyFailedException. Commit delegates to the client.
 */
package it.renvalor.transferclient.transfer.upload.ws;

import it.renvalor.transferclient.event.EventNotifier;
import it.renvalor.transferclient.exception.StrategyFailedException;
import it.renvalor.transferclient.model.ReceiptTransferElement;
import it.renvalor.transferclient.model.TransferElement;
import it.renvalor.transferclient.model.ZipTransferElement;
import it.renvalor.transferclient.properties.Properties;
import it.renvalor.transferclient.transfer.TransferStrategy;
import it.renvalor.transferclient.transfer.upload.UploadClient;
import it.renvalor.transferclient.transfer.upload.UploadClientFactory;

import java.io.InterruptedIOException;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WsTransferStrategy implements TransferStrategy {
    private static final Logger log = Logger.getLogger(WsTransferStrategy.class.getName());
    private UploadClient client;

    public WsTransferStrategy(Properties properties, UploadClientFactory factory, EventNotifier eventNotifier) {
        // The client is built once here and shared by every transfer and commit call.
        this.client = factory.getUploadClient(properties, eventNotifier);
    }

    @Override
    public boolean transfer(TransferElement el) throws StrategyFailedException {
        try {
            if (el instanceof ReceiptTransferElement) {
                ReceiptTransferElement receiptElement = (ReceiptTransferElement) el;
                this.client.send(receiptElement.getReceipt(), receiptElement.getDescriptor());
            } else if (el instanceof ZipTransferElement){
                // Each file is a separate send, so the files must be zips for FatelWsClient to
                // accept them, and the first failing file stops the rest.
                for(Path file : el.getFiles()) {
                    this.client.send(file);
                }
            } else {
                // Caught by the handler below, so the caller receives it wrapped in another
                // StrategyFailedException after a disconnect.
                throw new StrategyFailedException("element is not a receipt");
            }
        } catch (Exception e) {
            log.log(Level.SEVERE, "unable to transfer element", e);
            this.disconnect();
            // An InterruptedIOException cause restores the interrupt flag. Either way the element
            // fails, so TransferVisitor keeps it out of the commit.
            if (e.getCause() instanceof InterruptedIOException) {
                Thread.currentThread().interrupt();
            }
            throw new StrategyFailedException(e);
        }
        // Failures always throw, so the return value is always true.
        return true;
    }

    @Override
    public void commit() throws StrategyFailedException {
        try {
            // A failing commit also disconnects the client before the wrapped exception is thrown.
            this.client.commit();
        } catch (Exception e) {
            log.log(Level.SEVERE, "unable to commit", e);
            this.disconnect();
            throw new StrategyFailedException(e);
        }
    }

    @Override
    public void disconnect() {
        log.fine("disconnecting client");
        this.client.disconnect();
    }
}
