/*
 * Claims one file at a time from an input directory, requiring a sibling named after it plus
 * ".descriptor". Both files are atomically moved into in_progress and turned into a receipt
 * TransferElement, signed and AES-encrypted when the directory is in the configured lists; the
 * first that builds is returned. Failures are logged, crypto and missing-key errors are also
 * reported as events, and the scan goes on. Recovery moves files matched by either filter from
 * in_progress back to the input directory and returns null.
 */
package it.renvalor.transferclient.filepick;

import it.renvalor.transferclient.event.ErrorEvent;
import it.renvalor.transferclient.event.EventNotifier;
import it.renvalor.transferclient.exception.EncryptionException;
import it.renvalor.transferclient.exception.MissingPropertyException;
import it.renvalor.transferclient.listingfilters.DescriptorFileFilter;
import it.renvalor.transferclient.listingfilters.P7mWithDescriptorFileFilter;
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

import org.eclipse.jdt.annotation.NonNull;

public class P7mWithDescriptorPickingStrategy extends AbstractElementPickingStrategy {
	private static final Logger log = Logger.getLogger(P7mWithDescriptorPickingStrategy.class.getName());

	public P7mWithDescriptorPickingStrategy(Properties properties, EventNotifier eventNotifier) {
		super(properties, eventNotifier);
	}

	@Override
	protected TransferElement pickFromProgressDir(final String directory) {
		final File dir = new File(directory);
		final File progressDir = new File(dir, "in_progress");
		if (progressDir.exists() && progressDir.isDirectory()) {
			// The two listings run independently, so a failure listing one filter's matches does
			// not stop the other.
			try (DirectoryStream<Path> res = Files.newDirectoryStream(progressDir.toPath(), new P7mWithDescriptorFileFilter())) {
				final Iterator<Path> itr = res.iterator();
				while (itr.hasNext()) {
					final Path source = itr.next();
					try {
						moveToParentDir(source);
					} catch (final IOException e1) {
						log.log(Level.SEVERE, "Unable to move file", e1);
					}
				}
			} catch (final IOException e) {
				log.log(Level.SEVERE, "unable to continue file listing", e);
			}
			try (DirectoryStream<Path> res = Files.newDirectoryStream(progressDir.toPath(), new DescriptorFileFilter())) {
				final Iterator<Path> itr = res.iterator();
				while (itr.hasNext()) {
					final Path source = itr.next();
					try {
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

		return null;
	}

	private void moveToParentDir(final Path source) throws IOException {
		// Two levels up: dir/in_progress/x returns to dir/x.
		Files.move(source, source.getParent().getParent().resolve(source.getFileName()), StandardCopyOption.ATOMIC_MOVE);

	}

	@Override
	protected TransferElement pickFromDirectory(@NonNull final String directory) throws InterruptedException {
		final File dir = new File(directory);
		// A missing input directory is logged at info level and yields null.
		if (dir.exists() && dir.isDirectory()) {
			final File progressDir = new File(dir, "in_progress");
			if (!progressDir.exists()) {
				log.finer("Creating in_progress directory");
				progressDir.mkdir();
			}
			final Path target = progressDir.toPath();
			try (DirectoryStream<Path> res = Files.newDirectoryStream(dir.toPath(), new P7mWithDescriptorFileFilter())) {

				final Iterator<Path> itr = res.iterator();
				while (itr.hasNext()) {
					final Path source = itr.next();
					log.finer("trying to process " + source);
					final String fName = source.getFileName().toString();
					// For x.p7m the descriptor must be x.p7m.descriptor in the same folder;
					// otherwise the file is skipped and left in place.
					final Path xml = source.getParent().resolve(fName + ".descriptor");
					if (xml.toFile().exists()) {
						log.finer(source + " xml descriptor found, trying to lock file.");
						try {
							// Data file first, then descriptor; if the descriptor move fails, the
							// data file is already in in_progress and no element is built from it.
							final Path moved = Files.move(source, target.resolve(source.getFileName()), StandardCopyOption.ATOMIC_MOVE);
							final Path xmlMoved = Files.move(xml, target.resolve(xml.getFileName()), StandardCopyOption.ATOMIC_MOVE);
							final TransferElementBuilder builder = TransferElementBuilder.createFromReceiptFile(moved, xmlMoved);
							log.info("processing file: " + moved);
							if (isRequestedSignOn(directory)) {
								builder.withSignature(properties);
							}
							if (isRequestedEncryptionOn(directory)) {
								// A missing AES key throws MissingPropertyException, which is
								// reported with the same message as an encryption failure.
								builder.withEncryption(properties.getPropertyOrThrow(Property.AES_KEY));
							}
							// Returns the first element that builds; because the base class keeps
							// the same cursor after a hit, later matches are found on following
							// calls.
							return builder.build();
						} catch (final IOException e1) {
							log.log(Level.SEVERE, "unable to move file: " + source + " to: " + target, e1);
						} catch (EncryptionException e2) {
							notifyEvent(new ErrorEvent(String.format("Skipped element %s due to encription error",source.getFileName())));
							log.log(Level.SEVERE, "encryption error", e2);
						} catch (MissingPropertyException e2) {
							notifyEvent(new ErrorEvent(String.format("Skipped element %s due to encription error",source.getFileName())));
							log.log(Level.SEVERE, "encryption error", e2);
						} catch (SignatureException e3) {
							notifyEvent(new ErrorEvent(String.format("Skipped element %s due to signature error",source.getFileName())));
							log.log(Level.SEVERE, "signature error", e3);
						}
					} else {
						log.info("Skipping " + source + " xml file not found");
					}
				}
			} catch (final IOException e) {
				log.log(Level.SEVERE, "unable to continue file listing", e);
			}
		} else {
			log.info("Skipping directory " + dir + " because is not a directory.");
		}
		// Null when the directory is missing or no file both moved and built, which makes the base
		// class advance to the next directory.
		return null;
	}
}
