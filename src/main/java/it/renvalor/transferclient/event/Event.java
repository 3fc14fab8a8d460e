package it.renvalor.transferclient.event;

/**
 * Events sent by service to user interface.
 */
public interface Event {
}
