package it.renvalor.transferclient.event;

/**
 * Information regarding  the search inside the mail folder.
 * @see StartSearchMailFolderForMessages, EndSearchMailFolderForMessages.
 */
public abstract class StateSearchMailfolderForMessages implements Event {

    private String folderName;

    /**
     * The name is stored as given and has no setter, so it never changes.
     */
    public StateSearchMailfolderForMessages(String folderName) {
        this.folderName = folderName;
    }

    /**
     * @return mail folder to search.
     */
    public String getFolderName() {
        return folderName;
    }

}
