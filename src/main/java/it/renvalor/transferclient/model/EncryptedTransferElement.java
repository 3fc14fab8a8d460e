/*
 * Decorates another element by AES-encrypting each file the base marks as encryptable, using a hex
 * key. Each result goes into an "encrypted" subfolder beside the source file. getFiles returns the
 * encrypted path where one exists and the base file otherwise, so indexes stay aligned with the
 * base. Completion extends the base's map with the encrypted copies.
 */
package it.renvalor.transferclient.model;

import it.renvalor.transferclient.exception.EncryptionException;
import it.renvalor.transferclient.utils.Crypto;

import java.io.IOException;
import java.nio.file.Path;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.crypto.NoSuchPaddingException;

public class EncryptedTransferElement extends AbstractTransferElement {
	private Path[] encrypted;
	private TransferElement baseElement;

	public EncryptedTransferElement(TransferElement el, String keyEx) throws EncryptionException {
		baseElement = el;
		encrypted = new Path[el.getFiles().length];
		// The base's getFiles is called again on each pass, so its order must stay the same
		// between calls.
		for (int i = 0; i < el.getFiles().length; i++) {
			if (el.canEncrypt(i)) {
				final Path file = el.getFiles()[i];
				// For example, /out/a.pdf becomes /out/encrypted/a.pdf; this constructor does not
				// create the folder itself.
				final Path outPath = file.getParent().resolve("encrypted").resolve(file.getFileName());
				try {
					
					if (keyEx == null) throw new EncryptionException("invalid key");
					byte[] key = Crypto.bytesFromHex(keyEx);
					Crypto.aesEncryptFile(file, outPath, key); 
					
				} catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | IOException | NullPointerException e) {
					throw new EncryptionException(e);
				}
				// Slots left null mark files that are passed through unencrypted.
				encrypted[i] = outPath;
			}
		}
	}

	@Override
	public Path[] getFiles() {
		Path[] result = new Path[encrypted.length];
		for (int i = 0; i < encrypted.length; i++) {
			if (encrypted[i] == null) {
				result[i] = baseElement.getFiles()[i];
			} else
				result[i] = encrypted[i]; 
		}
		return result;
	}

	@Override
	public Map<Path, Path> getCompletedPaths() {
		// Encrypted paths are added to the map the base returns, each with a null target.
		Map<Path, Path> result = baseElement.getCompletedPaths();
		for (int i = 0; i < encrypted.length; i++)
			if (encrypted[i] != null)
				result.put(encrypted[i], null);
		return result; 
	}

	@Override
	public boolean canEncrypt(int i) {
		return false;
	}

	@Override
	public TransferElement getBaseElement() {
		// Delegates inward, so a chain of wrappers resolves to the innermost element.
		return baseElement.getBaseElement();
	}

	@Override
	public boolean canSign(int i) {
		return false;
	}

}
