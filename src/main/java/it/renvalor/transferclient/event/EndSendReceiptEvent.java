/*
 * Marker event without fields; observers react to its type alone.
 */
package it.renvalor.transferclient.event;

public class EndSendReceiptEvent implements Event {
}
