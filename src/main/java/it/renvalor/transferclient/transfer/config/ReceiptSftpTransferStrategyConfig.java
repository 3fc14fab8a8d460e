package it.renvalor.transferclient.transfer.config;

import it.renvalor.transferclient.event.EventNotifier;
import it.renvalor.transferclient.properties.Property;

/**
 * A {@link TransferStrategyConfig} which utilizes RECEIPT compatible
 * {@link ElementPickingStrategy}s with a {@link SftpTransferStrategy}.
 *
 */
public class ReceiptSftpTransferStrategyConfig extends SftpTransferStrategyConfig {

    /**
     * Picking strategies are read from RECEIPT_PICK_STRATEGIES, and the transfer goes through the
     * SFTP strategy.
     */
    public ReceiptSftpTransferStrategyConfig(EventNotifier eventNotifier) {
        super(eventNotifier, Property.RECEIPT_PICK_STRATEGIES);
    }

}
