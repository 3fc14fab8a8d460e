/*
 * Runs a DH mail archiving job; doFinal then moves each folder's sync window forward. execute
 * gives each configured mail folder that has no end date an end date of today's local midnight. It
 * then archives receipts from mail through an SFTP or web service strategy, chosen by SSH_HOST or
 * WS_URL. Its notifier wraps the caller's and sets archiveFailed on any DownloadMailMessagesFailed
 * event, including those raised for a missing password or a missing client. doFinal reads that
 * flag to decide whether the end dates become the next start dates.
 */
package it.renvalor.transferclient.gui.upload.task;

import it.renvalor.mail.MailClientFactory;
import it.renvalor.transferclient.compat.StreamSupport;
import it.renvalor.transferclient.event.DownloadMailMessagesFailed;
import it.renvalor.transferclient.event.EventNotifier;
import it.renvalor.transferclient.event.JobEndEvent;
import it.renvalor.transferclient.event.JobStartEvent;
import it.renvalor.transferclient.exception.MissingPropertyException;
import it.renvalor.transferclient.gui.ProfileHelper;
import it.renvalor.transferclient.gui.ProfileType;
import it.renvalor.transferclient.gui.upload.SchedulerHandler;
import it.renvalor.transferclient.properties.Properties;
import it.renvalor.transferclient.properties.PropertiesHelper;
import it.renvalor.transferclient.properties.Property;
import it.renvalor.transferclient.transfer.config.ReceiptSftpTransferStrategyConfig;
import it.renvalor.transferclient.transfer.config.ReceiptWsTransferStrategyConfig;
import it.renvalor.transferclient.transfer.tasks.ArchiveReceiptsFromMailTask;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ArchiveDhMailTask implements UploadTask {

    private String profileName;
    private Logger log = Logger.getLogger(getClass().getName());
    /**
     * Set during execute by the wrapping notifier and read later by doFinal, so it carries state
     * between the two calls on this instance.
     */
    private boolean archiveFailed;

    public ArchiveDhMailTask(String profileName) {
        this.profileName = profileName;
    }

    @Override
    public void execute(Properties properties, EventNotifier outerNotifier) {
        // Cleared at the start so that a failure seen by an earlier execute on this instance does
        // not affect this run.
        archiveFailed = false;
        // A run that could not download the mails (also inside doJob) keeps the start dates.
        EventNotifier notifier = EventNotifier.from(ev -> {
            if (ev instanceof DownloadMailMessagesFailed) {
                archiveFailed = true;
            }
            // Every event is still passed on to the caller's notifier; the wrapper only watches
            // for failures.
            outerNotifier.notifyEvent(ev);
        });
        boolean sftpClient = properties.getProperty(Property.SSH_HOST, null) != null;
        boolean wsClient = properties.getProperty(Property.WS_URL, null) != null;
        Collection<String> mailFolderList = properties.getListProperty(Property.MAIL_FOLDER_LIST, Collections.emptyList());
        Map<String, String> endDateProperties = PropertiesHelper.loadMapProperty(properties, Property.MAIL_FOLDER_TO_DATE);
        // Existing end dates are kept; only folders without one get a date. Example with the
        // system zone at UTC: a run at 142200000 ms (15:30 on the second day since the epoch)
        // stores 86400000, that day's midnight. An empty folder list leaves the map as it was
        // loaded.
        StreamSupport.stream(mailFolderList).forEach(item -> {
            if (!endDateProperties.containsKey(item)) {
                Instant endSyncDate = new Date().toInstant();
                ZonedDateTime endDateAtMidNight = ZonedDateTime.ofInstant(endSyncDate, ZoneId.systemDefault()).toLocalDate().atStartOfDay(ZoneId.systemDefault());
                long dateTo = Date.from(endDateAtMidNight.toInstant()).getTime();
                endDateProperties.put(item, "" + dateTo);
            }
        });
        // The map is written back before the job starts, so the properties passed to the archiving
        // task hold an end date for each listed folder.
        PropertiesHelper.putMapProperty(properties, Property.MAIL_FOLDER_TO_DATE, endDateProperties);
        notifier.notifyEvent(new JobStartEvent());
        if (sftpClient) {
            try {
                // A missing MAIL_PASSWORD becomes DownloadMailMessagesFailed on the wrapped
                // notifier, which marks the run as failed.
                new ArchiveReceiptsFromMailTask(properties, new MailClientFactory(), new ReceiptSftpTransferStrategyConfig(notifier), notifier).doJob(properties.getPropertyOrThrow(Property.MAIL_PASSWORD));
            } catch (MissingPropertyException e) {
                log.severe("missing account password");
                notifier.notifyEvent(new DownloadMailMessagesFailed(e));
            }
        } else if (wsClient) {
            try {
                new ArchiveReceiptsFromMailTask(properties, new MailClientFactory(), new ReceiptWsTransferStrategyConfig(notifier), notifier).doJob(properties.getPropertyOrThrow(Property.MAIL_PASSWORD));
            } catch (MissingPropertyException e) {
                log.severe("missing account password");
                notifier.notifyEvent(new DownloadMailMessagesFailed(e));
            }
        } else {
            log.severe("no send client set");
            // Having no client also counts as a failed archive, so doFinal will not advance the
            // dates.
            notifier.notifyEvent(new DownloadMailMessagesFailed(new IllegalArgumentException("Server di archiviazione non riconosciuto.")));
        }
        notifier.notifyEvent(new JobEndEvent());
        try {
            // The next run is scheduled after JobEndEvent whatever the outcome; a scheduling
            // failure is only logged.
            SchedulerHandler.scheduleAtNextTimeInterval(ProfileType.DH_EMAIL, profileName);
        } catch (IOException e) {
            log.log(Level.SEVERE, "impossibile schedulare la prossima esecuzione", e);
        }
    }

    /**
     * Turns this run's end dates into the next run's start dates, rounded down to midnight, then
     * saves the DH_EMAIL profile file. If the run could not archive, the start dates are kept.
     */
    @Override
    public void doFinal(Properties properties) {
        if (archiveFailed) {
            // On failure only the to-date map is dropped and nothing is saved here, so the stored
            // from-dates stay as they were.
            properties.removeUserProperty(Property.MAIL_FOLDER_TO_DATE);
            return;
        }
        Map<String, String> endDateProperties = PropertiesHelper.loadMapProperty(properties, Property.MAIL_FOLDER_TO_DATE);
        // Each end date is rounded down to local midnight again. An entry that fails to parse is
        // logged, left unchanged, and still becomes a start date.
        for (Map.Entry<String, String> e : endDateProperties.entrySet()) {
            try {
                Instant endSyncDate = new Date(Long.parseLong(e.getValue())).toInstant();
                ZonedDateTime endDateAtMidNight = ZonedDateTime.ofInstant(endSyncDate, ZoneId.systemDefault()).toLocalDate().atStartOfDay(ZoneId.systemDefault());
                long newValue = Date.from(endDateAtMidNight.toInstant()).getTime();
                e.setValue("" + newValue);
            } catch (Throwable e1) {
                log.log(Level.SEVERE, "unable to update end sync date", e1);
            }
        }
        // The to-dates are removed and the rounded map is stored as MAIL_FOLDER_FROM_DATE before
        // saving. The saved DH_EMAIL profile therefore carries the new start dates rather than
        // this run's end dates.
        properties.removeUserProperty(Property.MAIL_FOLDER_TO_DATE);
        PropertiesHelper.putMapProperty(properties, Property.MAIL_FOLDER_FROM_DATE, endDateProperties);
        properties.saveUserProperties(ProfileHelper.getProfileFile(ProfileType.DH_EMAIL, profileName));
    }

    @Override
    public Path getOutputLogFile(Properties properties) {
        // The name is the current epoch millis, an underscore and the profile name, placed in the
        // DH_EMAIL log folder.
        return ProfileType.DH_EMAIL.getLogFolder().resolve(System.currentTimeMillis() + "_" + profileName + ".log");
    }
}
