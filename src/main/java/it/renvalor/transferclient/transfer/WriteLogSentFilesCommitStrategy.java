package it.renvalor.transferclient.transfer;

import it.renvalor.transferclient.compat.StreamSupport;
import it.renvalor.transferclient.event.ErrorEvent;
import it.renvalor.transferclient.event.EventNotifier;
import it.renvalor.transferclient.model.TransferElement;
import it.renvalor.transferclient.properties.Properties;
import it.renvalor.transferclient.properties.Property;
import it.renvalor.transferclient.utils.Extensions;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A commit strategy which outputs, for each input folder configured, a file
 * containing pdf names for the files sent by the user to the external service.
 * The output directory, for the aforementioned files, is the one specified in
 * the properties, if not present they will be put in a "logs" subfolder of
 * each input folder.
 *
 */
public class WriteLogSentFilesCommitStrategy implements CommitStrategy {

    private static final Logger log = Logger.getLogger(WriteLogSentFilesCommitStrategy.class.getName());
    private File dir;
    private String instant;
    private Properties properties;
    private EventNotifier eventNotifier;

    public WriteLogSentFilesCommitStrategy(Properties properties, EventNotifier eventNotifier) {
        this.eventNotifier = eventNotifier;
        this.properties = properties;
        // The timestamp is taken once, so every commit by this instance appends to the same file
        // per input folder. For example, folder "in" gives "in" plus a 14-digit timestamp plus
        // ".txt".
        this.instant = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        // If the configured path is not an existing directory, dir stays null and commit falls
        // back to a "logs" subfolder of each input folder.
        properties.ifProperty(Property.SENT_LOG_DIRECTORY, p -> {
            File dir = new File(p);
            if (dir.exists() && dir.isDirectory()) {
                this.dir = dir;
            } else {
                log.log(Level.INFO, "no output dir");
                eventNotifier.notifyEvent(new ErrorEvent(String.format("Unable to write sent files log, %s is not a directory", dir.toString())));
            }
        });
    }

    @Override
    public void commit(Collection<TransferElement> elements) {
        String dirList = properties.getProperty(Property.DIRECTORY_LIST, null);
        if (dirList != null) {
            // DIRECTORY_LIST is semicolon-separated. Entries are made absolute so that the prefix
            // test below compares absolute paths on both sides.
            Path[] directories = StreamSupport.stream(dirList.split(";"))
                    .map(s -> new File(s).toPath().toAbsolutePath())
                    .toArray(Path[]::new);
            // Only file names ending in pdf, in any case, are logged, one line per file.
            StreamSupport.stream(elements).flatMap(e -> StreamSupport.stream(e.getBaseElement().getFiles()))
                    .filter(e -> Extensions.checkExtensionIgnoreCase(e.toString(), "pdf"))
                    .map(s->s.toAbsolutePath())
                    .forEach(f -> {
                        for (Path dir : directories) {
                            File logDir;
                            if (this.dir == null) {
                                logDir = new File(dir.toFile(), "logs");
                                // If the folder cannot be created, the write below throws an
                                // IOException, which is only logged.
                                logDir.mkdirs();
                            } else {
                                logDir = this.dir;
                            }
                            // This is a path prefix test on whole name elements. A file that lies under several
                            // listed folders is logged once for each of them.
                            if (f.startsWith(dir)) {
                                try {
                                    // CREATE with APPEND makes the file on the first write and
                                    // appends afterwards. A failed write is logged and the
                                    // remaining files are still processed.
                                    Files.write(new File(logDir, dir.getFileName().toString() + instant + ".txt").toPath(),
                                            (f.getFileName().toString() + "\n").getBytes("UTF-8"),
                                       StandardOpenOption.CREATE,
                                            StandardOpenOption.APPEND);
                                } catch (IOException e) {
                                    log.log(Level.SEVERE, "unable to write sent files log", e);
                                }
                            }
                        }
                    });
        } else {
            // Without DIRECTORY_LIST nothing is written and the user gets an error event.
            log.severe("no input directories specified");
            eventNotifier.notifyEvent(new ErrorEvent("Unable to write sent files log, no input directories found"));
        }

    }

}
