/*
 * Empty marker event whose meaning comes only from its type.
 */
package it.renvalor.transferclient.event;

public class JobStartEvent implements Event {
}
