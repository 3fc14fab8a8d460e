/*
 * Turns a slash-separated folder path into a Folder by walking the client's folder tree from the
 * root, matching one path piece per level against folder names.
 */
package it.renvalor.mail;

import java.io.IOException;
import java.util.Arrays;

import javax.mail.Folder;
import javax.mail.MessagingException;

public class MailFolderResolver {

    public Folder getFolder(IMailReaderClient client, String folderToSearch) throws IOException, MessagingException {
        String[] folderPathPieces = folderToSearch.split("/");
        TreeNode<Folder> folders = client.getFolderTree();
        try {
            return getFolder(folders, folderPathPieces);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("no folder: " + folderToSearch);
        }
    }

    /**
     * A leading empty piece from a path that starts with a slash is dropped, so "/INBOX/Archive"
     * splits to ["", "INBOX", "Archive"] and then matches INBOX, then Archive beneath it. At each
     * level the first child with a matching name wins.
     */
    private Folder getFolder(TreeNode<Folder> folders, String[] folderPathPieces) {
        if (folderPathPieces[0].equals(""))
            folderPathPieces = Arrays.copyOfRange(folderPathPieces, 1, folderPathPieces.length);
        for (int i = 0; i < folders.getChildren().size(); i++) {
            TreeNode<Folder> node = folders.getChildren().get(i);
            if (node.getValue().getName().equals(folderPathPieces[0])) {
                if (folderPathPieces.length == 1)
                    return node.getValue();
                return getFolder(node, Arrays.copyOfRange(folderPathPieces, 1, folderPathPieces.length));
            }
        }
        throw new IllegalArgumentException("no folder");
    }
}
