/*
 * Action run on each committed block of transferred elements, after the transfer strategy has
 * committed that block.
 */
package it.renvalor.transferclient.transfer;

import it.renvalor.transferclient.model.TransferElement;

import java.util.Collection;

public interface CommitStrategy {

	void commit(Collection<TransferElement> elements);
}
