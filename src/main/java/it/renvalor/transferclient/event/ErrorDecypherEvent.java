/*
 * DecryptionController sends this when decryption fails, with the source file and the exception
 * message, which may be null.
 */
package it.renvalor.transferclient.event;

import java.io.File;

public class ErrorDecypherEvent implements Event {

    private File source;
    private String message;

    public ErrorDecypherEvent(File src, String message) {
        this.source = src;
        this.message = message;
    }

    public File getSource() {
        return source;
    }

    public String getMessage() {
        return message;
    }
}
