/*
 * Stands in for the PKBox client library's PKBoxException (outside code no registry serves): thrown when
 * no key store can be read at the server address, or the signing fails inside.
 */
package it.pkbox.client;

public class PKBoxException extends Exception {

    public PKBoxException(String message) {
        super(message);
    }

    public PKBoxException(String message, Throwable cause) {
        super(message, cause);
    }
}
