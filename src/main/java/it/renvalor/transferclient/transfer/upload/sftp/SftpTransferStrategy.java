/*
 * Sends every file of a transfer element through one upload client and commits them together as a
 * batch. Any failure in sending or committing disconnects the client and is rethrown as
 * StrategyFailedException. After a disconnect, the client's pending batch path may still be set,
 * so the next send reconnects into it.
 */
package it.renvalor.transferclient.transfer.upload.sftp;

import it.renvalor.transferclient.event.EventNotifier;
import it.renvalor.transferclient.exception.StrategyFailedException;
import it.renvalor.transferclient.model.TransferElement;
import it.renvalor.transferclient.properties.Properties;
import it.renvalor.transferclient.transfer.TransferStrategy;
import it.renvalor.transferclient.transfer.upload.UploadClient;

import java.io.InterruptedIOException;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SftpTransferStrategy implements TransferStrategy {

	private UploadClient client;
	private static final Logger log = Logger.getLogger(SftpTransferStrategy.class.getName());

	public SftpTransferStrategy(Properties properties, SftpClientFactory factory, EventNotifier eventNotifier) {
		client = factory.getUploadClient(properties, eventNotifier);
	}

	@Override
	public boolean transfer(TransferElement el) throws StrategyFailedException {
		try {
			// Files go one at a time, so a failure partway leaves earlier files in the remote
			// batch directory without committing them.
			for (Path p : el.getFiles()) {
				client.send(p);
			}
		} catch (Exception e) {
			// any exception lets the whole transaction fail
			log.log(Level.SEVERE, "unable to transfer element", e);
			disconnect();
			// An interrupted transfer also restores the interrupt flag.
			if (e.getCause() instanceof InterruptedIOException) {
				Thread.currentThread().interrupt();
			}
			throw new StrategyFailedException(e);
		}
		return true;
	}

	@Override
	public void commit() throws StrategyFailedException {
		try {
			client.commit();
		} catch (Exception e) {
			log.log(Level.SEVERE, "unable to commit", e);
			disconnect();
			throw new StrategyFailedException(e);
		}
	}

	@Override
	public void disconnect() {
		log.fine("disconnecting client");
		client.disconnect();
	}

}
