/*
 * Stands in for the PKBox client library's XMLReference (outside code no registry serves): one
 * reference of an XML signature. The replacement uses the URI (null: the whole document, signed
 * enveloped) and the Id; the other values are taken as given.
 */
package it.pkbox.client;

public class XMLReference {

    final String uri;
    final String id;

    public XMLReference(String uri, boolean detached, String xpath, String id, String type, String mimeType,
            boolean base64, boolean enveloping) {
        this.uri = uri;
        this.id = id;
    }
}
