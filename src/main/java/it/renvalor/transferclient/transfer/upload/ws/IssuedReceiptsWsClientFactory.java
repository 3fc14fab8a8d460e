/*
 * Supplies upload strategies with an issued-receipts client, building a new
 * IssuedReceiptsFatelWsClient and a new FatelWsFactory on every call.
 */
package it.renvalor.transferclient.transfer.upload.ws;

import it.renvalor.fatel.ws.FatelWsFactory;
import it.renvalor.transferclient.event.EventNotifier;
import it.renvalor.transferclient.properties.Properties;
import it.renvalor.transferclient.transfer.upload.UploadClient;
import it.renvalor.transferclient.transfer.upload.UploadClientFactory;

public class IssuedReceiptsWsClientFactory implements UploadClientFactory {
    @Override
    public UploadClient getUploadClient(Properties properties, EventNotifier notifier) {
        return new IssuedReceiptsFatelWsClient(new FatelWsFactory(), properties, notifier);
    }
}
