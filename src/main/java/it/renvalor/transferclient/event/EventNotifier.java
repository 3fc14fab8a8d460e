/*
 * Passes each event to an array of observers, one after another in array order.
 */
package it.renvalor.transferclient.event;

import java.util.logging.Level;
import java.util.logging.Logger;

public class EventNotifier {

    private static final Logger log = Logger.getLogger(EventNotifier.class.getName());

    private TransferEventObserver[] observers;

    /**
     * When no observers are set, events are dropped; if an observer throws anything, even an
     * Error, it is logged and the remaining observers still get the event.
     */
    public void notifyEvent(Event ev) {
        if(observers != null) {
            for(TransferEventObserver observer : observers) {
                try {
                    observer.onEvent(ev);
                } catch (Throwable e) {
                    log.log(Level.SEVERE, "Observer error", e);
                }
            }
        }
    }

    /**
     * The varargs array is stored as is and replaces any earlier one; a call with no arguments
     * leaves an empty array.
     */
    public void setEventObservers(TransferEventObserver... observers) {
        this.observers = observers;
    }

    public static EventNotifier from(TransferEventObserver... observer) {
        EventNotifier notifier = new EventNotifier();
        notifier.setEventObservers(observer);
        return notifier;
    }
}
