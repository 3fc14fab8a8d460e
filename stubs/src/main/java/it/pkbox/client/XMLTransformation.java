/*
 * Stands in for the PKBox client library's XMLTransformation (outside code no registry serves):
 * the canonicalization of an XML signature. Only the member PKBoxSignRunnable uses.
 */
package it.pkbox.client;

public final class XMLTransformation {

    /** Exclusive XML canonicalization. */
    public static final int EXCLUSIVE = 1;

    private XMLTransformation() {
    }
}
