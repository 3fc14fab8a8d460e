/*
 * Supplies what is needed to send issued receipts through a web service. The element-picking
 * strategies come from the ISSUED_RECEIPT_PICK_STRATEGIES property via the base class, and the
 * transfer strategy is an IssuedReceiptWsTransferStrategy. The commit step is a single
 * SaveIssuedReceiptsSentOnAsyncWs. getTransferStrategy writes BLOCK_COUNT into the shared
 * properties as a side effect. Failures while building the commit strategy are logged and reported
 * as error events, not thrown.
 */
package it.renvalor.transferclient.transfer.config;

import it.renvalor.transferclient.event.ErrorEvent;
import it.renvalor.transferclient.event.EventNotifier;
import it.renvalor.transferclient.exception.MissingPropertyException;
import it.renvalor.transferclient.properties.Properties;
import it.renvalor.transferclient.properties.Property;
import it.renvalor.transferclient.transfer.CommitStrategy;
import it.renvalor.transferclient.transfer.SaveIssuedReceiptsSentOnAsyncWs;
import it.renvalor.transferclient.transfer.TransferStrategy;
import it.renvalor.transferclient.transfer.upload.ws.IssuedReceiptWsTransferStrategy;
import it.renvalor.transferclient.transfer.upload.ws.IssuedReceiptsWsClientFactory;

import java.io.IOException;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A {@link TransferStrategyConfig} which will provide
 * {@link ElementPickingStrategy}s which pick files destined to the issued
 * receipt service, and all utility objects needed during the transfer phase.
 *
 */
public class IssuedReceiptWsTransferStrategyConfig extends FilePickProviderStrategyConfig {

    private Logger log = Logger.getLogger(getClass().getName());

    public IssuedReceiptWsTransferStrategyConfig(EventNotifier eventNotifier) {
        super(eventNotifier, Property.ISSUED_RECEIPT_PICK_STRATEGIES);
    }

    @Override
    public TransferStrategy getTransferStrategy(Properties properties) {
        // Sets the block count to 1 on the same Properties object that the transfer strategy
        // receives on the next line.
        properties.putUserProperty(Property.BLOCK_COUNT, 1);
        return new IssuedReceiptWsTransferStrategy(properties, new IssuedReceiptsWsClientFactory(), eventNotifier);
    }

    @Override
    public Optional<Set<CommitStrategy>> getCommitStrategies(Properties properties) {
        try {
            // Set.of yields an immutable one-element set, and the constructor may throw either
            // exception handled below.
            return Optional.of(Set.of(new SaveIssuedReceiptsSentOnAsyncWs(properties)));
        } catch (MissingPropertyException e) {
            log.log(Level.SEVERE, "WS file monitoring dir is not set.", e);
            eventNotifier.notifyEvent(new ErrorEvent("WS file monitoring dir is not set, the files sent will not be monitored."));
        } catch (IOException e) {
            log.log(Level.SEVERE, "Could not create monitoring directory.", e);
            eventNotifier.notifyEvent(new ErrorEvent("Could not create monitoring directory, the files sent will not be monitored."));
        }
        // Reached only after a caught failure, so the caller gets no commit strategies and sent
        // files go unmonitored.
        return Optional.empty();
    }

}
