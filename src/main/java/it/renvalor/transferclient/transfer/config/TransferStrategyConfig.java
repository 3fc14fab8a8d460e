package it.renvalor.transferclient.transfer.config;

import it.renvalor.transferclient.exception.MissingPropertyException;
import it.renvalor.transferclient.filepick.ElementPickingStrategy;
import it.renvalor.transferclient.properties.Properties;
import it.renvalor.transferclient.transfer.CommitStrategy;
import it.renvalor.transferclient.transfer.TransferStrategy;

import java.util.Optional;
import java.util.Set;

/**
 * The set of operation that a class holding any configuration, is a config,
 * which relates to {@link TransferElement} collection transfer must provide.
 *
 */
public interface TransferStrategyConfig {

    /**
     * Returns the {@link ElementPickingStrategy}s used to select the files to
     * transfer.
     *
     * @throws it.renvalor.transferclient.exception.MissingPropertyException
     */
    Set<ElementPickingStrategy> getFilePickStrategies(Properties properties) throws MissingPropertyException;

    /**
     * Returns the {@link TransferStrategy} used to transfer from the client to
     * the server.
     */
    TransferStrategy getTransferStrategy(Properties properties);

    /**
     * Returns a collection of {@link CommitStrategy}s {@link Optional}.
     */
    default Optional<Set<CommitStrategy>> getCommitStrategies(Properties properties) {
        // By default there are no commit strategies. Implementations that override this also
        // return empty when theirs cannot be built.
        return Optional.empty();
    }

}
