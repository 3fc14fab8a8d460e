/*
 * Supplies both upload and download sides with a FatelWsClient. Each call builds a fresh client
 * with its own FatelWsFactory, so an upload client and a download client never share a connection,
 * and each connects on its own first use.
 */
package it.renvalor.transferclient.transfer.upload.ws;

import it.renvalor.fatel.ws.FatelWsFactory;
import it.renvalor.transferclient.event.EventNotifier;
import it.renvalor.transferclient.properties.Properties;
import it.renvalor.transferclient.transfer.download.DownloadClient;
import it.renvalor.transferclient.transfer.download.DownloadClientFactory;
import it.renvalor.transferclient.transfer.upload.UploadClient;
import it.renvalor.transferclient.transfer.upload.UploadClientFactory;

public class WsClientFactory implements UploadClientFactory, DownloadClientFactory {
    @Override
    public UploadClient getUploadClient(Properties properties, EventNotifier notifier) {
        return new FatelWsClient(new FatelWsFactory(), properties, notifier);
    }

    @Override
    public DownloadClient getDownloadClient(Properties properties, EventNotifier notifier) {
        return new FatelWsClient(new FatelWsFactory(), properties, notifier);
    }
}
