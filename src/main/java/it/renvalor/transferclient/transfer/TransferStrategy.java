/*
 * Transport used by TransferVisitor: it sends each element, commits the block at block boundaries,
 * and disconnects at the end of the job.
 */
package it.renvalor.transferclient.transfer;

import it.renvalor.transferclient.exception.StrategyFailedException;
import it.renvalor.transferclient.model.TransferElement;

public interface TransferStrategy {

	boolean transfer(TransferElement el) throws StrategyFailedException;

	void commit() throws StrategyFailedException;

	void disconnect();

}
