/*
 * Stands in for the PKBox client library's InvalidDataException (outside code no registry serves): thrown when
 * the data to sign is short of the length given or is not of the kind the mode needs (PDF, XML).
 */
package it.pkbox.client;

public class InvalidDataException extends Exception {

    public InvalidDataException(String message) {
        super(message);
    }

    public InvalidDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
