/*
 * Stands in for the PKBox client library's InvalidModeException (outside code no registry serves): thrown when
 * a signing mode other than 1 (CMS) and 4 (PDF) is asked for.
 */
package it.pkbox.client;

public class InvalidModeException extends Exception {

    public InvalidModeException(String message) {
        super(message);
    }
}
