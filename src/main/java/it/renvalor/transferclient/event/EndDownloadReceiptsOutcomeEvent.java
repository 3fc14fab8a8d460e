/*
 * Marker event with no data, so observers learn only from its type.
 */
package it.renvalor.transferclient.event;

public class EndDownloadReceiptsOutcomeEvent implements Event {
}
