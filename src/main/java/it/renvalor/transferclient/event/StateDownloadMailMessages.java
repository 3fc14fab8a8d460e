package it.renvalor.transferclient.event;

import java.nio.file.Path;

/**
 * Information regarding  the download of downloads mail messages to local folder.
 * @see StartDownloadMailMessages, EndDownloadMailMessages, FailedToDownloadMailMessages.
 */
public abstract class StateDownloadMailMessages implements Event {

    private Path folder;
    private int messageCount;

    /**
     * Shared fields of the start, end and failure events. Both are set once here and have no
     * setters, so each event is fixed at creation.
     */
    public StateDownloadMailMessages(Path folder, int messageCount) {
        this.folder = folder;
        this.messageCount = messageCount;
    }

    /**
     * @return where messages are downloaded.
     */
    public Path getFolder() {
        return folder;
    }

    /**
     * @return amount of messages to download.
     */
    public int getMessageCount() {
        return messageCount;
    }

}
