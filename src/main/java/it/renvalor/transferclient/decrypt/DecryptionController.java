/*
 * Decrypts one file with AES and reports the outcome through an EventNotifier: first a start event
 * for the source, then either an end event naming the output file or an error event naming the
 * source.
 */
package it.renvalor.transferclient.decrypt;

import it.renvalor.transferclient.event.EndDecypherEvent;
import it.renvalor.transferclient.event.ErrorDecypherEvent;
import it.renvalor.transferclient.event.EventNotifier;
import it.renvalor.transferclient.event.StartDecypherEvent;
import it.renvalor.transferclient.utils.Crypto;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DecryptionController {

    private static final Logger log = Logger.getLogger(DecryptionController.class.getName());

    private EventNotifier eventNotifier;

    public DecryptionController(EventNotifier notifier) {
        this.eventNotifier = notifier;
    }

    /**
     * The start event is sent outside the try block, so observers always receive it before the end
     * or error event.
     */
    public void doJob(File src, File dest, String key) {
        eventNotifier.notifyEvent(new StartDecypherEvent(src));
        try {
            log.info("start decrypting file: " + src);
            byte[] keyBytes = Crypto.aes128BitsKeyFromString(key);
            Crypto.aesDecryptFile(src.toPath(), dest.toPath(), keyBytes);
            log.info("decryption ok, out file: " + dest);
            eventNotifier.notifyEvent(new EndDecypherEvent(dest));
        } catch(Exception e) {
            log.log(Level.SEVERE, "exception occurs during decryption", e);
            eventNotifier.notifyEvent(new ErrorDecypherEvent(src, e.getMessage()));
        }
    }

}
