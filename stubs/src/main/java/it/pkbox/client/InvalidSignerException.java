/*
 * Stands in for the PKBox client library's InvalidSignerException (outside code no registry serves): thrown when
 * the key store holds no key under the signer alias.
 */
package it.pkbox.client;

public class InvalidSignerException extends Exception {

    public InvalidSignerException(String message) {
        super(message);
    }
}
