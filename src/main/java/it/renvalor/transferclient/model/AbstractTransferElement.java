/*
 * Supplies the shared accept method, which hands the element itself to the visitor.
 */
package it.renvalor.transferclient.model;

import it.renvalor.transferclient.transfer.Visitor;

public abstract class AbstractTransferElement implements TransferElement {
	@Override
	public void accept(Visitor visitor) {
		visitor.visit(this);
	}
}
