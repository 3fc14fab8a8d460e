/*
 * Collects import results through a web-service download client, driven by marker files in a
 * monitor directory. run lists that directory and picks markers at least thirty minutes old. For
 * each one, handleFileMonitoring downloads the remote file with the marker's name, renames it with
 * an .xml suffix and deletes the marker. It then reads the downloaded result and raises one
 * ErrorEvent per error it holds. A marker whose file is not yet imported stays and is tried again
 * on a later run.
 */
package it.renvalor.transferclient.transfer.tasks;

import it.renvalor.transferclient.event.ErrorEvent;
import it.renvalor.transferclient.event.EventNotifier;
import it.renvalor.transferclient.event.WarningEvent;
import it.renvalor.transferclient.exception.MissingPropertyException;
import it.renvalor.transferclient.exception.WsFileNotImported;
import it.renvalor.transferclient.properties.Properties;
import it.renvalor.transferclient.properties.Property;
import it.renvalor.transferclient.transfer.download.DownloadClient;
import it.renvalor.transferclient.transfer.download.ImportResultErrorExctractor;
import it.renvalor.transferclient.transfer.upload.ws.WsClientFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

public class DownloadFromWsTask implements Runnable {

	/**
	 * Thirty minutes in milliseconds, 1,800,000: the minimum age of a marker before its result is
	 * requested.
	 */
	private static final int IMPORT_DELAY = 30 * 60 * 1000;
	private EventNotifier eventNotifier;
	private Properties properties;
	private WsClientFactory clientFactory;
	private Logger log = Logger.getLogger(getClass().getCanonicalName());
	
	public DownloadFromWsTask(WsClientFactory wsClientFactory, Properties properties, EventNotifier eventNotifier) {
		this.clientFactory = wsClientFactory;
		this.properties = properties;
		this.eventNotifier = eventNotifier;
	}
 
	@Override
	public void run() {
		// Created once and shared by every marker handled in this run.
		DownloadClient client = clientFactory.getDownloadClient(properties, eventNotifier);
		try {
			Path asyncMonitorFileDir = Paths.get(properties.getPropertyOrThrow(Property.ASYNC_WS_MONITOR_FILE_DIR));
	        // A monitor directory that does not exist just means there is nothing to do.
	        if(Files.exists(asyncMonitorFileDir)){
				try (Stream<Path> list = Files.list(asyncMonitorFileDir)) {
					list.filter(p -> {
						try {
							// E.g. a marker last modified at 10:00 is skipped at 10:20 and handled
							// at 10:31.
							return (System.currentTimeMillis() - Files.getLastModifiedTime(p).toMillis()) >= IMPORT_DELAY;
						} catch (IOException e) {
							log.log(Level.SEVERE, "Impossibile controllare la data del file da monitorare", e);
						}
						// When the modification time cannot be read, the marker stays in the
						// stream and is handled anyway.
						return true;
					}).forEach(p -> {
						handleFileMonitoring(p, client);
					});
				}
	        }
		} catch(IOException e) {
			log.log(Level.SEVERE, "Impossibile listare i files da monitorare", e);
			eventNotifier.notifyEvent(new ErrorEvent("Impossibile listare i files da monitorare. " + e.getMessage()));
		} catch (MissingPropertyException e) {
			log.log(Level.SEVERE, "Directory di monitoraggio non inizializzata", e);
			eventNotifier.notifyEvent(new ErrorEvent("Directory di monitoraggio non inizializzata. " + e.getMessage()));
		}
	}

	private void handleFileMonitoring(Path file, DownloadClient client) {
		Path downloadedFile = null;
		try {
			// The marker's file name is the remote file name to download.
			downloadedFile = downloadFile(client, file.getFileName().toString());
			// Deleted only after download and rename succeed. If this delete fails, the result is
			// still checked below, but the marker stays and is downloaded again next run.
			Files.delete(file);
		} catch (WsFileNotImported e) {
			// A file not yet imported is only a warning, and the marker stays for the next run.
			log.log(Level.SEVERE, "File non ancora importato", e);
			eventNotifier.notifyEvent(new WarningEvent("File non ancora importato. " + e.getMessage()));
		} catch (Exception e) {
			log.log(Level.SEVERE, "Impossibile scaricare il file", e);
			eventNotifier.notifyEvent(new ErrorEvent("Impossibile scaricare il file. " + e.getMessage()));
		}
		if(downloadedFile != null) {
			try {
				notifyFailures(downloadedFile);
			} catch(IOException e) {
				log.log(Level.SEVERE, "Impossibile leggere l'esito di download", e);
				eventNotifier.notifyEvent(new ErrorEvent("Impossibile leggere l'esito di download. " + e.getMessage()));
			}
		}
	}

	private void notifyFailures(Path downloadedFile) throws UnsupportedEncodingException, IOException {
		// Each error the extractor finds becomes its own ErrorEvent.
		new ImportResultErrorExctractor(downloadedFile).errors(error -> eventNotifier.notifyEvent(new ErrorEvent(error)));
	}

	private Path downloadFile(DownloadClient client, String fileName)
			throws MissingPropertyException, Exception {
		// Downloads into the output folder under the same name, then renames it with an .xml
		// suffix, e.g. abc becomes abc.xml.
		client.download(fileName, Paths.get(properties.getPropertyOrThrow(Property.SFTP_DOWNLOAD_OUTPUT_FOLDER)));
		Path toRename = Paths.get(properties.getPropertyOrThrow(Property.SFTP_DOWNLOAD_OUTPUT_FOLDER)).resolve(fileName);
		Path renamed = Paths.get(properties.getPropertyOrThrow(Property.SFTP_DOWNLOAD_OUTPUT_FOLDER)).resolve(fileName + ".xml");
		// Files.move with no options throws if the .xml target already exists. The caller then
		// reports it as a generic error and keeps the marker.
		Files.move(toRename, renamed);
		return renamed;
	}

}
