package it.renvalor.transferclient.event;

import java.nio.file.Path;

/**
 * Event notifies that the download of mail message failed. The fields means:
 * <ul>
 * <li>$folder is download folder where messages are stored.</li>
 * <li>$messageCount amount of messages to download.</li>
 * </ul> 
 */
public class FailedToDownloadMailMessages extends StateDownloadMailMessages {

    /**
     * Same fields as its base; messageCount is how many were to be downloaded.
     */
    public FailedToDownloadMailMessages(Path folder, int messageCount) {
        super(folder, messageCount);
    }

}
