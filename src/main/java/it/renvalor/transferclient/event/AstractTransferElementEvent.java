/*
 * Base class for events about a single TransferElement: subclasses pass the element up, and
 * getTransferElement returns it unchanged.
 */
package it.renvalor.transferclient.event;

import it.renvalor.transferclient.model.TransferElement;

public abstract class AstractTransferElementEvent implements Event {

    private TransferElement element;

    public AstractTransferElementEvent(TransferElement el) {
        this.element = el;
    }

    public TransferElement getTransferElement() {
        return element;
    }

}
