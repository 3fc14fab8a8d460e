/*
 * Runs one CODI archive job: it builds a TransferController with the CODI SFTP strategy from the
 * profile properties and runs it between JobStartEvent and JobEndEvent.
 */
package it.renvalor.transferclient.gui.upload.task;

import it.renvalor.transferclient.event.ErrorEvent;
import it.renvalor.transferclient.event.EventNotifier;
import it.renvalor.transferclient.event.JobEndEvent;
import it.renvalor.transferclient.event.JobStartEvent;
import it.renvalor.transferclient.exception.MissingPropertyException;
import it.renvalor.transferclient.gui.ProfileType;
import it.renvalor.transferclient.properties.Properties;
import it.renvalor.transferclient.transfer.TransferController;
import it.renvalor.transferclient.transfer.config.CodiSftpTransferStrategyConfig;

import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ArchiveFileTask implements UploadTask {

    private Logger log = Logger.getLogger(getClass().getName());
    private String profileName;

    public ArchiveFileTask(String profileName) {
        this.profileName = profileName;
    }

    @Override
    public void execute(Properties properties, EventNotifier notifier) {
        notifier.notifyEvent(new JobStartEvent());
        try {
            // A missing property while the controller is built or run is reported as an
            // ErrorEvent, with the property name taken from the exception message. JobEndEvent is
            // still sent afterwards.
            TransferController transferController = new TransferController(properties, new CodiSftpTransferStrategyConfig(notifier), notifier);
            transferController.doJob();
        } catch (MissingPropertyException e) {
            log.log(Level.SEVERE, "unable to create transfer controller", e);
            notifier.notifyEvent(new ErrorEvent("Errore nella configurazione, proprietà: " + e.getMessage() + " mancante"));
        }
        notifier.notifyEvent(new JobEndEvent());
    }

    /**
     * Nothing needs saving after the run.
     */
    @Override
    public void doFinal(Properties properties) {

    }

    @Override
    public Path getOutputLogFile(Properties properties) {
        // The log name is the current epoch millis, an underscore and the profile name, placed in
        // the CODI_ARCHIVE log folder.
        return ProfileType.CODI_ARCHIVE.getLogFolder().resolve(System.currentTimeMillis() + "_" + profileName + ".log");
    }
}
