/*
 * Event carrying the exception that ended a mail message download; getException returns it
 * unchanged.
 */
package it.renvalor.transferclient.event;

public class DownloadMailMessagesFailed implements Event {

    private Exception exception;

    public DownloadMailMessagesFailed(Exception exception) {
        this.exception = exception;
    }

    public Exception getException() {
        return exception;
    }

}
