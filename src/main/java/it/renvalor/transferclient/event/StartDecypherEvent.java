/*
 * DecryptionController sends this before decrypting, naming the source file; an end or error event
 * follows it.
 */
package it.renvalor.transferclient.event;

import java.io.File;

public class StartDecypherEvent implements Event {

    private File source;

    public StartDecypherEvent(File src) {
        source = src;
    }

    public File getSource() {
        return source;
    }

}
