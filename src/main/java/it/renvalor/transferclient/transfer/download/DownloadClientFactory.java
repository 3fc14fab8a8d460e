/*
 * Declares one factory method that builds a DownloadClient from the given properties and event
 * notifier.
 */
package it.renvalor.transferclient.transfer.download;

import it.renvalor.transferclient.event.EventNotifier;
import it.renvalor.transferclient.properties.Properties;

/**
 * Generates {@link DownloadClient} instances.
 *
 */
public interface DownloadClientFactory {

    DownloadClient getDownloadClient(Properties properties, EventNotifier eventNotifier);

}
