/*
 * Downloads a remote SFTP folder into a local output directory in one run, turning any failure
 * into an ErrorEvent and always disconnecting the client afterwards.
 */
package it.renvalor.transferclient.transfer.tasks;

import it.renvalor.transferclient.event.ErrorEvent;
import it.renvalor.transferclient.event.EventNotifier;
import it.renvalor.transferclient.properties.Properties;
import it.renvalor.transferclient.properties.Property;
import it.renvalor.transferclient.transfer.download.DownloadClient;
import it.renvalor.transferclient.transfer.download.DownloadClientFactory;

import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DownloadFromSftpTask implements Runnable {

	/**
	 * Remote folder used when SFTP_FOLDER_TO_DOWNLOAD is not set.
	 */
	private static final String DEFAULT_DH_OUTPUT_DIR = "out";
	private EventNotifier eventNotifier;
	private Properties properties;
	private DownloadClientFactory clientFactory;
	private Logger log = Logger.getLogger(getClass().getCanonicalName());
 
	public DownloadFromSftpTask(DownloadClientFactory clientFactory, Properties properties,
			EventNotifier eventNotifier) {
		this.clientFactory = clientFactory;
		this.properties = properties;
		this.eventNotifier = eventNotifier;
	}

	@Override
	public void run() {
		// Obtained outside the try, so a failure here propagates from run and there is no client
		// to disconnect.
		DownloadClient client = clientFactory.getDownloadClient(properties, eventNotifier);
		try {
			client.download(properties.getProperty(Property.SFTP_FOLDER_TO_DOWNLOAD, DEFAULT_DH_OUTPUT_DIR),
					Paths.get(properties.getPropertyOrThrow(Property.SFTP_DOWNLOAD_OUTPUT_FOLDER)));
		} catch (Exception e) {
			// Any failure, including a missing SFTP_DOWNLOAD_OUTPUT_FOLDER property, is logged and
			// reported; nothing is rethrown.
			log.log(Level.SEVERE, "Impossibile scaricare dall'area sftp", e);
			eventNotifier.notifyEvent(new ErrorEvent("Impossibile scaricare dall'area sftp. " + e.getMessage()));
		} finally {
			// JSch session threads are not daemons: an open session keeps the program alive.
			client.disconnect();
		}
	}

}
