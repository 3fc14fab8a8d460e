/*
 * Event wrapping a Report of any element type, which is stored and returned as is.
 */
package it.renvalor.transferclient.event;

import it.renvalor.transferclient.report.Report;

public class ReportEvent implements Event {

    private Report<?> report;

    public ReportEvent(Report<?> report) {
        this.report = report;
    }

    public Report<?> getReport() {
        return report;
    }

}
