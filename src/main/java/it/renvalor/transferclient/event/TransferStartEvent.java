/*
 * Element event with no extra fields, built from one TransferElement.
 */
package it.renvalor.transferclient.event;

import it.renvalor.transferclient.model.TransferElement;

public class TransferStartEvent extends AstractTransferElementEvent {
    public TransferStartEvent(TransferElement el) {
        super(el);
    }
}
