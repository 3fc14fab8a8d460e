package it.renvalor.transferclient.event;

/**
 * Event notifies that the search inside mail folder is completed. The fields means:
 * <ul>
 * <li>$folderName is name of mail folder</li>
 * </ul>
 */
public class EndSearchMailFolderForMessages extends StateSearchMailfolderForMessages {

    /**
     * Holds only the folder name; no result count is included.
     */
    public EndSearchMailFolderForMessages(String folderName) {
        super(folderName);
    }
}
