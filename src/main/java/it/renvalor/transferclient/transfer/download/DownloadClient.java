package it.renvalor.transferclient.transfer.download;

import java.nio.file.Path;

/**
 * Abstraction of a link to the server.
 *
 */
public interface DownloadClient {

    /**
     * Open the physical link over which the file transfer will be performed.
     *
     * @throws Exception
     */
    void connect() throws Exception;

    /**
     * Close the physical link over which the file transfer has been performed.
     */
    void disconnect();

    /**
     * Copies the file at remotePath on the server to localPath. Any failure is thrown as a generic
     * Exception.
     */
    void download(String remotePath, Path localPath) throws Exception;
}
