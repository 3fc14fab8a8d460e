/*
 * Picks zip archives for transfer from a watched directory by claiming one at a time.
 * pickFromDirectory moves a zip into the in_progress subdirectory and builds a TransferElement
 * from the moved copy, optionally signed and then encrypted. pickFromProgressDir undoes
 * interrupted work: it clears each zip's leftovers under in_progress/encrypted and
 * in_progress/signed, then moves the zip back up. Both methods share this in_progress layout below
 * the watched directory. pickFromProgressDir always returns null, and pickFromDirectory returns
 * null when nothing was picked.
 */
package it.renvalor.transferclient.filepick;

import it.renvalor.transferclient.event.ErrorEvent;
import it.renvalor.transferclient.event.EventNotifier;
import it.renvalor.transferclient.exception.EncryptionException;
import it.renvalor.transferclient.exception.MissingPropertyException;
import it.renvalor.transferclient.listingfilters.ZipFileFilter;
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

public class ZipPickingStrategy extends AbstractElementPickingStrategy
{

    private static final Logger log = Logger.getLogger(ZipPickingStrategy.class
            .getName());

    public ZipPickingStrategy(Properties properties, EventNotifier notifier)
    {
        super(properties, notifier);
    }

    /**
     * Returns the first zip that can be both moved and built. The atomic move into in_progress
     * acts as the claim: if the zip has already been moved away, the move throws and the loop goes
     * on to the next entry. Returns null if the directory is not an existing directory, holds no
     * usable zip, or cannot be listed.
     */
    @Override
    protected TransferElement pickFromDirectory(String directory)
            throws InterruptedException
    {
        File dir = new File(directory);
        if (dir.exists() & dir.isDirectory())
        {

            // in_progress is created beside the zips. If mkdir fails, each later move into it
            // throws IOException and is logged per file.
            File progressDir = new File(dir, "in_progress");
            if (!progressDir.exists())
            {
                log.finer("Creating in_progress directory");
                progressDir.mkdir();
            }

            Path target = progressDir.toPath();
            try (DirectoryStream<Path> res = Files.newDirectoryStream(dir.toPath(), new ZipFileFilter()))
            {
                for (Iterator<Path> itr = res.iterator(); itr.hasNext();)
                {
                    Path fileToProcess = itr.next();
                    try
                    {
                        // The move comes before building, so the builder reads the copy in
                        // in_progress. A failure in any later step leaves the zip there for
                        // pickFromProgressDir to restore.
                        Path moved = Files.move(fileToProcess, target.resolve(fileToProcess.getFileName()),
                                StandardCopyOption.ATOMIC_MOVE);
                        log.info("processing file: " + moved);
                        TransferElementBuilder builder = TransferElementBuilder.createFromZipFile(moved);
                        // When both flags are on for this directory, signing is chained on the
                        // builder before encryption.
                        if (isRequestedSignOn(directory))
                        {
                            builder = builder.withZipContentSign(properties);
                        }
                        if (isRequestedEncryptionOn(directory))
                        {
                            // A missing AES_KEY is handled by the MissingPropertyException branch
                            // below and reported with the same skipped-element message as an
                            // encryption failure.
                            builder = builder.withZipContentEncryption(properties.getPropertyOrThrow(Property.AES_KEY));
                        }
                        // Returning inside the loop ends the scan after one element, and
                        // try-with-resources still closes the directory stream.
                        return builder.build();
                    }
                    catch (IOException e1)
                    {
                        // An IOException from the move or the builder is only logged, with no
                        // event, and the loop tries the next zip. If it came after the move, the
                        // zip stays in in_progress.
                        log.log(Level.SEVERE, "Unable to move file", e1);
                    }
                    catch (EncryptionException e1)
                    {
                        // Sign and encryption failures notify listeners, and the zip is left in
                        // in_progress.
                        notifyEvent(new ErrorEvent(String.format("Skipped element %s due to encription error",
                                fileToProcess.getFileName())));
                        log.log(Level.SEVERE, "encryption error", e1);
                    }
                    catch (MissingPropertyException e1)
                    {
                        notifyEvent(new ErrorEvent(String.format("Skipped element %s due to encription error",
                                fileToProcess.getFileName())));
                        log.log(Level.SEVERE, "encryption error", e1);
                    }
                    catch (SignatureException e1)
                    {
                        notifyEvent(new ErrorEvent(String.format("Skipped element %s due to signature error",
                                fileToProcess.getFileName())));
                        log.log(Level.SEVERE, "signature error", e1);
                    }
                }
            }
            catch (IOException e)
            {
                // A listing failure is logged and ends in a null return.
                log.log(Level.SEVERE, "Unable to walk directory: " + dir.toString(), e);
            }
        }
        return null;
    }

    /**
     * Recovery pass: every zip left in in_progress is reset and moved back into the watched
     * directory, so a later pickFromDirectory can claim it again.
     */
    @Override
    protected TransferElement pickFromProgressDir(String directory)
    {
        File dir = new File(directory);
        File progressDir = new File(dir, "in_progress");
        if (progressDir.exists() && progressDir.isDirectory())
        {
            try (DirectoryStream<Path> res = Files.newDirectoryStream(progressDir.toPath(), new ZipFileFilter()))
            {
                for (Iterator<Path> itr = res.iterator(); itr.hasNext();)
                {
                    Path source = itr.next();
                    try
                    {
                        // Example: for watched/in_progress/a.zip the leftovers checked are
                        // watched/in_progress/encrypted/a.zip and
                        // watched/in_progress/signed/a.zip, each removed recursively.
                        Path encryptedDir = source.resolveSibling("encrypted").resolve(source.getFileName());
                        if (Files.exists(encryptedDir))
                        {
                            FileUtils.removeRecursive(encryptedDir);
                        }
                        Path signedDir = source.resolveSibling("signed").resolve(source.getFileName());
                        if (Files.exists(signedDir))
                        {
                            FileUtils.removeRecursive(signedDir);
                        }
                        // The move runs only after the cleanup succeeds. An IOException in either
                        // step leaves this zip in in_progress, is logged, and the loop moves on.
                        moveToParentDir(source);
                    }
                    catch (IOException e)
                    {
                        log.log(Level.SEVERE, "Unable to move file", e);
                    }
                }
            }
            catch (IOException e)
            {
                log.log(Level.SEVERE, "unable to continue file listing", e);
            }
        }
        else
        {
            log.finest("Skipping directory " + dir + " because is not a directory.");

        }
        return null;
    }

    /**
     * Two getParent steps climb from the zip to the watched directory; for example,
     * watched/in_progress/a.zip goes to watched/a.zip.
     */
    private void moveToParentDir(Path source) throws IOException
    {
        Files.move(source, source.getParent().getParent().resolve(source.getFileName()), StandardCopyOption.ATOMIC_MOVE);
    }
}
