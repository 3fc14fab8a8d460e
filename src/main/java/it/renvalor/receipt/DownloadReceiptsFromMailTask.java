package it.renvalor.receipt;

import it.renvalor.mail.IMailReaderClient;
import it.renvalor.mail.MailFolderResolver;
import it.renvalor.transferclient.listingfilters.FileFilters;
import it.renvalor.transferclient.listingfilters.ReceiptFileFilter;
import it.renvalor.transferclient.utils.Extensions;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.BodyPart;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.xml.transform.Source;

/**
 * This implementation downloads attachments from a mail server folder of
 * every mail where senderDomains email domains are presents and only messages
 * related to a specified time range.
 */
public class DownloadReceiptsFromMailTask implements IReceiptsProducerTask {

    private IMailReaderClient mailClient;

    private String server;

    private int port;

    private String username;

    private String password;

    private String folder;

    private Date dateFrom;

    private Date dateTo;

    private Set<String> senderDomains;

    private final Logger log = Logger.getLogger(getClass().getName());

    /**
     * Constructs a DownloadReceiptsFromMailTask instance.
     * @param mailClient mail client used for communicating with mail server.
     * @param server mail server, its can be an IP or an hostname.
     * @param port tcp port used for communicating with mail server.
     * @param username username used for authenticating to mail server.
     * @param password password used for authenticating to mail server.
     * @param folder mail server folder id.
     * @param dateFrom low bound for process messages.
     * @param dateTo upper bound for process messages.
     * @param senderDomains email domains of messages sender that have to be
     * taken into account (other emails domains are discarded).
     */
    public DownloadReceiptsFromMailTask(IMailReaderClient mailClient, String server, int port,
                                        String username, String password, String folder,
                                        Date dateFrom, Date dateTo, Set<String> senderDomains) {
        this.mailClient = mailClient;
        this.server = server;
        this.port = port;
        this.username = username;
        this.password = password;
        this.folder = folder;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        this.senderDomains = senderDomains;
    }

    /**
     * Order matters: connect first, then resolve the folder and search, then save attachments,
     * then sweep the output folder. An exception from any message ends the loop and skips the
     * sweep.
     */
    @Override
    public void extractReceipts(Path outFolder) throws Exception {
        log.fine("connecting to mail server");
        mailClient.connect(server, port, username, password);
        log.fine("connected");
        log.fine("search for messages");
        List<Message> messages = mailClient.getMessages(new MailFolderResolver().getFolder(mailClient, folder),
                dateFrom, dateTo, senderDomains);
        log.fine("search end");
        for(Message msg : messages) {
            log.fine("fetching message " + msg.getMessageNumber());
            downloadMessageReceiptIfPresent(msg, outFolder);
        }
        // Runs once every message is processed. It checks the whole folder, including files that
        // were there before this run.
        deleteFalsePositiveReceipts(outFolder);
    }

    /**
     * The folder is opened read-only and closed without expunging. A close error is logged, not
     * thrown, so it cannot replace an exception from the try block.
     */
    private void downloadMessageReceiptIfPresent(Message msg, Path outFolder) throws MessagingException, IOException {
        try {
            if(msg.getFolder() != null) { msg.getFolder().open(Folder.READ_ONLY);  }
            log.fine("subject: " + msg.getSubject());
            List<MimeBodyPart> attachments = getAttachments(msg);
            for(MimeBodyPart attach : attachments) {
                if(isReceiptFile(attach.getFileName())) {
                    Path target = resolveInside(outFolder, attach.getFileName());
                    if(target == null) {
                        log.warning("skipping attachment outside output folder: " + attach.getFileName());
                        continue;
                    }
                    log.fine("downloading attachment: " + attach.getFileName());
                    attach.saveFile(target.toFile());
                }
            }
        } finally {
            if(msg.getFolder() != null) {
                try { msg.getFolder().close(false); } catch (Exception e) { log.log(Level.SEVERE, "unable to close mail folder", e); }
            }
        }
    }

    /**
     * Returns the normalized target only when it lies strictly inside outFolder, else null.
     * Example: base /out and name "it/../../a.xml" normalize to /a.xml, which is outside, so null.
     * A name that normalizes to /out itself is also refused.
     */
    private Path resolveInside(Path outFolder, String fileName) {
        Path base = outFolder.toAbsolutePath().normalize();
        Path target = base.resolve(fileName).normalize();
        return target.startsWith(base) && !target.equals(base) ? target : null;
    }

    /**
     * Null names stop here because the validator lowercases without a null check.
     */
    private boolean isReceiptFile(String fileName) {
        return fileName != null && new ItalianReceiptValidator().validate(fileName);
    }

    /**
     * Deletes entries of outFolder that ReceiptFileFilter rejects, unless they end in p7m or zip.
     * Only direct entries are listed. The first failing delete throws and ends the sweep.
     */
    private void deleteFalsePositiveReceipts(Path outFolder) throws IOException {
        try(DirectoryStream<Path> res = Files.newDirectoryStream(outFolder,
                FileFilters.negate(new ReceiptFileFilter()))) {
            Iterator<Path> itr = res.iterator();
            while(itr.hasNext()) {
                Path fileToCheck = itr.next();
                if(!Extensions.checkExtensionIgnoreCase(fileToCheck.getFileName().toString(), "p7m") &&
                        !Extensions.checkExtensionIgnoreCase(fileToCheck.getFileName().toString(), "zip")) {
                    log.fine(  "deleting false positive: " + fileToCheck);
                    Files.delete(fileToCheck);
                }
            }
        }

    }

    /**
     * A plain text body has no attachments. A multipart body is walked part by part. Any other
     * content gives an empty list.
     */
    private List<MimeBodyPart> getAttachments(Message message) throws MessagingException, IOException {
        Object content = message.getContent();
        if(content instanceof String) { return new ArrayList<>(); }
        if(Multipart.class.isAssignableFrom(content.getClass())) {
            Multipart multipart = (Multipart) content;
            List<MimeBodyPart> result = new ArrayList<>();
            for(int i = 0; i < multipart.getCount(); i ++) {
                result.addAll(getAttachments(multipart.getBodyPart(i)));
            }
            return  result;
        }
        return new ArrayList<>();
    }

    /**
     * A leaf part (stream, text, or an XML Source once the JAX-WS runtime of the signing client
     * has registered its text/xml handler in this JVM) counts when its disposition is attachment or it has a non-blank
     * file name. Nested content is handled by type: a MimeBodyPart is taken whole, a Message is
     * searched again, and a Multipart is walked. Anything else gives nothing.
     */
    private List<MimeBodyPart> getAttachments(BodyPart part) throws MessagingException, IOException {
        List<MimeBodyPart> result = new ArrayList<>();
        Object content = part.getContent();
        if(content instanceof InputStream || content instanceof String || content instanceof Source) {
            if("attachment".equalsIgnoreCase(part.getDisposition()) ||
                    (part.getFileName() != null && !part.getFileName().trim().isEmpty())) {
                // Assumes the part is a MimeBodyPart; any other BodyPart type throws
                // ClassCastException.
                result.add((MimeBodyPart) part);
                return  result;
            } else {
                return new ArrayList<>();
            }
        } else {
            if(MimeBodyPart.class.isAssignableFrom(content.getClass())) {
                result.add((MimeBodyPart) content);
                return result;
            }
            if(Message.class.isAssignableFrom(content.getClass())) {
                result.addAll(getAttachments((Message) content));
                return result;
            }
            if(Multipart.class.isAssignableFrom(content.getClass())) {
                Multipart multipart = (Multipart) content;
                for(int i = 0; i < multipart.getCount(); i ++) {
                    BodyPart bodyPart = multipart.getBodyPart(i);
                    result.addAll(getAttachments(bodyPart));
                }
            }
            return  result;
        }
    }

}
