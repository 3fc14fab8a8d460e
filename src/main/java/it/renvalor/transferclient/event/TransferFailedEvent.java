/*
 * Element event that also carries an error text, the only element event here with a field of its
 * own.
 */
package it.renvalor.transferclient.event;

import it.renvalor.transferclient.model.TransferElement;

public class TransferFailedEvent extends AstractTransferElementEvent {

    private String error;

    public TransferFailedEvent(TransferElement el, String error) {
        super(el);
        this.error = error;
    }

    public String getError() {
        return error;
    }

}
