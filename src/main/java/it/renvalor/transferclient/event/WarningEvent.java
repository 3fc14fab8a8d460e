/*
 * Event carrying a warning message string, shaped like ErrorEvent.
 */
package it.renvalor.transferclient.event;

public class WarningEvent implements Event {

    private String warning;

    public WarningEvent(String warning) {
        this.warning = warning;
    }

    public String getWarning() {
        return warning;
    }

}
