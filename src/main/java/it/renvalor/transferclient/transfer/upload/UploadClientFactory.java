/*
 * Builds an upload client from the given properties and the notifier that receives its transfer
 * events.
 */
package it.renvalor.transferclient.transfer.upload;

import it.renvalor.transferclient.event.EventNotifier;
import it.renvalor.transferclient.properties.Properties;

public interface UploadClientFactory {

    public UploadClient getUploadClient(Properties properties, EventNotifier eventNotifier);

}
