/*
 * Implements the mail reader over a JavaMail Store: it connects, lists folders recursively, builds
 * date and sender search terms, and writes matched messages to .eml files. Search and download
 * open folders read-only and close them without expunging, so download reopens each message's
 * folder per message. Lifecycle steps go to the EventNotifier as start, progress, failure and end
 * events, and TransferMonitorOutput reports bytes during each write. After disconnect or close,
 * the store is dropped and tree, search and download calls fail their connection check.
 */
package it.renvalor.mail;

import it.renvalor.transferclient.event.DownloadMailMessagesProgress;
import it.renvalor.transferclient.event.EndDownloadMailMessages;
import it.renvalor.transferclient.event.EndSearchMailFolderForMessages;
import it.renvalor.transferclient.event.EventNotifier;
import it.renvalor.transferclient.event.FailedToDownloadMailMessages;
import it.renvalor.transferclient.event.StartDownloadMailMessages;
import it.renvalor.transferclient.event.StartSearchMailFolderForMessages;
import it.renvalor.transferclient.transfer.TransferMonitorWithEventNotifier;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.search.AndTerm;
import javax.mail.search.ComparisonTerm;
import javax.mail.search.FromStringTerm;
import javax.mail.search.OrTerm;
import javax.mail.search.ReceivedDateTerm;
import javax.mail.search.SearchTerm;

public class MailReaderClient implements IMailReaderClient{

    private Logger log = Logger.getLogger(MailReaderClient.class.getName());
    private Store store;
    private EventNotifier eventNotifier;

    /**
     * Uses the JVM-wide default Session with empty properties; getStore throws
     * NoSuchProviderException when no provider handles the protocol name.
     */
    public MailReaderClient(String protocol, EventNotifier eventNotifier) throws NoSuchProviderException {
        this(Session.getDefaultInstance(new Properties(), null).getStore(protocol), eventNotifier);
    }

    public MailReaderClient(Store store, EventNotifier eventNotifier) {
        this.store = store;
        this.eventNotifier = eventNotifier;
    }

    @Override
    public void connect(String server, int port, String user, String password) throws MessagingException {
        log.finest("connecting");
        store.connect(server, port, user, password);
    }

    @Override
    public TreeNode<Folder> getFolderTree() throws IOException, MessagingException {
        throwIfNotConnected();
        log.finest("getting folder tree");
        return populateFolderSubtree(store.getDefaultFolder());
    }

    /**
     * Depth-first: each folder becomes a node whose children are the subtrees of folder.list(), so
     * one call lists the store's whole hierarchy.
     */
    private TreeNode<Folder> populateFolderSubtree(Folder folder) throws MessagingException {
        log.fine("found mail folder: " + folder.getFullName());
        TreeNode<Folder> result = new TreeNode<>(folder);
        Folder[] folderList = folder.list();
        for (Folder f : folderList) {
            result.addChild(populateFolderSubtree(f));
        }
        return result;
    }

    /**
     * A null store means disconnect already ran; a non-null store may still be unconnected.
     */
    private void throwIfNotConnected() throws IOException {
        if (store == null || !store.isConnected()) {
            throw new IOException("mail client is not connected.");
        }
    }

    @Override
    public void disconnect() {
        log.finest("disconnecting mail client");
        if (store != null) {
            try {
                store.close();
            } catch (MessagingException e) {
                log.log(Level.SEVERE, "unable to close mail connection", e);
            }
            // The store is cleared even when close failed, so later calls fail the connection
            // check instead of reusing it.
            store = null;
        }
    }

    @Override
    public List<Message> getMessages(Folder folderToSearch, Date dateFrom, Date dateTo, Set<String> senderDomains) throws IOException, MessagingException {

        // Equal dates are rejected. The range includes dateFrom's day and ends before dateTo's day.
        if (dateFrom.getTime() >= dateTo.getTime()) throw new MessagingException("start date is >= endDate");
        if (senderDomains == null || senderDomains.isEmpty()) throw new MessagingException("no senders domain specified");

        SearchTerm olderThan = new ReceivedDateTerm(ComparisonTerm.LT, dateTo);
        SearchTerm newerThan = new ReceivedDateTerm(ComparisonTerm.GE, dateFrom);
        // The loop chains the domains into nested OrTerms on the From header: {a.com, b.com} in
        // iteration order gives OrTerm(FromStringTerm("@a.com"), FromStringTerm("@b.com")), and a
        // single domain gives just its FromStringTerm.
        SearchTerm from = null;
        Object o = null;
        for (String s : senderDomains) {
            if (o == null) {
                o = new FromStringTerm("@" + s);
            } else {
                o = new OrTerm((SearchTerm) o, new FromStringTerm("@" + s));
            }
        }
        from = (SearchTerm) o;

        // A message must meet both date bounds and at least one sender domain.
        SearchTerm andTerm = new AndTerm(new SearchTerm[] { olderThan, newerThan, from });

        return getMessages(folderToSearch, andTerm);
    }

    @Override
    public List<Message> getMessages(Folder folderToSearch, Date dateFrom, Date dateTo) throws MessagingException, IOException{
        // Same validation and bounds as the domain variant, with no sender filter.
        if (dateFrom.getTime() >= dateTo.getTime())
            throw new MessagingException("start date is >= endDate");
    
        SearchTerm olderThan = new ReceivedDateTerm(ComparisonTerm.LT, dateTo);
        SearchTerm newerThan = new ReceivedDateTerm(ComparisonTerm.GE, dateFrom);
    
        SearchTerm andTerm = new AndTerm(olderThan, newerThan);
    
        return getMessages(folderToSearch, andTerm);
    }

    private List<Message> getMessages(Folder folderToSearch, SearchTerm searchTerm) throws IOException, MessagingException {
        throwIfNotConnected();
        try {
            folderToSearch.open(Folder.READ_ONLY);
            log.fine("searching folder...");
            eventNotifier.notifyEvent(new StartSearchMailFolderForMessages(folderToSearch.getFullName()));
            Message[] messages = folderToSearch.search(searchTerm);
            // Checked after the search returns; Thread.interrupted also clears the flag, and the
            // exception stops a cancelled task before any download.
            if (Thread.interrupted()) {
                throw new MessagingException("interrupted");
            }
            log.finest("found " + messages.length + " messages");
            return Arrays.asList(messages);
        } finally {
            // Runs on success and failure alike, so listeners get an end event even when open or
            // search throws. A close failure is only logged, so it cannot replace the result or
            // the original exception.
            eventNotifier.notifyEvent(new EndSearchMailFolderForMessages(folderToSearch.getFullName()));
            try {
                if (folderToSearch.isOpen()) {
                    folderToSearch.close(false);
                }
            } catch (MessagingException e) {
                log.log(Level.SEVERE, "unable to close mail folder", e);
            }
        }
    }

    @Override
    public void downloadMessages(List<Message> messages, Path folder) throws MessagingException, IOException {
        // notify the start of the download together with the total number of messages
        eventNotifier.notifyEvent(new StartDownloadMailMessages(folder, messages.size()));
        // The start event is sent before this check, so a disconnected client emits a start event
        // and then throws IOException with no failure or end event.
        throwIfNotConnected();
        log.fine("downloading " + messages.size() + " messages into dir: " + folder.toString());
        for (Message m : messages) {
            try {
                // The search closed this folder, so it is reopened to read the message content and
                // closed again in the finally block.
                m.getFolder().open(Folder.READ_ONLY);
                
                if (Thread.interrupted()) {
                    throw new MessagingException("interrupted");
                }
                // createTempFile builds a unique name in the target directory from the received
                // time in milliseconds, an underscore, a random part and .eml, so messages
                // received at the same instant do not overwrite each other.
                Path tempFile = File.createTempFile(m.getReceivedDate().getTime() + "_", ".eml", folder.toFile())
                        .toPath();
                // Closing the wrapper closes the file stream and reports the file as fully
                // transferred.
                try (OutputStream out = monitorTransfer(tempFile.getFileName().toString(), m,
                        Files.newOutputStream(tempFile))) {
                    m.writeTo(out);
                }
                log.finest("message downloaded to: " + tempFile.toString());
                // notify each downloaded file
                eventNotifier.notifyEvent(new DownloadMailMessagesProgress(tempFile));
            } catch (Throwable e) {
                // if there is an error downloading, let the listeners know that the messages could not be downloaded
                eventNotifier.notifyEvent(new FailedToDownloadMailMessages(folder, messages.size()));
                // The first failure ends the loop: later messages are not downloaded, and files
                // already written stay in the directory.
                throw e;
            } finally {
                try {
                    if (m.getFolder().isOpen()) {
                        m.getFolder().close(false);
                    }
                } catch (MessagingException e) {
                    log.log(Level.SEVERE, "unable to close mail folder", e);
                }
            }
        }
        // once the process is finished, notify that everything has finished
        eventNotifier.notifyEvent(new EndDownloadMailMessages(folder, messages.size()));
    }

    /**
     * The message size is the expected total; JavaMail returns -1 when the size is unknown, and
     * that value is passed on unchanged.
     */
    private OutputStream monitorTransfer(String fileName, Message m, OutputStream out) throws MessagingException {
        return new TransferMonitorOutput(out, fileName, m.getSize(), new TransferMonitorWithEventNotifier(eventNotifier));
    }

    @Override
    public void close() {
        disconnect();
    }

}
