/*
 * Claims one complete block directory from a watched directory per call and turns it into a zipped
 * TransferElement, or puts interrupted work back. pickFromDirectory scans subdirectories through
 * DirectoryFilterWithoutProgress and takes the first one that holds evidenze.seq. It moves that
 * block atomically into an in_progress folder, which it creates when missing. It then builds a
 * zip, signed or encrypted according to the inherited isRequestedSignOn and
 * isRequestedEncryptionOn checks for that directory. pickFromProgressDir works on the same
 * in_progress folder: it strips each block's encrypted and signed subfolders and moves the block
 * back up into the watched directory, so a later scan can pick it again.
 */
package it.renvalor.transferclient.filepick;

import it.renvalor.transferclient.event.ErrorEvent;
import it.renvalor.transferclient.event.EventNotifier;
import it.renvalor.transferclient.exception.EncryptionException;
import it.renvalor.transferclient.listingfilters.DirectoryFilterWithoutProgress;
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PdfBlockPickingStrategy extends AbstractElementPickingStrategy {
	private static final Logger log = Logger.getLogger(PdfBlockPickingStrategy.class.getName());

	public PdfBlockPickingStrategy(Properties properties, EventNotifier eventNotifier) {
		super(properties, eventNotifier);
	}


	@Override
	protected TransferElement pickFromDirectory(String directory) throws InterruptedException {
		File dir = new File(directory);
		// Returns null when the path is missing or is not a directory, and also when no candidate
		// yields an element.
		if (dir.exists() & dir.isDirectory()){
			File progressDir = new File(dir,"in_progress");
			if(!progressDir.exists()){
				log.finer("Creating in_progress directory");
				// The moves below resolve their targets inside this folder, so it has to exist
				// before the listing starts.
				progressDir.mkdir();
			}
			Path target = progressDir.toPath();

			try(DirectoryStream<Path> res = Files.newDirectoryStream(dir.toPath(), new DirectoryFilterWithoutProgress())) {
				Iterator<Path> itr = res.iterator();
				while (itr.hasNext()) {
					Path dirCandidate = itr.next();

					// only directories containing the evidence sequence file are complete blocks
					if (Files.exists(dirCandidate.resolve("evidenze.seq"))) {
						try {
							// The atomic rename is what claims the block; if it fails, the
							// IOException is logged and the loop moves on to the next candidate.
							Path moved = Files.move(dirCandidate, target.resolve(dirCandidate.getFileName()), StandardCopyOption.ATOMIC_MOVE);
							log.info("processing file: " + moved);
							TransferElementBuilder builder = TransferElementBuilder.createFromPdfDir(moved);
							// SOS_USER becomes the last field of the zip name. The check below
							// rejects a null or blank value, reports an ErrorEvent and skips to
							// the next candidate.
							String sosUser = properties.getProperty(Property.SOS_USER, "1");
							if (sosUser == null || sosUser.trim().isEmpty()) {
								log.severe("skipping evidenze.seq on " + dirCandidate.getFileName().toString() + " cause no sos_user property set.");
								notifyEvent(new ErrorEvent("no sos_user property set."));
								continue;
							}
							if (isRequestedSignOn(directory)) {
								builder.withSignature(properties);
							}
							if (isRequestedEncryptionOn(directory)) {
								builder.withEncryption(properties.getProperty(Property.AES_KEY));
							}
							String zipName = dirCandidate.getFileName().toString() + "@" + new SimpleDateFormat("yyyyMMdd@HHmmss").format(new Date()) + "@zucc@" + sosUser + ".zip";
							// The first block that builds ends the scan; the zip is given its name
							// and the path of the sent folder under the watched directory.
							return builder.asZipFile(zipName, new File(dir, "sent").toPath()).build();
						} catch (IOException e1) {
							log.log(Level.SEVERE, "Unable to move directory", e1);
						} catch (EncryptionException e1) {
							notifyEvent(new ErrorEvent(String.format("Skipped element %s due to encription error", dirCandidate.getFileName())));
							log.log(Level.SEVERE, "encryption error", e1);
						} catch (SignatureException e1) {
							notifyEvent(new ErrorEvent(String.format("Skipped element %s due to signature error", dirCandidate.getFileName())));
							log.log(Level.SEVERE, "signature error", e1);
						}
					}
				}

			} catch (IOException e){
				log.log(Level.SEVERE, "unable to continue file listing",e);
			}

			// Reached when the listing ends without a built block or cannot be opened.
			return null;

		}
		return null;
	}

	@Override
	protected TransferElement pickFromProgressDir(String directory)  {
		File dir = new File(directory);
		File progressDir = new File(dir,"in_progress");
		// Nothing is picked here: each entry goes back to the watched directory and the method
		// always yields null.
		if(progressDir.exists() && progressDir.isDirectory()){
			try(DirectoryStream<Path> res = Files.newDirectoryStream(progressDir.toPath(), new DirectoryFilterWithoutProgress())) {
				Iterator<Path> itr = res.iterator();
				while (itr.hasNext()) {
					Path source = itr.next();
					try {
						Path encryptedDir = source.resolve("encrypted");
						if(Files.exists(encryptedDir)){
							// Leftovers from an earlier signing or encryption are deleted inside
							// the block before it is moved back.
							FileUtils.removeRecursive(encryptedDir);
						}
						Path signedDir = source.resolve("signed");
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

		// The two getParent calls step out of in_progress, so /w/in_progress/blockA goes to
		// /w/blockA and keeps its name.
		Files.move(source,source.getParent().getParent().resolve(source.getFileName()), StandardCopyOption.ATOMIC_MOVE);

	}



}
