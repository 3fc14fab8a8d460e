package it.renvalor.transferclient.event;

import java.nio.file.Path;

/**
 * Event notifies that the download mail messages starts. 
 * where:
 * <ul>
 * <li>$folder is local folder where messages are downloaded.</li>
 * <li>$messageCount amount of messages to download.</li>
 * </ul> 
 */
public class StartDownloadMailMessages extends StateDownloadMailMessages {

    /**
     * Same fields as its base; the folder is local, not a mail folder.
     */
    public StartDownloadMailMessages(Path folder, int messageCount) {
        super(folder, messageCount);
    }

}
