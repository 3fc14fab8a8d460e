/*
 * Event holding the picked TransferElement; it adds nothing to the base class.
 */
package it.renvalor.transferclient.event;

import it.renvalor.transferclient.model.TransferElement;

public class ElementPickEvent extends AstractTransferElementEvent {
    public ElementPickEvent(TransferElement el) {
        super(el);
    }
}
