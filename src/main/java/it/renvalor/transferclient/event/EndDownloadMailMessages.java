package it.renvalor.transferclient.event;

import java.nio.file.Path;

/**
 * Event notifies that the download mail messages is done. 
 * where:
* <ul>
* <li>$folder is download folder where messages are stored.</li>
* <li>$messageCount amount of messages to download.</li>
* </ul> 
 */
public class EndDownloadMailMessages extends StateDownloadMailMessages {

    /**
     * Same folder and message count as StartDownloadMailMessages; it adds no fields.
     */
    public EndDownloadMailMessages(Path folder, int messageCount) {
        super(folder, messageCount);
    }
}
