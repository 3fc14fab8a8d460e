/*
 * Contract for a client that connects, sends files, commits them as a batch and disconnects.
 */
package it.renvalor.transferclient.transfer.upload;

import java.nio.file.Path;

public interface UploadClient {

    void connect() throws Exception;

    void disconnect();

    void commit() throws Exception;

    void send(Path... posix) throws Exception;

}
