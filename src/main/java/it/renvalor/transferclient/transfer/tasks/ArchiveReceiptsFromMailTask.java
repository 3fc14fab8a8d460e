/*
 * Pulls receipts from mail in each configured folder, limited to the configured sender domains,
 * and transfers each folder's receipts to the remote folder "in". doJob first runs
 * downloadFromMailFolders, which fills a folder-to-temporary-directory map. If that throws, every
 * directory made so far is deleted and the job stops with a DownloadMailMessagesFailed event.
 * Otherwise sendToArchiveServer works through the same folder list between a StartSendReceiptEvent
 * and an EndSendReceiptEvent, reusing the shared properties for one folder at a time. Directories
 * whose report has no failures are deleted; the others keep their files and a saved report.
 */
package it.renvalor.transferclient.transfer.tasks;

import it.renvalor.mail.MailClientFactory;
import it.renvalor.receipt.DownloadReceiptsFromMailTask;
import it.renvalor.transferclient.event.DownloadMailMessagesFailed;
import it.renvalor.transferclient.event.EndSendReceiptEvent;
import it.renvalor.transferclient.event.ErrorEvent;
import it.renvalor.transferclient.event.EventNotifier;
import it.renvalor.transferclient.event.ReportEvent;
import it.renvalor.transferclient.event.StartSendReceiptEvent;
import it.renvalor.transferclient.exception.MissingPropertyException;
import it.renvalor.transferclient.model.TransferElement;
import it.renvalor.transferclient.properties.Properties;
import it.renvalor.transferclient.properties.PropertiesHelper;
import it.renvalor.transferclient.properties.Property;
import it.renvalor.transferclient.report.DhMailReportHandler;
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
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.NoSuchProviderException;

public class ArchiveReceiptsFromMailTask {

	private Properties properties;
	private final Logger log = Logger.getLogger(getClass().getName());
	private MailClientFactory mailClientFactory;
	private TransferStrategyConfig transferStrategyConfig;
	private EventNotifier eventNotifier;

	public ArchiveReceiptsFromMailTask(Properties properties, MailClientFactory mailClientFactory, TransferStrategyConfig transferStrategyConfig,
			EventNotifier notifier) {
		this.properties = properties;
		this.mailClientFactory = mailClientFactory;
		this.transferStrategyConfig = transferStrategyConfig;
		this.eventNotifier = notifier;
	}

	/**
	 * The password is used only to open each folder's DownloadReceiptsFromMailTask.
	 */
	public void doJob(String password) {
		Map<String, String> fromDateMap = PropertiesHelper.loadMapProperty(properties, Property.MAIL_FOLDER_FROM_DATE);
		Map<String, String> toDateMap = PropertiesHelper.loadMapProperty(properties, Property.MAIL_FOLDER_TO_DATE);
		// Passed unchanged to every receipt extraction; when the property is absent, the
		// extraction gets an empty set.
		Set<String> senderDomains = properties.getSetProperty(Property.RECEIPT_SENDER_DOMAIN, Collections.emptySet());
		// Filled by downloadFromMailFolders and read both by the cleanup below and by
		// sendToArchiveServer, so all three must share this one map.
		Map<String, Path> downloadDirectoriesForFolder = new HashMap<>();
		Collection<String> mailFolderList = properties.getListProperty(Property.MAIL_FOLDER_LIST, Collections.emptyList());
		try {
			downloadFromMailFolders(password, fromDateMap, toDateMap, senderDomains, downloadDirectoriesForFolder, mailFolderList);
		} catch (Exception e) {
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
		eventNotifier.notifyEvent(new StartSendReceiptEvent());
		sendToArchiveServer(downloadDirectoriesForFolder, mailFolderList);
		eventNotifier.notifyEvent(new EndSendReceiptEvent());
	}

	/**
	 * Puts each folder's directory into the map before downloading into it, so after a failure
	 * every directory made so far is in the map for the caller to delete.
	 */
	private void downloadFromMailFolders(String password, Map<String, String> fromDateMap,
			Map<String, String> toDateMap, Set<String> senderDomains, Map<String, Path> downloadDirectoriesForFolder,
			Collection<String> mailFolderList)
			throws IOException, Exception, NoSuchProviderException, MissingPropertyException {
		for (String folder : mailFolderList) {
			// The directory exists even when the range is empty, so sendToArchiveServer still
			// transfers and reports it empty.
			Path tempDownloadDir = Files.createTempDirectory("codi_receipt_download");
			downloadDirectoriesForFolder.put(folder, tempDownloadDir);
			String dateFromString = fromDateMap.get(folder);
			long dateFrom;
			if (dateFromString == null) {
				// A missing start date means from the epoch.
				dateFrom = 0;
			} else {
				dateFrom = Long.parseLong(dateFromString);
			}
			String dateToString = toDateMap.get(folder);
			long dateTo;
			if (dateToString == null) {
				// A missing end date means today's local midnight: any time on a given day yields
				// 00:00 of that day, so today's messages are not fetched.
				Instant endSyncDate = new Date().toInstant();
				ZonedDateTime endDateAtMidNight = ZonedDateTime.ofInstant(endSyncDate, ZoneId.systemDefault())
						.toLocalDate().atStartOfDay(ZoneId.systemDefault());
				dateTo = Date.from(endDateAtMidNight.toInstant()).getTime();
			} else {
				dateTo = Long.parseLong(dateToString);
			}
			// A second run on the same day has an empty range (from = to = today 00:00): nothing to do.
			if (dateTo > dateFrom) new DownloadReceiptsFromMailTask(mailClientFactory.getClient(properties.getProperty(Property.IMAP_PROTOCOL, "imaps"), eventNotifier),
					properties.getPropertyOrThrow(Property.MAIL_IMAP_SERVER),
					properties.getIntProperty(Property.MAIL_IMAP_PORT, 993),
					properties.getPropertyOrThrow(Property.MAIL_ACCOUNT),
					password, folder, new Date(dateFrom), new Date(dateTo), senderDomains).extractReceipts(tempDownloadDir);
		}
	}

	/**
	 * The catch wraps the whole loop, so a missing property in any TransferController stops the
	 * remaining folders; folders already handled keep their results.
	 */
	private void sendToArchiveServer(Map<String, Path> downloadDirectoriesForFolder,
			Collection<String> mailFolderList) {
		try {
			for (String folder : mailFolderList) {
				Path downloadDir = downloadDirectoriesForFolder.get(folder);
				// Overwrites the shared directory list per folder so each controller transfers one
				// directory only.
				properties.putUserProperty(Property.DIRECTORY_LIST, Arrays.asList(downloadDir.toString()));
				// Every folder uploads to the same remote folder, in.
				properties.putVolatile(Property.SFTP_UPLOAD_FOLDER, "in");
				new TransferController(properties, transferStrategyConfig, eventNotifier).doJob();
				DhMailReportHandler reportHandler = new DhMailReportHandler();
				try {
					Report<TransferElement> report = reportHandler.doReport(folder, downloadDir,
							properties.getProperty(Property.MAIL_ACCOUNT));
					eventNotifier.notifyEvent(new ReportEvent(report));
					// With no failures the downloaded receipts are deleted and a delete error is
					// ignored; otherwise the report is saved and the files kept.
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
					// A report failure is logged and signalled, and the loop moves on to the next
					// folder.
					log.log(Level.SEVERE, "unable to produce report", e);
					eventNotifier.notifyEvent(new ErrorEvent("unable to produce report for: " + folder
							+ " tempDirectory: " + downloadDir));
				}
			}
		} catch (MissingPropertyException e) {
			log.log(Level.SEVERE, "unable to create transfer controller", e);
			eventNotifier.notifyEvent(new ErrorEvent("Errore nella configurazione, proprietà: "
					+ e.getMessage() + " mancante"));
		}
	}

}
