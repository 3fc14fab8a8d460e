package it.renvalor.transferclient.transfer.config;

import it.renvalor.transferclient.event.EventNotifier;
import it.renvalor.transferclient.properties.Properties;
import it.renvalor.transferclient.properties.Property;
import it.renvalor.transferclient.transfer.TransferStrategy;
import it.renvalor.transferclient.transfer.upload.ws.WsClientFactory;
import it.renvalor.transferclient.transfer.upload.ws.WsTransferStrategy;

/**
 * A {@link TransferStrategyConfig} which will provide
 * {@link ElementPickingStrategy}s which pick files destined to the receipt
 * service, and all utility objects needed during the transfer phase.
 *
 */
public class ReceiptWsTransferStrategyConfig extends FilePickProviderStrategyConfig {

    /**
     * This config has no commit strategies of its own, so the interface default (empty) applies.
     */
    public ReceiptWsTransferStrategyConfig(EventNotifier eventNotifier) {
        super(eventNotifier, Property.RECEIPT_PICK_STRATEGIES);
    }

    @Override
    public TransferStrategy getTransferStrategy(Properties properties) {
        // BLOCK_COUNT is set to 1 as a user property on every call, before the web service
        // strategy receives the properties.
        properties.putUserProperty(Property.BLOCK_COUNT, 1);
        return new WsTransferStrategy(properties, new WsClientFactory(), eventNotifier);
    }

}
