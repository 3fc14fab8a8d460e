/*
 * Picks one receipt at a time together with its signed .p7m companion and builds a TransferElement
 * from the pair. pickFromDirectory lists entries accepted by ReceiptFileFilter and atomically
 * moves the first one into in_progress. It derives the companion's name from the receipt's and
 * moves the companion too. It then applies signing and encryption when the directory asks for
 * them. pickFromProgressDir reverses this for anything left in in_progress, moving the companion
 * first and then the receipt back to the watched directory.
 */
package it.renvalor.transferclient.filepick;

import it.renvalor.transferclient.event.ErrorEvent;
import it.renvalor.transferclient.event.EventNotifier;
import it.renvalor.transferclient.exception.EncryptionException;
import it.renvalor.transferclient.exception.MissingPropertyException;
import it.renvalor.transferclient.listingfilters.ReceiptFileFilter;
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

public class ReceiptPickingStrategy extends AbstractElementPickingStrategy{

	private static final Logger log = Logger.getLogger(ReceiptPickingStrategy.class.getName());


	public ReceiptPickingStrategy(Properties properties, EventNotifier notifier) {
		super(properties, notifier);
	}


	@Override
	protected TransferElement pickFromDirectory(String directory) throws InterruptedException {
		File dir = new File(directory);
		// Returns null for a missing path, a non-directory, a failed listing, or a listing with no
		// usable receipt.
		if (dir.exists() & dir.isDirectory()){
			File progressDir = new File(dir,"in_progress");
			if(!progressDir.exists()){
				log.finer("Creating in_progress directory");
				progressDir.mkdir();
			}
			Path target = progressDir.toPath();

			try(DirectoryStream<Path> res = Files.newDirectoryStream(dir.toPath(), new ReceiptFileFilter())) {

				Iterator<Path> itr = res.iterator();
				while (itr.hasNext()) {
					Path fileToProcess = itr.next();
					try {
						// Moving the receipt first is what claims it; if this move fails, the loop
						// tries the next entry.
						Path moved = Files.move(fileToProcess, target.resolve(fileToProcess.getFileName()), StandardCopyOption.ATOMIC_MOVE);
						log.info("processing file: " + moved);
						// the signed document shares the receipt's name up to "_MT_" and is moved along with it
						String fName = fileToProcess.getFileName().toString().substring(0,fileToProcess.getFileName().toString().indexOf("_MT_"));
						Path p7m = fileToProcess.getParent().resolve(fName + ".xml.p7m");
						// A missing companion makes this move throw an IOException. The exception
						// is logged, and the receipt stays in in_progress for pickFromProgressDir.
						Path p7mMoved = Files.move(p7m, target.resolve(p7m.getFileName()), StandardCopyOption.ATOMIC_MOVE);
						// The builder takes the signed companion first and the receipt second.
						TransferElementBuilder builder = TransferElementBuilder.createFromReceiptFile(p7mMoved, moved);
						if (isRequestedSignOn(directory)) {
							builder.withSignature(properties);
						}

						if (isRequestedEncryptionOn(directory)) {
							builder.withEncryption(properties.getPropertyOrThrow(Property.AES_KEY));
						}

						// The first pair that builds is returned. Signing, encryption or
						// missing-key errors emit an ErrorEvent, and the scan goes on.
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

			} catch (IOException e){
				log.log(Level.SEVERE, "Unable to walk directory: " + dir.toString(), e);
				return null;
			}

			return null;

		}
		return null;
	}

	@Override
	protected TransferElement pickFromProgressDir(String directory)  {
		File dir = new File(directory);
		File progressDir = new File(dir,"in_progress");
		if(progressDir.exists() && progressDir.isDirectory()){
			try(DirectoryStream<Path> res = Files.newDirectoryStream(progressDir.toPath(), new ReceiptFileFilter())) {
				Iterator<Path> itr = res.iterator();
				while (itr.hasNext()) {
					Path source = itr.next();
					try {
						// Signing and encryption leftovers are looked for next to the receipt
						// inside in_progress and deleted.
						Path encryptedDir = source.resolveSibling("encrypted");
						if(Files.exists(encryptedDir)){
							FileUtils.removeRecursive(encryptedDir);
						}
						Path signedDir = source.resolveSibling("signed");
						if(Files.exists(signedDir)){
							FileUtils.removeRecursive(signedDir);
						}
						String fName = source.getFileName().toString().substring(0,source.getFileName().toString().indexOf("_MT_"));
						Path p7m = source.getParent().resolve(fName + ".xml.p7m");
						// The companion is moved only if it is still present, and then the receipt
						// follows; each goes from /w/in_progress/x to /w/x.
						if(Files.exists(p7m)) moveToParentDir(p7m);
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

		// The two getParent calls step from in_progress up to the watched directory.
		Files.move(source,source.getParent().getParent().resolve(source.getFileName()), StandardCopyOption.ATOMIC_MOVE);

	}



}
