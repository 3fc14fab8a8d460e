/*
 * Stands in for the PKBox client library's InvalidPinException (outside code no registry serves): thrown when
 * the pin does not open the key store.
 */
package it.pkbox.client;

public class InvalidPinException extends Exception {

    public InvalidPinException(String message) {
        super(message);
    }

    public InvalidPinException(String message, Throwable cause) {
        super(message, cause);
    }
}
