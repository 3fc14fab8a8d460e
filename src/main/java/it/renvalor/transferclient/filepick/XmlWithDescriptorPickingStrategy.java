/*
 * Handles pairs made of a file accepted by XmlWithDescriptorFileFilter and a companion named after
 * it with ".descriptor" appended. pickFromDirectory claims a pair by atomically moving both files
 * into the in_progress subdirectory of the watched directory. It returns one TransferElement built
 * from them as a receipt file, signed or encrypted when the base class requests it for that
 * directory. pickFromProgressDir moves files matched by either filter back out of in_progress,
 * returning them to the pool for a later pick.
 */
package it.renvalor.transferclient.filepick;

import it.renvalor.transferclient.event.ErrorEvent;
import it.renvalor.transferclient.event.EventNotifier;
import it.renvalor.transferclient.exception.EncryptionException;
import it.renvalor.transferclient.exception.MissingPropertyException;
import it.renvalor.transferclient.listingfilters.DescriptorFileFilter;
import it.renvalor.transferclient.listingfilters.XmlWithDescriptorFileFilter;
import it.renvalor.transferclient.model.TransferElement;
import it.renvalor.transferclient.model.builder.TransferElementBuilder;
import it.renvalor.transferclient.properties.Properties;
import it.renvalor.transferclient.properties.Property;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SignatureException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class XmlWithDescriptorPickingStrategy extends AbstractElementPickingStrategy {

    private static final Logger log = Logger.getLogger(XmlWithDescriptorPickingStrategy.class.getName());

    public XmlWithDescriptorPickingStrategy(Properties properties, EventNotifier eventNotifier) {
        super(properties, eventNotifier);
    }

    @Override
    protected TransferElement pickFromProgressDir(String directory) {
        final File dir = new File(directory);
        final File progressDir = new File(dir, "in_progress");
        if (progressDir.exists() && progressDir.isDirectory()) {
            try (final DirectoryStream<Path> res = Files.newDirectoryStream(progressDir.toPath(), new XmlWithDescriptorFileFilter());) {
                final Iterator<Path> itr = res.iterator();
                while (itr.hasNext()) {
                    final Path source = itr.next();
                    try {
                        // A failed move is logged and the next entry is tried; the file stays in
                        // in_progress.
                        moveToParentDir(source);
                    } catch (IOException e) {
                        log.log(Level.SEVERE, "Unable to move file", e);
                    }
                }

            } catch (IOException e) {
                log.log(Level.SEVERE, "unable to continue file listing", e);
            }
            try (final DirectoryStream<Path> res = Files.newDirectoryStream(progressDir.toPath(), new DescriptorFileFilter())) {
                final Iterator<Path> itr = res.iterator();
                while (itr.hasNext()) {
                    final Path source = itr.next();
                    try {
                        moveToParentDir(source);
                    } catch (IOException e) {
                        log.log(Level.SEVERE, "Unable to move file", e);
                    }
                }
            } catch (IOException e) {
                log.log(Level.SEVERE, "unable to continue file listing", e);
            }
        } else {
            log.finest("Skipping directory " + dir + " because is not a directory.");
        }
        return null;
    }


    /**
     * Assumes source lies directly in in_progress, whose parent is the watched directory; with
     * ATOMIC_MOVE, Files.move throws instead of copying when an atomic rename is impossible.
     */
    private void moveToParentDir(final Path source) throws IOException {
        Files.move(source, source.getParent().getParent().resolve(source.getFileName()), StandardCopyOption.ATOMIC_MOVE);
    }

    @Override
    protected TransferElement pickFromDirectory(String directory) throws InterruptedException {
        final File dir = new File(directory);
        if (dir.exists() && dir.isDirectory()) {
            final File progressDir = new File(dir, "in_progress");
            if (!progressDir.exists()) {
                log.finer("Creating in_progress directory");
                // The mkdir result is ignored; if in_progress is still missing, each move below
                // throws and is logged.
                progressDir.mkdir();
            }
            final Path target = progressDir.toPath();


            try (final DirectoryStream<Path> res = Files.newDirectoryStream(dir.toPath(), new XmlWithDescriptorFileFilter())) {
                final Iterator<Path> itr = res.iterator();

                while (itr.hasNext()) {
                    final Path source = itr.next();
                    log.finer("trying to process " + source);
                    final String fName = source.getFileName().toString();

                    // The companion is the entry's full name plus .descriptor, so a.xml needs
                    // a.xml.descriptor; entries lacking it are logged and left for a later call.
                    final Path xml = source.getParent().resolve(fName + ".descriptor");
                    if (xml.toFile().exists()) {
                        log.finer(source + " xml descriptor found, trying to lock file.");
                        try {
                            // The atomic move is the claim: a picker that moved the file first
                            // makes this throw, and the entry is skipped. If the descriptor move
                            // fails after this one succeeded, the first file remains in
                            // in_progress.
                            final Path moved = Files.move(source, target.resolve(source.getFileName()), StandardCopyOption.ATOMIC_MOVE);
                            final Path xmlMoved = Files.move(xml, target.resolve(xml.getFileName()), StandardCopyOption.ATOMIC_MOVE);
                            TransferElementBuilder builder = TransferElementBuilder.createFromReceiptFile(moved, xmlMoved);
                            log.info("processing file: " + moved);
                            if (isRequestedSignOn(directory)) {
                                builder.withSignature(properties);
                            }
                            if (isRequestedEncryptionOn(directory)) {
                                builder.withEncryption(properties.getPropertyOrThrow(Property.AES_KEY));
                            }
                            // Returning closes the directory stream; unvisited entries are picked
                            // on later calls.
                            return builder.build();
                        } catch (IOException e) {
                            log.log(Level.SEVERE, "unable to move file: " + source + " to: " + target, e);
                        } catch (EncryptionException e) {
                            notifyEvent(new ErrorEvent(String.format("Skipped element %s due to encription error", source.getFileName())));
                            log.log(Level.SEVERE, "encryption error", e);
                        } catch (MissingPropertyException e) {
                            notifyEvent(new ErrorEvent(String.format("Skipped element %s due to encription error", source.getFileName())));
                            log.log(Level.SEVERE, "encryption error", e);
                        } catch (SignatureException e) {
                            notifyEvent(new ErrorEvent(String.format("Skipped element %s due to signature error", source.getFileName())));
                            log.log(Level.SEVERE, "signature error", e);
                        }

                    } else {
                        // The entry is left in place, so it can still be picked once its
                        // descriptor appears.
                        log.info("Skipping " + source + " xml file not found");
                    }
                }
            } catch (IOException ex) {
                log.log(Level.SEVERE, "unable to continue file listing", ex);
            }
        } else {
            log.info("Skipping directory " + dir + " because is not a directory.");
        }
        return null;
    }
}
