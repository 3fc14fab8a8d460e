/*
 * Downloads mail from each configured IMAP folder into its own temporary directory, then transfers
 * and reports each directory. doJob runs in two phases. The first downloads every folder within a
 * per-folder time window, and on any failure it stops the whole job and deletes all temporary
 * directories. The second sets the shared properties for one folder at a time, runs a
 * TransferController on them and publishes a report. A folder's directory is deleted when its
 * report has no failures, otherwise the report is saved and the files are kept.
 */
package it.renvalor.transferclient.transfer.tasks;

import it.renvalor.mail.DownloadMailTask;
import it.renvalor.mail.MailClientFactory;
import it.renvalor.transferclient.event.DownloadMailMessagesFailed;
import it.renvalor.transferclient.event.ErrorEvent;
import it.renvalor.transferclient.event.EventNotifier;
import it.renvalor.transferclient.event.ReportEvent;
import it.renvalor.transferclient.exception.MissingPropertyException;
import it.renvalor.transferclient.model.TransferElement;
import it.renvalor.transferclient.properties.Properties;
import it.renvalor.transferclient.properties.PropertiesHelper;
import it.renvalor.transferclient.properties.Property;
import it.renvalor.transferclient.report.CodiMailReportHandler;
import it.renvalor.transferclient.report.Report;
import it.renvalor.transferclient.transfer.TransferController;
import it.renvalor.transferclient.transfer.config.TransferStrategyConfig;
import it.renvalor.transferclient.utils.FileUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ArchiveMailTask {

	private Properties properties;
	private final Logger log = Logger.getLogger(getClass().getName());
	private MailClientFactory mailClientFactory;
	private EventNotifier eventNotifier;
	private TransferStrategyConfig strategyConfig;

	public ArchiveMailTask(Properties properties, MailClientFactory mailClientFactory, TransferStrategyConfig strategyConfig, EventNotifier notifier) {
		this.properties = properties;
		this.mailClientFactory = mailClientFactory;
		this.eventNotifier = notifier;
		this.strategyConfig = strategyConfig;
	}

	/**
	 * The password is passed only to each DownloadMailTask.
	 */
	public void doJob(String password) {
		Collection<String> encryptedFolders = properties.getListProperty(Property.ENCRYPTED_MAIL_FOLDER_LIST,
				Collections.emptyList());
		// Both maps are keyed by folder name and hold epoch milliseconds as text; a folder absent
		// from a map gets the default bound below.
		Map<String, String> fromDateMap = PropertiesHelper.loadMapProperty(properties, Property.MAIL_FOLDER_FROM_DATE);
		Map<String, String> toDateMap = PropertiesHelper.loadMapProperty(properties, Property.MAIL_FOLDER_TO_DATE);
		Map<String, Path> downloadDirectoriesForFolder = new HashMap<>();
		Collection<String> mailFolderList = properties.getListProperty(Property.MAIL_FOLDER_LIST, Collections.emptyList());
		try {
			Path tempDownloadDir = null;
			for (String folder : mailFolderList) {
				// A directory is created for every folder even when its window turns out empty, so
				// the second phase always finds one to transfer and report.
				tempDownloadDir = Files.createTempDirectory("codi_mail_download");
				downloadDirectoriesForFolder.put(folder, tempDownloadDir);
				String dateFromString = fromDateMap.get(folder);
				long dateFrom;
				if (dateFromString == null) {
					// A missing start date means from the epoch, so all mail up to the end date.
					dateFrom = 0;
				} else {
					dateFrom = Long.parseLong(dateFromString);
				}
				String dateToString = toDateMap.get(folder);
				long dateTo;
				if (dateToString == null) {
					// A missing end date means today's local midnight: a run at 15:40 uses 00:00
					// of that same day, so the current day's mail is excluded.
					Instant endSyncDate = new Date().toInstant();
					ZonedDateTime endDateAtMidNight = ZonedDateTime.ofInstant(endSyncDate, ZoneId.systemDefault()).toLocalDate().atStartOfDay(ZoneId.systemDefault());
					dateTo = Date.from(endDateAtMidNight.toInstant()).getTime();
				} else {
					dateTo = Long.parseLong(dateToString);
				}
				// An empty or inverted window skips the download but keeps the empty directory.
				if (dateTo > dateFrom) {
					new DownloadMailTask(properties.getProperty(Property.IMAP_PROTOCOL, "imaps"),
							properties.getPropertyOrThrow(Property.MAIL_IMAP_SERVER),
							properties.getIntProperty(Property.MAIL_IMAP_PORT, 993),
							properties.getPropertyOrThrow(Property.MAIL_ACCOUNT),
							password, folder, new Date(dateFrom), new Date(dateTo), tempDownloadDir,
							mailClientFactory, eventNotifier).call();
				} else {
					log.fine("Niente da fare,  la data di fine è superiore alla data di inizio");
				}
			}
		
		} catch (Exception e) {
			// Any failure above stops every folder, including those already downloaded: a date
			// Long.parseLong cannot read, or a missing server or account property.
			log.log(Level.SEVERE, "errore durante il download dei messaggi di posta", e);
			eventNotifier.notifyEvent(new DownloadMailMessagesFailed(e));
			for (Path folderToDelete : downloadDirectoriesForFolder.values()) {
				try {
					FileUtils.removeRecursive(folderToDelete);
				} catch (IOException ignored) {
				}
			}
			return;
		}
		for (String folder : mailFolderList) {
			Path downloadDir = downloadDirectoriesForFolder.get(folder);
			// Only folders named in ENCRYPTED_MAIL_FOLDER_LIST mark their download directory as
			// encrypted.
			if (encryptedFolders.contains(folder)) {
				properties.putUserProperty(Property.ENCRYPTED_DIRS, Arrays.asList(downloadDir.toString()));
			}
			// The shared properties are overwritten per folder, so the controller created next
			// sees only this folder's directory.
			properties.putUserProperty(Property.DIRECTORY_LIST, Arrays.asList(downloadDir.toString()));
			// The remote folder is the mail folder name prefixed with TO_WORK, e.g. INBOX becomes
			// TO_WORKINBOX.
			properties.putVolatile(Property.SFTP_UPLOAD_FOLDER, "TO_WORK" + folder);
			try {
				new TransferController(properties, strategyConfig, eventNotifier).doJob();
			} catch (MissingPropertyException e) {
				// A configuration failure is reported, and a report is still built for this folder
				// before the loop moves on.
				log.log(Level.SEVERE, "unable to create transfer controller", e);
				eventNotifier.notifyEvent(new ErrorEvent("Errore nella configurazione, proprietà: "
						+ e.getMessage() + " mancante"));
			}
			CodiMailReportHandler reportHandler = new CodiMailReportHandler();
			try {
				Report<? extends TransferElement> report = reportHandler.doReport(folder, downloadDir,
						properties.getProperty(Property.MAIL_ACCOUNT));
				eventNotifier.notifyEvent(new ReportEvent(report));
				// On success the downloaded mail is deleted and a failed delete is ignored;
				// otherwise the report is saved and the directory kept.
				if (report.getFailed().size() == 0) {
					try {
						FileUtils.removeRecursive(downloadDir);
					} catch (IOException e) {
						// niente di cui preoccuparsi
					}
				} else {
					report.save();
				}
			} catch (IOException e) {
				log.log(Level.SEVERE, "unable to produce report", e);
				eventNotifier.notifyEvent(new ErrorEvent("unable to produce report for: " + folder
						+ " tempDirectory: " + downloadDir));
			}
		}
	}

}
