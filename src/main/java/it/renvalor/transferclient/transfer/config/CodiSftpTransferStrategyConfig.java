package it.renvalor.transferclient.transfer.config;

import it.renvalor.transferclient.event.EventNotifier;
import it.renvalor.transferclient.properties.Property;

/**
 * A {@link TransferStrategyConfig} which uses CODI compatible
 * {@link ElementPickingStrategy}s with a {@link SftpTransferStrategy}.
 *
 */
public class CodiSftpTransferStrategyConfig extends SftpTransferStrategyConfig {

    /**
     * Picking strategies are read from CODI_PICK_STRATEGIES, and the transfer goes through the
     * SFTP strategy.
     */
    public CodiSftpTransferStrategyConfig(EventNotifier eventNotifier) {
        super(eventNotifier, Property.CODI_PICK_STRATEGIES);
    }

}
