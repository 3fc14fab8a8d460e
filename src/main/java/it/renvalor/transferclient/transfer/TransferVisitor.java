/*
 * Sends each visited element through the configured transfer strategy and keeps the elements that
 * did not throw. On commit, it commits the transport first, then runs every commit strategy on
 * that block, and then empties the block. Commit strategies come from the COMMIT_STRATEGIES
 * property, plus any that the configuration adds.
 */
package it.renvalor.transferclient.transfer;

import it.renvalor.transferclient.compat.StreamSupport;
import it.renvalor.transferclient.event.EventNotifier;
import it.renvalor.transferclient.event.TransferCompletedEvent;
import it.renvalor.transferclient.event.TransferFailedEvent;
import it.renvalor.transferclient.event.TransferStartEvent;
import it.renvalor.transferclient.exception.MissingPropertyException;
import it.renvalor.transferclient.exception.StrategyFailedException;
import it.renvalor.transferclient.model.TransferElement;
import it.renvalor.transferclient.properties.Properties;
import it.renvalor.transferclient.properties.PropertiesHelper;
import it.renvalor.transferclient.properties.Property;
import it.renvalor.transferclient.transfer.config.TransferStrategyConfig;
import it.renvalor.transferclient.utils.Exceptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TransferVisitor implements Visitor {
	private static final Logger log = Logger.getLogger(TransferVisitor.class.getName());
	private TransferStrategy strategy;
	private ArrayList<TransferElement> elements;
	private Set<CommitStrategy> commitStrategies;
	private EventNotifier eventNotifier;

	public TransferVisitor(Properties properties, TransferStrategyConfig transferStrategyConfig, EventNotifier eventNotifier) throws MissingPropertyException {
		this.eventNotifier = eventNotifier;
		strategy = transferStrategyConfig.getTransferStrategy(properties);
		// Classes listed in COMMIT_STRATEGIES are created through a constructor that takes
		// (Properties, EventNotifier).
		commitStrategies = PropertiesHelper.loadInstancesOf(properties,
				CommitStrategy.class,
				Property.COMMIT_STRATEGIES,
				new Class[]{ Properties.class, EventNotifier.class},
				new Object[]{properties, eventNotifier});
		transferStrategyConfig.getCommitStrategies(properties).ifPresent(strategies -> commitStrategies.addAll(strategies));
		// BLOCK_COUNT only sizes the list at the start; the list still grows if more elements
		// arrive before a commit.
		elements = new ArrayList<>(properties.getIntProperty(Property.BLOCK_COUNT, 30));
	}

	@Override
	public void visit(TransferElement el) {
		log.info("transferring: " + el.getFiles()[0]);
		eventNotifier.notifyEvent(new TransferStartEvent(el));
		try {
			// The element joins the block whenever transfer returns, whatever boolean it returns.
			boolean result = strategy.transfer(el);
			log.fine("transfer ok: " + result);
			elements.add(el);
			eventNotifier.notifyEvent(new TransferCompletedEvent(el));
		} catch (StrategyFailedException e) {
			log.log(Level.SEVERE, "Can't transfer file -> " + el.getFiles()[0], e);
			eventNotifier.notifyEvent(new TransferFailedEvent(el, Exceptions.getRootCause(e).getMessage()));
		}
	}

	@Override
	public void commit() {
		try {
			strategy.commit();
			// The commit strategies get a read-only view of the live list, so they cannot change
			// the block; the view empties when the list is cleared.
			Collection<TransferElement> unmodificable = Collections.unmodifiableList(elements);
			StreamSupport.stream(commitStrategies).forEach(s -> s.commit(unmodificable));
		} catch (StrategyFailedException e) {
			log.log(Level.SEVERE, "Can't commit files.", e);
		}
		// The list is cleared on success and on failure, so the next block starts empty.
		elements.clear();
	}

	@Override
	public void recycle() {
		// Only disconnects and does not commit; TransferController commits before it reaches this
		// call on its normal path.
		strategy.disconnect();
	}
}
