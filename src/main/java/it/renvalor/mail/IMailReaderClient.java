/*
 * Contract for a mail reader that connects to a store, exposes its folder hierarchy as a tree,
 * searches a folder by received date and optionally by sender domain, and saves messages as files.
 * Being AutoCloseable lets callers end the connection with try-with-resources. The shown
 * implementation requires connect before the tree, search and download calls.
 */
package it.renvalor.mail;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;

public interface IMailReaderClient extends AutoCloseable{
    public TreeNode<Folder> getFolderTree() throws IOException, MessagingException;
    public void disconnect();
    public List<Message> getMessages(Folder folderToSearch, Date dateFrom, Date dateTo) throws MessagingException, IOException;
    public List<Message> getMessages(Folder folderToSearch, Date dateFrom, Date dateTo, Set<String> senderDomains) throws IOException, MessagingException;
    public void downloadMessages(List<Message> messages, Path folder) throws MessagingException, IOException;
    public void connect(String server, int port, String user, String password) throws MessagingException;
}
