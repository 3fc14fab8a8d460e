/*
 * Pairs element-picking strategies with an SFTP transfer strategy; the base class loads the
 * picking strategies from whichever property the caller passes, and the subclasses differ only in
 * that property. No commit strategies are given, so the interface default of an empty Optional
 * applies.
 */
package it.renvalor.transferclient.transfer.config;

import it.renvalor.transferclient.event.EventNotifier;
import it.renvalor.transferclient.properties.Properties;
import it.renvalor.transferclient.properties.Property;
import it.renvalor.transferclient.transfer.TransferStrategy;
import it.renvalor.transferclient.transfer.upload.sftp.SftpClientFactory;
import it.renvalor.transferclient.transfer.upload.sftp.SftpTransferStrategy;

/**
 * A {@link TransferStrategyConfig} which permits the usage of
 * {@link ElementPickingStrategy}s with a {@link SftpTransferStrategy}.
 *
 */
public class SftpTransferStrategyConfig extends FilePickProviderStrategyConfig {

    public SftpTransferStrategyConfig(EventNotifier eventNotifier, Property filePickStrategiesProperty) {
        super(eventNotifier, filePickStrategiesProperty);
    }

    @Override
    public TransferStrategy getTransferStrategy(Properties properties) {
        // Each call builds a new strategy and client factory sharing this config's event notifier.
        return new SftpTransferStrategy(properties, new SftpClientFactory(), eventNotifier);
    }

}
