/*
 * Wraps another element and walks its files in order. Each zip is copied into an "encrypted"
 * subfolder next to it, and every PDF at the top level of the copy is AES-encrypted in place.
 * Other files pass through unchanged. getFiles lists the copies in place of the zips, keeping the
 * base order. Completion reports every listed file plus the base's own entries, and nothing here
 * may be encrypted or signed again.
 */
package it.renvalor.transferclient.model;

import it.renvalor.transferclient.exception.EncryptionException;
import it.renvalor.transferclient.utils.Crypto;
import it.renvalor.transferclient.utils.Extensions;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.crypto.NoSuchPaddingException;

public class EncryptZipContentTransferElement extends AbstractTransferElement {

	private TransferElement baseElement;
	private Logger log = Logger.getLogger(getClass().getName());
	private List<Path> files;

	/**
	 * All work happens during construction, so a failure part way leaves copies that were already
	 * made inside the "encrypted" folders.
	 */
	public EncryptZipContentTransferElement(TransferElement element, String keyEx) throws EncryptionException {
		try {
			baseElement = element;
			files = new ArrayList<>();
			for (Path p : baseElement.getFiles()) {
				if (Extensions.checkExtensionIgnoreCase(p.getFileName().toString(), "zip")) {
					Files.createDirectories(p.getParent().resolve("encrypted"));
					Path target = p.getParent().resolve("encrypted").resolve(p.getFileName());
					log.fine("coping zip file for encrypt process");
					// A leftover copy from an earlier run is replaced by a fresh copy of the
					// source zip.
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
					// Opening the copy as a zip file system lets entries be rewritten in place;
					// the changes are written back to the zip when this try block closes it.
					try (FileSystem fs = FileSystems.newFileSystem(target, (ClassLoader) null);) {
						// Only entries directly under the root are visited, so PDFs in nested
						// folders inside the zip stay unencrypted.
						for (Path root : fs.getRootDirectories())
							try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(root);) {
								final Iterator<Path> dirItr = dirStream.iterator();
								while (dirItr.hasNext()) {
									Path fileToHandle = dirItr.next();
									if (Extensions.checkExtensionIgnoreCase(fileToHandle.getFileName().toString(),
											"pdf")) {
										log.finer("encrypting zipped file: " + fileToHandle);
										this.encryptPdf(fileToHandle, keyEx);
									}

								}
							}
					}
					files.add(target);
					log.fine("encrypted zip ready: " + target);
				} else {
					files.add(p);
				}
			}
		} catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | IOException e) {
			throw new EncryptionException(e);
		}
	}

	private void encryptPdf(Path fileToHandle, String keyEx)
			throws EncryptionException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IOException {
				// A null key fails at the first PDF, after the zip has already been copied; the
				// hex key is decoded again for each PDF.
				if (keyEx == null) throw new EncryptionException("invalid key");
				byte[] key = Crypto.bytesFromHex(keyEx);
		Crypto.aesEncryptFile(fileToHandle, fileToHandle, key); 
	}

	@Override
	public Path[] getFiles() {
		return files.toArray(new Path[0]);
	}

	@Override
	public Map<Path, Path> getCompletedPaths() {
		Map<Path, Path> result = new HashMap<Path, Path>();
		for (Path p : this.getFiles()) {
			result.put(p, null);
		}
		// Base entries are added last, so where a path appears in both, the base's target wins
		// over the null set above.
		if (baseElement != null) result.putAll(baseElement.getCompletedPaths()); 
		return result;
	}

	@Override
	public boolean canEncrypt(int i) {
		return false;
	}

	@Override
	public TransferElement getBaseElement() {
		return baseElement == null ? this : baseElement;
	}

	@Override
	public boolean canSign(int i) {
		return false;
	}

}
