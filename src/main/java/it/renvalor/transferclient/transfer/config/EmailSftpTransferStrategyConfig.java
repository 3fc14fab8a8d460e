package it.renvalor.transferclient.transfer.config;

import it.renvalor.transferclient.event.EventNotifier;
import it.renvalor.transferclient.properties.Property;

/**
 * A {@link TransferStrategyConfig} which uses EMAIL compatible
 * {@link ElementPickingStrategy}s with a {@link SftpTransferStrategy}.
 *
 */
public class EmailSftpTransferStrategyConfig extends SftpTransferStrategyConfig {

    /**
     * Picking strategies are read from EMAIL_PICK_STRATEGIES, and the transfer goes through the
     * SFTP strategy.
     */
    public EmailSftpTransferStrategyConfig(EventNotifier eventNotifier) {
        super(eventNotifier, Property.EMAIL_PICK_STRATEGIES);
    }

}
