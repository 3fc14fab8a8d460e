/*
 * Before running a wrapped task, resends each saved report stored under a given name, then passes
 * execution, doFinal and the log path to that task. Each report's path is put into REPORT_TO_SEND,
 * and the report is loaded back from that path and archived from mail using the caller's notifier.
 */
package it.renvalor.transferclient.gui.upload.task;

import it.renvalor.transferclient.event.EventNotifier;
import it.renvalor.transferclient.exception.MissingPropertyException;
import it.renvalor.transferclient.gui.Dialogs;
import it.renvalor.transferclient.properties.Properties;
import it.renvalor.transferclient.properties.Property;
import it.renvalor.transferclient.report.Report;
import it.renvalor.transferclient.report.ReportHandler;
import it.renvalor.transferclient.transfer.tasks.ArchiveMailFromReportTask;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RecoverReportTask implements UploadTask {

    private UploadTask subtask;
    private String name;
    private Logger log = Logger.getLogger(getClass().getName());
    private ReportHandler<?> reportHandler;

    public RecoverReportTask(ReportHandler<?> reportHandler, String name, UploadTask subtask) {
        this.subtask = subtask;
        this.name = name;
        this.reportHandler = reportHandler;
    }

    @Override
    public void execute(Properties properties, EventNotifier notifier) {
        try {
            // A report that fails to load or send is logged and shown in an error dialog, and the
            // loop moves on to the next one. If the report list itself cannot be read, nothing is
            // resent.
            for (Report<?> r : reportHandler.getReports(name)) {
                // The path goes through REPORT_TO_SEND and is read back from it just below.
                properties.putVolatile(Property.REPORT_TO_SEND, r.getReportPath().toString());
                log.info("recovering old report " + r.getReportPath());
                try {
                    Report<?> report = reportHandler.loadReport(Paths.get(properties.getPropertyOrThrow(Property.REPORT_TO_SEND)));
                    // the report is resent inside this job: SendReportTask would end the job here
                    new ArchiveMailFromReportTask(properties, report, notifier).run();
                } catch (IOException | MissingPropertyException e) {
                    log.log(Level.SEVERE, "errore durante l'invio del report", e);
                    Dialogs.error("Errore durante il reinvio dei files", e);
                }
            }
        } catch (IOException e) {
            log.log(Level.SEVERE, "unable to load reports for " + name, e);
        }
        // The wrapped task runs after recovery in every case, including when listing or resending
        // failed.
        subtask.execute(properties, notifier);
    }

    @Override
    public void doFinal(Properties properties) {
        // Finishing and the log path are handled by the wrapped task.
        subtask.doFinal(properties);
    }

    @Override
    public Path getOutputLogFile(Properties properties) {
        return subtask.getOutputLogFile(properties);
    }
}
