/*
 * Picks single files accepted by XmlFileFilter from a watched directory. Each file is atomically
 * moved into an in_progress subdirectory, and the first one claimed yields a TransferElement, with
 * signature and encryption added when the base class requests them for that directory.
 * pickFromProgressDir undoes interrupted work: it removes the encrypted and signed subdirectories
 * of in_progress and moves the listed files back up, so a later pickFromDirectory call can claim
 * them again.
 */
package it.renvalor.transferclient.filepick;

import it.renvalor.transferclient.event.ErrorEvent;
import it.renvalor.transferclient.event.EventNotifier;
import it.renvalor.transferclient.exception.EncryptionException;
import it.renvalor.transferclient.exception.MissingPropertyException;
import it.renvalor.transferclient.listingfilters.XmlFileFilter;
import it.renvalor.transferclient.model.TransferElement;
import it.renvalor.transferclient.model.builder.TransferElementBuilder;
import it.renvalor.transferclient.properties.Properties;
import it.renvalor.transferclient.properties.Property;
import it.renvalor.transferclient.utils.FileUtils;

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

public class XmlPickingStrategy extends AbstractElementPickingStrategy {

    private static final Logger log = Logger.getLogger(XmlPickingStrategy.class.getName());


    public XmlPickingStrategy(Properties properties, EventNotifier notifier) {
        super(properties, notifier);
    }

    @Override
    protected TransferElement pickFromDirectory(String directory) throws InterruptedException {
        final File dir = new File(directory);
        if (dir.exists() & dir.isDirectory()) {
            final File progressDir = new File(dir, "in_progress");
            if (!progressDir.exists()) {
                log.finer("Creating in_progress directory");
                // The mkdir result is not checked; if in_progress is still absent, each move below
                // fails with an IOException that is logged.
                progressDir.mkdir();
            }
            final Path target = progressDir.toPath();
            try (DirectoryStream<Path> res = Files.newDirectoryStream(dir.toPath(), new XmlFileFilter())) {
                final Iterator<Path> itr = res.iterator();

                while (itr.hasNext()) {
                    final Path fileToProcess = itr.next();
                    try {
                        // Moving first claims the file: if a concurrent picker got there first,
                        // this throws and the entry is skipped.
                        final Path moved = Files.move(fileToProcess, target.resolve(fileToProcess.getFileName()), StandardCopyOption.ATOMIC_MOVE);
                        log.info("processing file: " + moved);
                        TransferElementBuilder builder = TransferElementBuilder.createFromXml(moved);
                        if (isRequestedSignOn(directory)) {
                            // The returned builder is kept, so each optional step builds on the
                            // result of the previous one.
                            builder = builder.withSignature(properties);
                        }

                        if (isRequestedEncryptionOn(directory)) {
                            builder = builder.withEncryption(properties.getPropertyOrThrow(Property.AES_KEY));
                        }
                        // Returning closes the directory stream; entries not yet visited wait for
                        // the next call.
                        return builder.build();
                    } catch (IOException e) {
                        log.log(Level.SEVERE, "Unable to move file", e);
                    } catch (EncryptionException e) {
                        notifyEvent(new ErrorEvent(String.format("Skipped element %s due to encription error", fileToProcess.getFileName())));
                        log.log(Level.SEVERE, "encryption error", e);
                    } catch (MissingPropertyException e) {
                        notifyEvent(new ErrorEvent(String.format("Skipped element %s due to encription error", fileToProcess.getFileName())));
                        log.log(Level.SEVERE, "encryption error", e);
                    } catch (SignatureException e) {
                        notifyEvent(new ErrorEvent(String.format("Skipped element %s due to signature error", fileToProcess.getFileName())));
                        log.log(Level.SEVERE, "signature error", e);
                    }
                }
            } catch (IOException ex) {
                log.log(Level.SEVERE, "Unable to walk directory: " + dir.toString(), ex);

            }
        }
        return null;
    }


    @Override
    protected TransferElement pickFromProgressDir(String directory) {
        final File dir = new File(directory);
        final File progressDir = new File(dir, "in_progress");
        if (progressDir.exists() && progressDir.isDirectory()) {
            try (DirectoryStream<Path> res = Files.newDirectoryStream(progressDir.toPath(), new XmlFileFilter())) {


                final Iterator<Path> itr = res.iterator();
                while (itr.hasNext()) {
                    final Path source = itr.next();
                    try {
                        // The encrypted and signed directories are resolved beside each listed
                        // file, that is, inside in_progress. The first iteration deletes them, and
                        // later iterations find them already gone. If a deletion throws, that
                        // file's move is skipped and it stays in in_progress.
                        Path encryptedDir = source.resolveSibling("encrypted");
                        if (Files.exists(encryptedDir)) {
                            FileUtils.removeRecursive(encryptedDir);
                        }
                        Path signedDir = source.resolveSibling("signed");
                        if (Files.exists(signedDir)) {
                            FileUtils.removeRecursive(signedDir);
                        }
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
     * Assumes source lies directly in in_progress, so its grandparent is the watched directory.
     * ATOMIC_MOVE makes the move fail with an IOException rather than fall back to a copy.
     */
    private void moveToParentDir(final Path source) throws IOException {
        Files.move(source, source.getParent().getParent().resolve(source.getFileName()), StandardCopyOption.ATOMIC_MOVE);
    }
}
