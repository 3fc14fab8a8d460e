/*
 * Bundles files from an input directory into one zip TransferElement. Each file matched by
 * MacroclassFileFilter needs a sibling named after it plus ".xml". Both are moved into in_progress
 * and wrapped in a builder with optional signature and encryption. Builders are collected until
 * the count passes MAX_MACROCLASS_ZIP_FILES or the listing ends. The zip is named from the SSH or
 * web-service user and the current time. Recovery moves files from in_progress back to the input
 * directory in two filtered listings and returns null.
 */
package it.renvalor.transferclient.filepick;

import it.renvalor.transferclient.event.ErrorEvent;
import it.renvalor.transferclient.event.EventNotifier;
import it.renvalor.transferclient.exception.EncryptionException;
import it.renvalor.transferclient.listingfilters.MacroclassFileFilter;
import it.renvalor.transferclient.listingfilters.PdfWithXmlFileFilter;
import it.renvalor.transferclient.listingfilters.XmlWithFileFilter;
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jdt.annotation.NonNull;

public class MacroclassPickingStrategy extends AbstractElementPickingStrategy {
	private static final Logger log = Logger.getLogger(MacroclassPickingStrategy.class.getName());

	public MacroclassPickingStrategy(Properties properties, EventNotifier eventNotifier) {
		super(properties, eventNotifier);
	}

	@Override
	protected TransferElement pickFromProgressDir(@NonNull String directory) {
		final File dir = new File(directory);
		final File progressDir = new File(dir, "in_progress");
		if (progressDir.exists() && progressDir.isDirectory()) {
			// Two listings with different filters run one after another; a failure in the first
			// only logs, and the second still runs.
			try (DirectoryStream<Path> res = Files.newDirectoryStream(progressDir.toPath(), new XmlWithFileFilter())) {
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
			try (DirectoryStream<Path> res = Files.newDirectoryStream(progressDir.toPath(), new PdfWithXmlFileFilter())) {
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
		// Two levels up: dir/in_progress/x becomes dir/x.
		Files.move(source, source.getParent().getParent().resolve(source.getFileName()), StandardCopyOption.ATOMIC_MOVE);

	}

	@Override
	protected TransferElement pickFromDirectory(@NonNull String directory) throws InterruptedException {
		final File dir = new File(directory);
		if (dir.exists() && dir.isDirectory()) {
			final File progressDir = new File(dir, "in_progress");
			if (!progressDir.exists()) {
				log.finer("Creating in_progress directory");
				progressDir.mkdir();
			}
			final Path target = progressDir.toPath();
			// Builders persist across loop iterations so several files end up in one zip.
			final List<TransferElementBuilder> builders = new LinkedList<TransferElementBuilder>();
			try (DirectoryStream<Path> res = Files.newDirectoryStream(dir.toPath(), new MacroclassFileFilter())) {
				final Iterator<Path> itr = res.iterator();
				while (itr.hasNext()) {
					final Path source = itr.next();
					log.finer("trying to process " + source);
					final String fName = source.getFileName().toString();
					// For a file named a.pdf the descriptor must be a.pdf.xml in the same folder;
					// without it the file is left in place.
					final Path xml = source.getParent().resolve(fName + ".xml");
					if (xml.toFile().exists()) {
						log.finer(source + " xml descriptor found, trying to lock file.");
						try {
							// The data file moves before its descriptor; if the second move fails,
							// the data file stays in in_progress without it and is not added.
							final Path moved = Files.move(source, target.resolve(source.getFileName()), StandardCopyOption.ATOMIC_MOVE);
							final Path xmlMoved = Files.move(xml, target.resolve(xml.getFileName()), StandardCopyOption.ATOMIC_MOVE);
							final TransferElementBuilder builder = TransferElementBuilder.createFromPdf(moved, xmlMoved);
							log.info("processing file: " + moved);
							if (isRequestedSignOn(directory)) {
								builder.withSignature(properties);
							}
							if (isRequestedEncryptionOn(directory)) {
								builder.withEncryption(properties.getProperty(Property.AES_KEY));
							}
							builders.add(builder);
							// The check runs after adding, so with the default of 10 the eleventh
							// file triggers the zip. An IOException from zipping here lands in the
							// move handler, and the loop continues with the same list.
							if (builders.size() > properties.getIntProperty(Property.MAX_MACROCLASS_ZIP_FILES, 10)) {
								return TransferElementBuilder.collect(builders).asZipFile(getZipFileName()).build();
							}
						} catch (final IOException e1) {
							log.log(Level.SEVERE, "unable to move file: " + source + " to: " + target, e1);
						} catch (EncryptionException e2) {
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
			// Whatever was collected below the limit is still zipped when the listing ends,
			// including after a listing error.
			if (builders.size() > 0) {
				try {
					return TransferElementBuilder.collect(builders).asZipFile(getZipFileName()).build();
				} catch (IOException e) {
					log.log(Level.SEVERE, "unable to create zip file to transfer", e);
					return null;
				}
			} else {
				return null;
			}
		} else {
			log.info("Skipping directory " + dir + " because is not a directory.");

		}
		return null;
	}

	private String getZipFileName() {
		// SSH_USER wins when set; otherwise WS_USERNAME is used.
		final String username = properties.getProperty(Property.SSH_USER) == null ? properties.getProperty(Property.WS_USERNAME)
				: properties.getProperty(Property.SSH_USER);
		// Yields MC_ + user + a 14-digit local timestamp + .zip, with no separator between user
		// and timestamp.
		return "MC_" + username + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".zip";
	}
}
