/*
 * Creates SftpClient instances for the upload side and the download side. Each call returns a new
 * client, so the clients share no connection, session, progress monitor or transaction state. A
 * connection opened through one is not reused by another, and disconnecting one leaves the others
 * connected.
 */
package it.renvalor.transferclient.transfer.upload.sftp;

import it.renvalor.transferclient.event.EventNotifier;
import it.renvalor.transferclient.properties.Properties;
import it.renvalor.transferclient.transfer.download.DownloadClient;
import it.renvalor.transferclient.transfer.download.DownloadClientFactory;
import it.renvalor.transferclient.transfer.upload.UploadClient;
import it.renvalor.transferclient.transfer.upload.UploadClientFactory;

public class SftpClientFactory implements UploadClientFactory, DownloadClientFactory {

    @Override
    public UploadClient getUploadClient(Properties properties, EventNotifier eventNotifier) {
        return new SftpClient(properties, eventNotifier);
    }

    @Override
    public DownloadClient getDownloadClient(Properties properties, EventNotifier eventNotifier) {
        return new SftpClient(properties, eventNotifier);
    }


}
