/*
 * DecryptionController sends this after a successful decryption, carrying the output file rather
 * than the source.
 */
package it.renvalor.transferclient.event;

import java.io.File;

public class EndDecypherEvent implements Event {

    private File destination;

    public EndDecypherEvent(File dest) {
        destination = dest;
    }

    public File getDestination() {
        return destination;
    }

}
