/*
 * Claims email files from an input directory by atomically moving them into its in_progress
 * subfolder, then builds one TransferElement from the moved file. A signature and AES encryption
 * are added when the directory appears in the configured lists. pickFromDirectory returns on the
 * first file that builds; a file whose move or build fails is logged, reported when it is a crypto
 * error, and the scan continues. The recovery pass moves each email file in in_progress back to
 * the input directory, clearing encrypted and signed folders first, and returns null so the base
 * class moves on.
 */
package it.renvalor.transferclient.filepick;

import it.renvalor.transferclient.event.ErrorEvent;
import it.renvalor.transferclient.event.EventNotifier;
import it.renvalor.transferclient.exception.EncryptionException;
import it.renvalor.transferclient.exception.MissingPropertyException;
import it.renvalor.transferclient.listingfilters.EmailFileFilter;
import it.renvalor.transferclient.model.TransferElement;
import it.renvalor.transferclient.model.builder.TransferElementBuilder;
import it.renvalor.transferclient.properties.Properties;
import it.renvalor.transferclient.properties.Property;
import it.renvalor.transferclient.utils.FileUtils;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.SignatureException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jdt.annotation.NonNull;

public class EmailPickingStrategy extends AbstractElementPickingStrategy {
	private static final Logger log = Logger.getLogger(EmailPickingStrategy.class.getName());

	public EmailPickingStrategy(Properties properties, EventNotifier eventNotifier) {
		super(properties, eventNotifier);
	}

	@Override
	protected TransferElement pickFromDirectory(@NonNull final String directory) throws InterruptedException {
		final Path dir = Paths.get(directory);
		// A missing or non-directory input yields null without any event.
		if (Files.exists(dir) && Files.isDirectory(dir)) {
			final Path progressDir;
			try {
				progressDir = createProgressDirIfNotExists(dir);
			} catch (final IOException e) {
				log.log(Level.SEVERE, "Unable create progress dir for folder: " + dir.toString(), e);
				notifyEvent(new ErrorEvent("Unable create progress dir for folder: " + dir.toString() + " cause: " + e.getMessage()));
				return null;
			}
			try (DirectoryStream<Path> res = Files.newDirectoryStream(dir, new EmailFileFilter())) {
				final Iterator<Path> itr = res.iterator();
				while (itr.hasNext()) {
					final Path fileToProcess = itr.next();
					try {
						// The atomic move claims the file; if a later step throws, the file stays
						// in in_progress and the loop tries the next one.
						final Path moved = Files.move(fileToProcess, progressDir.resolve(fileToProcess.getFileName()), StandardCopyOption.ATOMIC_MOVE);
						log.info("processing file: " + moved);
						final TransferElementBuilder builder = TransferElementBuilder.createFromEmailFile(moved);
						if(isRequestedSignOn(directory)) {
							builder.withSignature(properties);
						}
						if(isRequestedEncryptionOn(directory)) {
							// A missing AES key surfaces as MissingPropertyException and is
							// reported as an encryption error below.
							builder.withEncryption(properties.getPropertyOrThrow(Property.AES_KEY));
						}
						return builder.build();
					} catch (final IOException e1) {
						log.log(Level.SEVERE, "Unable to move file", e1);
					} catch (EncryptionException | MissingPropertyException e2) {
						notifyEvent(new ErrorEvent(String.format("Skipped element %s due to encription error",fileToProcess.getFileName())));
						log.log(Level.SEVERE, "encryption error", e2);
					} catch (SignatureException e3) {
						notifyEvent(new ErrorEvent(String.format("Skipped element %s due to signature error",fileToProcess.getFileName())));
						log.log(Level.SEVERE, "signature error", e3);
					}
				}
			} catch (final IOException e) {
				log.log(Level.SEVERE, "Unable to walk directory: " + dir.toString(), e);
				notifyEvent(new ErrorEvent("Unable to walk directory: " + dir.toString() + " cause: " + e.getMessage()));
			}
		}
		return null;
	}

	private Path createProgressDirIfNotExists(final Path dir) throws IOException {
		// The input directory was already checked to exist, so createDirectory only has to make
		// this one level.
		final Path progressDir = dir.resolve("in_progress");
		if (!Files.exists(progressDir)) {
			log.finer("Creating in_progress directory");
			Files.createDirectory(progressDir);
		}
		return progressDir;

	}

	/**
	 * Errors on a single entry are logged and skipped, so one stuck file does not stop the rest
	 * from being moved back.
	 */
	@Override
	protected TransferElement pickFromProgressDir(@NonNull final String directory) {
		final Path dir = Paths.get(directory);
		final Path progressDir = dir.resolve("in_progress");
		if (Files.exists(progressDir) && Files.isDirectory(progressDir)) {
			try (DirectoryStream<Path> res = Files.newDirectoryStream(progressDir, new EmailFileFilter())) {
				final Iterator<Path> itr = res.iterator();
				while (itr.hasNext()) {
					final Path source = itr.next();
					try {
						// Leftover encrypted and signed folders beside the entry are deleted
						// before the move back.
						final Path encryptedDir = source.resolveSibling("encrypted");
						if(Files.exists(encryptedDir)) {
							FileUtils.removeRecursive(encryptedDir);
						}
						final Path signedDir = source.resolveSibling("signed");
						if(Files.exists(signedDir)) {
							FileUtils.removeRecursive(signedDir);
						}
						moveToParentDir(source);
					} catch (final IOException e1) {
						log.log(Level.SEVERE, "Unable to move file", e1);
					}
				}
			} catch (final IOException e) {
				log.log(Level.SEVERE, "unable to continue file listing", e);
			}
		} else {
			log.finest("Skipping directory " + dir + " because is not a directory.");
		}
		// Always null: recovery only restores files so a later input scan can pick them up again.
		return null;
	}

	private void moveToParentDir(final Path source) throws IOException {
		// Goes two levels up, so dir/in_progress/x lands back at dir/x.
		Files.move(source, source.getParent().getParent().resolve(source.getFileName()), StandardCopyOption.ATOMIC_MOVE);

	}
}
