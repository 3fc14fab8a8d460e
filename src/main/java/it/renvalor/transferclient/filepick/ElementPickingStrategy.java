/*
 * Each next() call yields one element to transfer, or null when none is available.
 */
package it.renvalor.transferclient.filepick;

import it.renvalor.transferclient.model.TransferElement;

import org.eclipse.jdt.annotation.Nullable;

public interface ElementPickingStrategy {
	
	@Nullable
	public TransferElement next() throws InterruptedException;

}
