package it.renvalor.transferclient.event;

import java.nio.file.Path;

/**
 * Progress of downloading mail messages to a local folder.
 */
public class DownloadMailMessagesProgress implements Event {

    /**
     * Path of the downloaded file itself, not of its containing folder.
     */
    private Path downloadedFile;

    public DownloadMailMessagesProgress(Path downloadedFile) {
        this.downloadedFile = downloadedFile;
    }

    public Path getDownloadedFile() {
        return downloadedFile;
    }

}
