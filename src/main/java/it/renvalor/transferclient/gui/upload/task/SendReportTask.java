/*
 * Runs the resend of one stored report as its own job. The run sits between start and end events,
 * doFinal keeps no state, and the log file name comes from the mail account.
 */
package it.renvalor.transferclient.gui.upload.task;

import it.renvalor.transferclient.event.EventNotifier;
import it.renvalor.transferclient.event.JobEndEvent;
import it.renvalor.transferclient.event.JobStartEvent;
import it.renvalor.transferclient.gui.ProfileType;
import it.renvalor.transferclient.properties.Properties;
import it.renvalor.transferclient.properties.Property;
import it.renvalor.transferclient.report.Report;
import it.renvalor.transferclient.transfer.tasks.ArchiveMailFromReportTask;

import java.nio.file.Path;
import java.util.logging.Logger;

/**
 * Resends one saved report as a mail archive job.
 */
public class SendReportTask implements UploadTask {
    private Logger log = Logger.getLogger(getClass().getName());
    private Report<?> report;

    public SendReportTask(Report<?> report) {
        this.report = report;
    }

    @Override
    public void execute(Properties properties, EventNotifier notifier) {
        // Unlike RecoverReportTask, which resends inside an outer job, this task opens and closes
        // its own job around the resend.
        notifier.notifyEvent(new JobStartEvent());
        // Raw cast, because the task cannot take the wildcard type directly.
        new ArchiveMailFromReportTask(properties, (Report) report, notifier).run();
        // Sent whenever run returns normally, whatever the archive task reported.
        notifier.notifyEvent(new JobEndEvent());
    }

    /**
     * A single resend moves no date properties and saves no profile file.
     */
    @Override
    public void doFinal(Properties properties) {

    }

    /**
     * Each call stamps the current time, so calls in different milliseconds name different files.
     */
    @Override
    public Path getOutputLogFile(Properties properties) {
        // Without MAIL_ACCOUNT the name becomes e.g. 1700000000000_nessun_account.log.
        return ProfileType.CODI_EMAIL.getLogFolder().resolve(System.currentTimeMillis() + "_" + properties.getProperty(Property.MAIL_ACCOUNT,"nessun_account") + ".log");
    }
}
