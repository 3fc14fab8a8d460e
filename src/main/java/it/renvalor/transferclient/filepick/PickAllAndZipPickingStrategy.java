/*
 * Batches loose files from a watched directory into one zip per call, limited by total size and by
 * file count. pickFromDirectory lists regular files that ZipFileFilter does not match and moves
 * each one atomically into in_progress. It gathers one builder per file until a limit is reached
 * or the listing ends, then hands the list to buildZip. buildZip names the zip after the current
 * time and applies content signing and encryption when the directory asks for them. It turns any
 * signing, encryption or missing-key failure into an ErrorEvent and a null result.
 * pickFromProgressDir returns files left in in_progress to the watched directory.
 */
package it.renvalor.transferclient.filepick;

import it.renvalor.transferclient.event.ErrorEvent;
import it.renvalor.transferclient.event.EventNotifier;
import it.renvalor.transferclient.exception.EncryptionException;
import it.renvalor.transferclient.exception.MissingPropertyException;
import it.renvalor.transferclient.listingfilters.FileFilters;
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
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PickAllAndZipPickingStrategy extends AbstractElementPickingStrategy{

	/**
	 * 50 MiB, that is 52,428,800 bytes, used when MAX_RECEIPT_ZIP_CONTENT_FILE_SIZE is not
	 * configured.
	 */
	private static final long DEFAULT_ZIP_CONTENT_MAX_FILESIZE = 50 * 1024 * 1024;
	private static final Logger log = Logger.getLogger(PickAllAndZipPickingStrategy.class.getName());
	/**
	 * File count used when MAX_RECEIPT_ZIP_FILES is not configured.
	 */
	private static final int DEFAULT_ZIP_MAX_FILES = 1000;


	public PickAllAndZipPickingStrategy(Properties properties, EventNotifier notifier) {
		super(properties, notifier);
	}

	@Override
	protected TransferElement pickFromDirectory(String directory) throws InterruptedException {
		File dir = new File(directory);
		if (dir.exists() & dir.isDirectory()){
			File progressDir = new File(dir,"in_progress");
			if(!progressDir.exists()){
				log.finer("Creating in_progress directory");
				progressDir.mkdir();
			}
			Path target = progressDir.toPath();

			// Both limits are read once per call, so a changed property applies from the next
			// scan.
			long maxContentFileSize = properties.getLongProperty(Property.MAX_RECEIPT_ZIP_CONTENT_FILE_SIZE, DEFAULT_ZIP_CONTENT_MAX_FILESIZE);
			int maxZipFiles = properties.getIntProperty(Property.MAX_RECEIPT_ZIP_FILES, DEFAULT_ZIP_MAX_FILES);

			try(DirectoryStream<Path> res = Files.newDirectoryStream(dir.toPath(), FileFilters.and(FileFilters.negate(new ZipFileFilter()),
					file -> Files.isRegularFile(file)))) {

				List<TransferElementBuilder> builders = new ArrayList<>();
				Iterator<Path> itr = res.iterator();
				// Running totals for the current batch; only files that were moved count.
				long currentFileSize = 0;
				int numFiles = 0;
				while (itr.hasNext()) {
					Path fileToProcess = itr.next();
					try {
						Path moved = Files.move(fileToProcess, target.resolve(fileToProcess.getFileName()), StandardCopyOption.ATOMIC_MOVE);
						log.info("processing file: " + moved);
						builders.add(TransferElementBuilder.createFromXml(moved));
						// The size is read after the move, from the file now in in_progress.
						currentFileSize += Files.size(moved);
						numFiles++;
						// keep collecting until the zip reaches its size or file count limit
						if (currentFileSize <= maxContentFileSize && numFiles < maxZipFiles) {
							continue;
						} else {
							// The file that crosses a limit stays in the batch. With the default
							// count, the thousandth file makes numFiles 1000 and triggers the zip.
							// A file that lifts the total from 52,000,000 to 53,000,000 bytes is
							// also included. An IOException from buildZip here is caught below,
							// and the loop continues with the same builders.
							return buildZip(builders, directory);
						}
					} catch (IOException e) {
						log.log(Level.SEVERE, "Unable to move file", e);
					}
				}
				// Files that reach neither limit still form a zip at the end of the listing; an
				// empty listing gives null.
				if (builders.size() > 0) {
					return buildZip(builders, directory);
				} else {
					return null;
				}
			} catch (IOException e) {
				log.log(Level.SEVERE, "Unable to walk directory: " + dir.toString(), e);
				return null;
			}
		}
		return null;

	}

	private TransferElement buildZip(List<TransferElementBuilder> builders, String directory) throws IOException, InterruptedException {
		// The same name is used in the error events below, so a skipped batch can be traced.
		String zipName = "receipts-" + System.currentTimeMillis() + ".zip";
		try {

			// All per-file builders are merged into one before signing and encryption, which go
			// through the zip-content variants of the builder.
			TransferElementBuilder builder = TransferElementBuilder.collect(builders).asZipFile(zipName);

			if (isRequestedSignOn(directory)) {
				builder = builder.withZipContentSign(properties);
			}

			if (isRequestedEncryptionOn(directory)) {
				// A MissingPropertyException raised here is reported with the same message as an
				// encryption failure.
				builder = builder.withZipContentEncryption(properties.getPropertyOrThrow(Property.AES_KEY));
			}

			return builder.build();

		} catch (EncryptionException e) {
			notifyEvent(new ErrorEvent(String.format("Skipped element %s due to encription error", zipName)));
			log.log(Level.SEVERE, "encryption error", e);
		} catch (MissingPropertyException e) {
			notifyEvent(new ErrorEvent(String.format("Skipped element %s due to encription error", zipName)));
			log.log(Level.SEVERE, "encryption error", e);
		} catch (SignatureException e) {
			notifyEvent(new ErrorEvent(String.format("Skipped element %s due to signature error", zipName)));
			log.log(Level.SEVERE, "signature error", e);
		}

		// After any caught failure the moved files stay in in_progress, where pickFromProgressDir
		// can find them.
		return null;
	}

	@Override
	protected TransferElement pickFromProgressDir(String directory)  {
		File dir = new File(directory);
		File progressDir = new File(dir,"in_progress");
		if(progressDir.exists() && progressDir.isDirectory()){
			try(DirectoryStream<Path> res = Files.newDirectoryStream(progressDir.toPath(), FileFilters.and(FileFilters.negate(new ZipFileFilter()),
				file -> Files.isRegularFile(file)))) {
				Iterator<Path> itr = res.iterator();
				while (itr.hasNext()) {
					Path source = itr.next();
					try {
						// These folders are looked up next to the file, inside in_progress itself,
						// not below it.
						Path encryptedDir = source.resolveSibling("encrypted");
						if(Files.exists(encryptedDir)){
							FileUtils.removeRecursive(encryptedDir);
						}
						Path signedDir = source.resolveSibling("signed");
						if(Files.exists(signedDir)){
							FileUtils.removeRecursive(signedDir);
						}
						moveToParentDir(source);
					} catch (IOException e) {
						log.log(Level.SEVERE, "Unable to move file", e);
					}
				}
			} catch (IOException e){
				log.log(Level.SEVERE, "unable to continue file listing",e);
			}
		} else {
			log.finest("Skipping directory " + dir + " because is not a directory.");
		}
		return null;
	}

	private void moveToParentDir(Path source) throws IOException {

		// Moves, for example, /w/in_progress/a.xml back to /w/a.xml.
		Files.move(source,source.getParent().getParent().resolve(source.getFileName()), StandardCopyOption.ATOMIC_MOVE);

	}
}
