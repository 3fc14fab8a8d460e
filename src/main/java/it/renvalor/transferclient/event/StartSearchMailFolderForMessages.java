package it.renvalor.transferclient.event;

/**
 * Event notifies that the search inside mail folder starts. The fields means:
 * <ul>
 * <li>$folderName is name of mail folder</li>
 * </ul>
 */
public class StartSearchMailFolderForMessages extends StateSearchMailfolderForMessages {

    /**
     * Carries only the mail folder name, as passed to the constructor.
     */
    public StartSearchMailFolderForMessages(String folderName) {
        super(folderName);
    }
}
