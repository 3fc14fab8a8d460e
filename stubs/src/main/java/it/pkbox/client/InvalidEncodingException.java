/*
 * Stands in for the PKBox client library's InvalidEncodingException (outside code no registry serves): thrown when
 * an encoding other than 1 (binary) is asked for.
 */
package it.pkbox.client;

public class InvalidEncodingException extends Exception {

    public InvalidEncodingException(String message) {
        super(message);
    }
}
