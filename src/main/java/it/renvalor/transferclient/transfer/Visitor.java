/*
 * Visitor over transfer elements, with a block commit and a release of resources at the end of the
 * job.
 */
package it.renvalor.transferclient.transfer;

import it.renvalor.transferclient.model.TransferElement;

public interface Visitor {
	void visit(TransferElement el);

	void commit();

	void recycle();
}
