/*
 * Stands in for the PKBox client library's PKBox (outside code no registry serves; PKBox is a
 * remote signing server). This replacement signs locally: the "server" address given to addServer
 * is a PKCS#12 key store (a path or a file: URL) whose entries are the signers, the alias being the
 * signer and the pin the store and key password. Only the members PKBoxSignRunnable calls.
 */
package it.pkbox.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;

public class PKBox {

    private String server;

    public PKBox() {
    }

    /** The first address given is used; user, password and options have no use locally. */
    public void addServer(String url, String user, String password, String options) throws PKBoxException {
        if (url == null || url.isEmpty()) {
            throw new PKBoxException("Indirizzo del server mancante");
        }
        if (server == null) {
            server = url;
        }
    }

    /** Signing is local, so there is no connection for a proxy to apply to. */
    public void setProxy(String host, int port, int type, String user, String password) {
    }

    KeyStore.PrivateKeyEntry getSigner(String alias, String pin) throws PKBoxException, InvalidPinException, InvalidSignerException {
        if (server == null) {
            throw new PKBoxException("Nessun server configurato");
        }
        Path store = server.startsWith("file:") ? Paths.get(URI.create(server)) : Paths.get(server);
        KeyStore ks;
        try (InputStream in = Files.newInputStream(store)) {
            ks = KeyStore.getInstance("PKCS12");
            ks.load(in, pin == null ? null : pin.toCharArray());
        } catch (IOException e) {
            if (e.getCause() instanceof UnrecoverableKeyException) {
                throw new InvalidPinException("PIN errato per " + alias, e);
            }
            throw new PKBoxException("Server non raggiungibile: " + server, e);
        } catch (GeneralSecurityException e) {
            throw new PKBoxException("Server non raggiungibile: " + server, e);
        }
        try {
            if (!ks.isKeyEntry(alias)) {
                throw new InvalidSignerException("Firmatario sconosciuto: " + alias);
            }
            return (KeyStore.PrivateKeyEntry) ks.getEntry(alias, new KeyStore.PasswordProtection(pin.toCharArray()));
        } catch (UnrecoverableKeyException e) {
            throw new InvalidPinException("PIN errato per " + alias, e);
        } catch (GeneralSecurityException e) {
            throw new PKBoxException("Chiave non leggibile: " + alias, e);
        }
    }
}
