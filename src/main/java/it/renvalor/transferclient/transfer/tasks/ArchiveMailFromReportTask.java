/*
 * Reruns the transfer described by an existing report and then refreshes that report. run lets the
 * report write its required values into the shared properties, and builds a TransferController
 * from the strategy config the report supplies. Afterwards it updates the report, publishes it as
 * a ReportEvent and deletes it when nothing failed.
 */
package it.renvalor.transferclient.transfer.tasks;

import it.renvalor.transferclient.event.ErrorEvent;
import it.renvalor.transferclient.event.EventNotifier;
import it.renvalor.transferclient.event.ReportEvent;
import it.renvalor.transferclient.exception.MissingPropertyException;
import it.renvalor.transferclient.properties.Properties;
import it.renvalor.transferclient.report.Report;
import it.renvalor.transferclient.transfer.TransferController;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ArchiveMailFromReportTask implements Runnable {

	private Properties properties;
	private final Logger log = Logger.getLogger(getClass().getName());
	private Report<?> report;
	private EventNotifier eventNotifier;

	public ArchiveMailFromReportTask(Properties properties, Report<?> report, EventNotifier eventNotifier) {
		this.properties = properties;
		this.report = report;
		this.eventNotifier = eventNotifier;
	}

	@Override
	public void run() {
		// Runs before the controller is built, so the values the report puts into properties are
		// there when the controller and its config read them.
		report.populateRequiredProperties(properties);
        try {
			new TransferController(properties,
						report.getTrasferStrategyConfig(properties, eventNotifier),
						eventNotifier
					).doJob();
		} catch (MissingPropertyException e1) {
			// A configuration failure is reported but does not end the run, and the report is
			// still updated below.
			log.log(Level.SEVERE, "unable to create transfer controller", e1);
			eventNotifier.notifyEvent(new ErrorEvent("Errore nella configurazione, proprietà: " + e1.getMessage() + " mancante"));
		}
		try{
			report.update();
			eventNotifier.notifyEvent(new ReportEvent(report));
			// With no failed elements the report is deleted, otherwise it is left in place.
			if(report.getFailed().size() == 0){
				report.delete();
			}
		}catch(IOException e){
			log.log(Level.SEVERE, "unable to produce report", e);
			eventNotifier.notifyEvent(new ErrorEvent("unable to produce report for: " + report.getOwner() + " tempDirectory: " + report.getDirectory()));
		}
	}

}
