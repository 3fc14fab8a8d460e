/*
 * Runs one DH archive job: it uploads issued receipts and then downloads the receipt outcomes, and
 * sends job and phase events to the notifier around the work. execute uses SFTP when SSH_HOST is
 * set, otherwise the web service when WS_URL is set, and reports an error when neither is set.
 * Each branch first writes extra volatile properties, then builds its TransferController or
 * download task, so those objects get the updated shared Properties. After the job ends, the next
 * run of the profile is scheduled whatever the outcome.
 */
package it.renvalor.transferclient.gui.upload.task;

import it.renvalor.transferclient.event.EndDownloadReceiptsOutcomeEvent;
import it.renvalor.transferclient.event.EndSendReceiptEvent;
import it.renvalor.transferclient.event.ErrorEvent;
import it.renvalor.transferclient.event.EventNotifier;
import it.renvalor.transferclient.event.JobEndEvent;
import it.renvalor.transferclient.event.JobStartEvent;
import it.renvalor.transferclient.event.StartDownloadReceiptsOutcomeEvent;
import it.renvalor.transferclient.event.StartSendReceiptEvent;
import it.renvalor.transferclient.exception.MissingPropertyException;
import it.renvalor.transferclient.gui.ArchiveServerType;
import it.renvalor.transferclient.gui.ProfileType;
import it.renvalor.transferclient.gui.upload.SchedulerHandler;
import it.renvalor.transferclient.properties.Properties;
import it.renvalor.transferclient.properties.Property;
import it.renvalor.transferclient.transfer.TransferController;
import it.renvalor.transferclient.transfer.config.IssuedReceiptSftpTransferStrategyConfig;
import it.renvalor.transferclient.transfer.config.IssuedReceiptWsTransferStrategyConfig;
import it.renvalor.transferclient.transfer.config.TransferStrategyConfig;
import it.renvalor.transferclient.transfer.tasks.DownloadFromSftpTask;
import it.renvalor.transferclient.transfer.tasks.DownloadFromWsTask;
import it.renvalor.transferclient.transfer.upload.sftp.SftpClientFactory;
import it.renvalor.transferclient.transfer.upload.ws.WsClientFactory;
import it.renvalor.transferclient.utils.Crypto;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Path;
import java.security.InvalidKeyException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ArchiveAndDownloadDhFileTask implements UploadTask {

    private Logger log = Logger.getLogger(getClass().getName());
    /**
     * Profile name, used both to schedule the next run and to name the log file.
     */
    private String profileName;

    public ArchiveAndDownloadDhFileTask(String profileName) {
        this.profileName = profileName;
    }

    @Override
    public void execute(Properties properties, EventNotifier notifier) {
        // SFTP takes precedence: when both SSH_HOST and WS_URL are set, only the SFTP branch runs.
        boolean sftpClient = properties.getProperty(Property.SSH_HOST, null) != null;
        boolean wsClient = properties.getProperty(Property.WS_URL, null) != null;
        // JobStartEvent and JobEndEvent are sent on each of the three branches, including the
        // configuration error, so listeners see the job close.
        notifier.notifyEvent(new JobStartEvent());
        if (sftpClient) {
            executeSftpJob(properties, notifier);
        } else if (wsClient) {
            executeWsJob(properties, notifier);
        } else {
            log.severe("no send client set");
            notifier.notifyEvent(new ErrorEvent("Nessun server di archiviazione impostato"));
        }
        notifier.notifyEvent(new JobEndEvent());
        // Scheduling comes after JobEndEvent whether or not the job succeeded; a failure to
        // schedule is only logged, and execute still returns normally.
        try {
            SchedulerHandler.scheduleAtNextTimeInterval(ProfileType.DH_ARCHIVE, profileName);
        } catch (IOException e) {
            log.log(Level.SEVERE, "impossibile schedulare la prossima esecuzione", e);
        }
    }

    /**
     * Upload runs before download. A MissingPropertyException stops the sequence where it is
     * thrown, so the later phases and their end events are not sent. It is reported as an
     * ErrorEvent naming the property taken from the exception message.
     */
    private void executeSftpJob(Properties properties, EventNotifier notifier) {
        try {
            sendStartUploadEvent(notifier);
            executeSftpUpload(properties, notifier);
            sendEndUploadEvent(notifier);
            sendStartDownloadEvent(notifier);
            executeSftpDownload(properties, notifier);
            sendEndDownloadEvent(notifier);
        } catch (MissingPropertyException e) {
            log.log(Level.SEVERE, "unable to create transfer controller", e);
            notifier.notifyEvent(new ErrorEvent("Errore nella configurazione, proprietà: " + e.getMessage() + " mancante"));
        }
    }

    /**
     * Same phase order as the SFTP job. Key-derivation failures while building the monitoring
     * folder are reported apart from a missing property; either one stops the remaining phases.
     */
    private void executeWsJob(Properties properties, EventNotifier notifier) {
        try {
            sendStartUploadEvent(notifier);
            executeWsUpload(properties, notifier);
            sendEndUploadEvent(notifier);
            sendStartDownloadEvent(notifier);
            executeWsDownload(properties, notifier);
            sendEndDownloadEvent(notifier);
        } catch (InvalidKeyException | UnsupportedEncodingException e) {
            log.log(Level.SEVERE, "Impossibile generare la cartella di monitoring per il profilo ws", e);
            notifier.notifyEvent(new ErrorEvent("Impossibile generare la cartella di monitoring per il profilo ws"));
        } catch (MissingPropertyException e) {
            log.log(Level.SEVERE, "unable to create transfer controller", e);
            notifier.notifyEvent(new ErrorEvent("Errore nella configurazione, proprietà: " + e.getMessage() + " mancante"));
        }
    }

    private void sendEndDownloadEvent(EventNotifier notifier) {
        notifier.notifyEvent(new EndDownloadReceiptsOutcomeEvent());
    }

    private void sendStartDownloadEvent(EventNotifier notifier) {
        notifier.notifyEvent(new StartDownloadReceiptsOutcomeEvent());
    }

    private void sendEndUploadEvent(EventNotifier notifier) {
        notifier.notifyEvent(new EndSendReceiptEvent());
    }

    private void sendStartUploadEvent(EventNotifier notifier) {
        notifier.notifyEvent(new StartSendReceiptEvent());
    }

    private void executeWsDownload(Properties properties, EventNotifier notifier) throws InvalidKeyException, UnsupportedEncodingException, MissingPropertyException {
        // The monitoring folder is the DH archive folder, then a hex key derived from WS_URL and
        // WS_USERNAME joined by ':', then "monitoring". It therefore depends on both values, and a
        // missing URL or username throws MissingPropertyException before the download task is
        // built.
        properties.putVolatile(Property.ASYNC_WS_MONITOR_FILE_DIR, ArchiveServerType.DH.getArchiveServerFolder()
                .resolve(Crypto.aes128HexKeyFromString(properties.getPropertyOrThrow(Property.WS_URL) + ":"
                        + properties.getPropertyOrThrow(Property.WS_USERNAME)))
                .resolve("monitoring")
                .toString());
        // The task receives the properties that now hold the monitoring folder set above.
        DownloadFromWsTask task = new DownloadFromWsTask(new WsClientFactory(), properties, notifier);
        task.run();
    }

    private void executeSftpDownload(Properties properties, EventNotifier notifier) {
        DownloadFromSftpTask task = new DownloadFromSftpTask(new SftpClientFactory(), properties, notifier);
        task.run();
    }

    private void executeWsUpload(Properties properties, EventNotifier notifier) throws InvalidKeyException, UnsupportedEncodingException, MissingPropertyException {
        // Sets the same monitoring folder as the download step, before the controller is created,
        // so upload and download use one folder for a given URL and user.
        properties.putVolatile(Property.ASYNC_WS_MONITOR_FILE_DIR, ArchiveServerType.DH.getArchiveServerFolder()
                .resolve(Crypto.aes128HexKeyFromString(properties.getPropertyOrThrow(Property.WS_URL) + ":"
                        + properties.getPropertyOrThrow(Property.WS_USERNAME)))
                .resolve("monitoring")
                .toString());
        TransferStrategyConfig transferStrategyConfig = new IssuedReceiptWsTransferStrategyConfig(notifier);
        TransferController controller = new TransferController(properties, transferStrategyConfig, notifier);
        controller.doJob();
    }

    private void executeSftpUpload(Properties properties, EventNotifier notifier) throws MissingPropertyException {
        TransferStrategyConfig transferStrategyConfig = new IssuedReceiptSftpTransferStrategyConfig(notifier);
        // The upload folder is fixed to "in" before the TransferController is built from these
        // properties.
        properties.putVolatile(Property.SFTP_UPLOAD_FOLDER, "in");
        TransferController controller = new TransferController(properties, transferStrategyConfig, notifier);
        controller.doJob();
    }

    /**
     * No finishing step: this job keeps no state that needs saving after the run.
     */
    @Override
    public void doFinal(Properties properties) {

    }

    @Override
    public Path getOutputLogFile(Properties properties) {
        // Gives a new name on each call: the current epoch millis, an underscore and the profile
        // name. For a call at 123 ms with profile p, this is 123_p.log in the DH_ARCHIVE log
        // folder.
        return ProfileType.DH_ARCHIVE.getLogFolder().resolve(System.currentTimeMillis() + "_" + profileName + ".log");
    }
}
