/*
 * Walks the base element's files in order. Each zip gets a signed copy whose top-level PDFs are
 * replaced by versions signed through SignatureHelper, while non-zip files pass through. getFiles
 * returns the copies in place of the zips. Completion gives every listed file a null target and
 * then adds the base's entries. Nothing here may be encrypted or signed again, and subclasses can
 * override createSignatureHandler to supply another helper.
 */
package it.renvalor.transferclient.model;

import it.renvalor.transferclient.properties.Properties;
import it.renvalor.transferclient.utils.Extensions;
import it.renvalor.transferclient.utils.FileUtils;
import it.renvalor.transferclient.utils.SignatureHelper;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.logging.Logger;

/**
 * TransferElement that copies each zip into a "signed" folder and signs the
 * PDF files inside the copy.
 */
public class SignZipContentTransferElement extends AbstractTransferElement {

	private TransferElement baseElement;
	private Logger log = Logger.getLogger(getClass().getName());
	private List<Path> files;

	/**
	 * Signing runs inside the constructor and blocks until each PDF's signature completes; an
	 * exception part way leaves earlier signed copies on disk.
	 */
	public SignZipContentTransferElement(TransferElement element, final Properties properties)
			throws IOException, SignatureException, InterruptedException {
		baseElement = element;
		files = new ArrayList<>();
		for (Path p : baseElement.getFiles()) {
			if (Extensions.checkExtensionIgnoreCase(p.getFileName().toString(), "zip")) {
				Files.createDirectories(p.getParent().resolve("signed"));
				Path target = p.getParent().resolve("signed").resolve(p.getFileName());
				log.fine("coping zip file for sign process");
				// Any copy already left in "signed" by an earlier run is replaced.
				Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
				// The zip is opened as a file system so that entries can be replaced in place; the
				// changes reach the zip file when this try block closes it.
				try (FileSystem fs = FileSystems.newFileSystem(target, (ClassLoader) null);) {
					// Only entries directly under the root are visited, so PDFs in nested folders
					// inside the zip stay unsigned.
					for (Path root : fs.getRootDirectories()) {
						try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(root);) {
							final Iterator<Path> dirItr = dirStream.iterator();
							while (dirItr.hasNext()) {
								Path fileToHandle = dirItr.next();
								if (Extensions.checkExtensionIgnoreCase(fileToHandle.getFileName().toString(), "pdf")) {
									log.finer("signing zipped file: " + fileToHandle);
									signPdf(fileToHandle, properties);
								}

							}
						}
					}
				}
				files.add(target);
				log.fine("signed zip ready: " + target);
			} else {
				files.add(p);
			}
		}
	}

	private void signPdf(final Path fileToHandle, final Properties properties) throws InterruptedException, SignatureException, IOException {
		// The signer needs a real file: the entry is signed from a copy in a temporary folder and
		// the signed PDF returned by the signer replaces the entry.
		final Path tmpDir = Files.createTempDirectory("signzip");
		try {
			final Path pdf = Files.copy(fileToHandle, tmpDir.resolve(fileToHandle.getFileName().toString()));
			// The signer writes into a "signed" folder inside the temporary directory, so removing
			// tmpDir also removes its output.
			final Future<Path> future = createSignatureHandler().signPdfFile(pdf, tmpDir.resolve("signed"), properties);
			// future.get blocks until the signer finishes; a failure inside the signer arrives as
			// ExecutionException.
			Files.copy(future.get(), fileToHandle, StandardCopyOption.REPLACE_EXISTING);
		} catch (InterruptedException | ExecutionException e) {
			e.printStackTrace();
			// Interruption is rethrown unchanged so callers can react to it; other failures are
			// wrapped in SignatureException.
			if (e instanceof InterruptedException) {
				throw (InterruptedException) e;
			}
			throw new SignatureException(e);
		} finally {
			// The temporary folder is removed on both success and failure.
			FileUtils.removeRecursive(tmpDir);
		}
	}

	protected SignatureHelper createSignatureHandler() {
		return new SignatureHelper();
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
		if (baseElement != null) {
			// Base entries are merged last, so where a path appears in both, the base's target
			// replaces the null set above.
			result.putAll(baseElement.getCompletedPaths());
		}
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
