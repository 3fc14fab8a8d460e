package it.renvalor.transferclient.event;

/**
 * Observe transfer service's events. 
 */
public interface TransferEventObserver {

    /**
     * Called when a service's event occurs. 
     * @param event fired event.
     */
     void onEvent(Event event);
    
}
