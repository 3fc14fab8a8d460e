/*
 * Marker event without data; its type is the whole message.
 */
package it.renvalor.transferclient.event;

public class StartDownloadReceiptsOutcomeEvent implements Event {
}
