/*
 * Runs one transfer job. For each picking strategy it pulls elements until next returns null and
 * passes each element to the visitor. It commits every BLOCK_COUNT elements (default 30) and once
 * more when each strategy ends. Afterwards it always disconnects the visitor's transport, then
 * reports files left in the input directories.
 */
package it.renvalor.transferclient.transfer;

import it.renvalor.transferclient.event.ElementPickEvent;
import it.renvalor.transferclient.event.ErrorEvent;
import it.renvalor.transferclient.event.EventNotifier;
import it.renvalor.transferclient.exception.MissingPropertyException;
import it.renvalor.transferclient.filepick.ElementPickingStrategy;
import it.renvalor.transferclient.model.TransferElement;
import it.renvalor.transferclient.properties.Properties;
import it.renvalor.transferclient.properties.Property;
import it.renvalor.transferclient.transfer.config.TransferStrategyConfig;

import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TransferController {
	private static final Logger log = Logger.getLogger(TransferController.class.getName());

	private Set<ElementPickingStrategy> pickStrategies;
	private Visitor visitor;
	/**
	 * This is a field and is reset whenever a block commits, full or partial, so each strategy
	 * starts its first block from zero.
	 */
	private int count = 0;
	private Properties properties;

	private EventNotifier eventNotifier;

	/**
	 * The picking strategies and the visitor come from the same configuration, so the elements
	 * picked match the transfer and commit strategies that will handle them.
	 */
	public TransferController(Properties properties, TransferStrategyConfig transferStrategyConfig, EventNotifier eventNotifier) throws MissingPropertyException {
		this.eventNotifier = eventNotifier;
		this.properties = properties;
		pickStrategies = transferStrategyConfig.getFilePickStrategies(properties);
		log.fine("loaded " + pickStrategies.size() + " pick strategies");
		visitor = new TransferVisitor(properties,transferStrategyConfig, eventNotifier);
	}

	public void doJob() {
		try {
			for(ElementPickingStrategy pickStrategy : pickStrategies) {
				log.finest("Starting strategy: " + pickStrategy);
				TransferElement el;
				while ((el = pickStrategy.next()) != null) {
					// The interrupt check runs before each element. Thread.interrupted clears the
					// flag, and the flag is set again in the catch below.
					if(Thread.interrupted()) {
						throw new InterruptedException();
					}
					eventNotifier.notifyEvent(new ElementPickEvent(el));
					log.fine("accepting item: " + el);
					el.accept(visitor);
					count++;
					// BLOCK_COUNT is read on every element. With 30 and 65 elements picked, blocks
					// commit after 30 and 60, and the final commit takes the last 5.
					if (count >= properties.getIntProperty(Property.BLOCK_COUNT, 30)) {
						count = 0;
						log.fine("Committing block.");
						visitor.commit();
					}
				}
				log.fine("Committing last files.");
				count = 0;
				// This commit runs even if the strategy picked nothing, so the transfer strategy's
				// commit is called with an empty block.
				visitor.commit();
				log.finest("Commit done.");
			}
		} catch (InterruptedException e) {
			log.log(Level.SEVERE, "interrupted", e);
			Thread.currentThread().interrupt();
		} catch(Throwable e) {
			log.log(Level.SEVERE, "uncaught exception", e);
			eventNotifier.notifyEvent(new ErrorEvent("Unexpected error, enable error log for more information."));
		} finally {
			// Disconnects whether the job finished, was interrupted or failed.
			visitor.recycle();
		}
		// Runs after an interrupt or a failure too, because both are caught above.
		new CheckIgnoredFiles(properties, eventNotifier).execute();
	}

}
