/*
 * Downloads the messages of one mail folder that were received within a date range into a local
 * directory, as a Callable task. call gets a client from the factory and connects it. It then
 * resolves the slash-separated folder path through MailFolderResolver, searches by received date
 * only, writes each match to a file and returns the download directory. The client is held in
 * try-with-resources, so its connection is closed on both success and failure.
 */
package it.renvalor.mail;

import it.renvalor.transferclient.event.EventNotifier;

import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import javax.mail.Message;

public class DownloadMailTask implements Callable<Path>{
    
    private String protocol;
    private String server;
    private int port;
    private String user;
    private String password;
    private Date dateFrom;
    private Date dateTo;
    private String folderToSearch;
    private Path downloadFolder;
    private MailClientFactory factory;
    private EventNotifier eventNotifier;

    /**
     * folderToSearch comes before the two dates in this parameter list, unlike the field order, so
     * check the argument order at call sites.
     */
    public DownloadMailTask(String protocol,
            String server,
            int port,
            String user,
            String password,
            String folderToSearch,
            Date from,
            Date dateTo,
            Path downloadFolder,
            MailClientFactory factory,
            EventNotifier eventNotifier) {

        this.protocol = protocol;
        this.server = server;
        this.port = port;
        this.user = user;
        this.password = password;
        this.dateFrom = from;
        this.dateTo = dateTo;
        this.folderToSearch = folderToSearch;
        this.downloadFolder = downloadFolder;
        this.factory = factory;
        this.eventNotifier = eventNotifier;
    }

    @Override
    public Path call() throws Exception {
        try(IMailReaderClient client = factory.getClient(protocol, eventNotifier)){
            client.connect(server, port, user, password);
            List<Message> messages = client.getMessages(new MailFolderResolver().getFolder(client, folderToSearch), dateFrom, dateTo);
            client.downloadMessages(messages, downloadFolder);
            return downloadFolder;
        }
    }

}
