/*
 * Event carrying a free-text error description, which getError returns as given.
 */
package it.renvalor.transferclient.event;

public class ErrorEvent implements Event {

    private String error;

    public ErrorEvent(String error) {
        this.error = error;
    }

    public String getError() {
        return error;
    }

}
