package it.renvalor.transferclient.transfer.config;

import it.renvalor.transferclient.event.EventNotifier;
import it.renvalor.transferclient.properties.Property;

/**
 * A {@link TransferStrategyConfig} which uses ISSUED_RECEIPT compatible
 * {@link ElementPickingStrategy}s with a {@link SftpTransferStrategy}.
 *
 */
public class IssuedReceiptSftpTransferStrategyConfig extends SftpTransferStrategyConfig {

    /**
     * Picking strategies are read from ISSUED_RECEIPT_PICK_STRATEGIES, and the transfer goes
     * through the SFTP strategy.
     */
    public IssuedReceiptSftpTransferStrategyConfig(EventNotifier eventNotifier) {
        super(eventNotifier, Property.ISSUED_RECEIPT_PICK_STRATEGIES);
    }

}
