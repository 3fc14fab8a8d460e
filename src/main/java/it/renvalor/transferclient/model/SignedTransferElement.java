/*
 * Decorates another element by signing each file the base marks as signable; such a file must end
 * in ".pdf" or construction fails with SignatureException. Each signature is awaited in turn, and
 * the returned path is kept by slot. getFiles substitutes signed paths and keeps the base order. A
 * signed slot becomes encryptable, so an encrypting wrapper can follow; completion adds the signed
 * paths to the base's map.
 */
package it.renvalor.transferclient.model;

import it.renvalor.transferclient.properties.Properties;
import it.renvalor.transferclient.utils.SignatureHelper;

import java.nio.file.Path;
import java.security.SignatureException;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class SignedTransferElement extends AbstractTransferElement {
	private Path[] signed;
	private TransferElement baseElement;

	public SignedTransferElement(final TransferElement el, final Properties properties)
			throws InterruptedException, SignatureException {
		baseElement = el;
		signed = new Path[el.getFiles().length];
		for (int i = 0; i < el.getFiles().length; i++) {
			if (el.canSign(i)) {
				// The suffix check is case-sensitive, so a name ending in .PDF is rejected.
				if(!el.getFiles()[i].getFileName().toString().endsWith(".pdf"))
					throw new SignatureException("Firma richiesta su un file non di tipologia pdf. Ignorato.");
				final Path file = el.getFiles()[i];
				// The helper is given the "signed" folder beside the file as its output location
				// and returns the final path through the future.
				final Path outPath = file.getParent().resolve("signed");
				try {
					final Future<Path> future = createSignatureHandler().signPdfFile(file, outPath, properties);
					this.signed[i] = future.get();
				} catch (InterruptedException | ExecutionException e) {
					e.printStackTrace();
					// Interruption is rethrown unchanged; any other failure inside the signer is
					// wrapped in SignatureException.
					if (e instanceof InterruptedException) {
						throw (InterruptedException) e;
					}
					throw new SignatureException(e);
				}
			}
		}
	}

	private SignatureHelper createSignatureHandler() {
		return new SignatureHelper();
	}

	@Override
	public Path[] getFiles() {
		Path[] result = new Path[signed.length];
		for (int i = 0; i < signed.length; i++) {
			if (signed[i] == null) {
				result[i] = baseElement.getFiles()[i];
			} else {
				result[i] = signed[i];
			}
		}
		return result;
	}

	@Override
	public Map<Path, Path> getCompletedPaths() {
		Map<Path, Path> result = baseElement.getCompletedPaths();
		for (int i = 0; i < signed.length; i++) {
			if (signed[i] != null) {
				result.put(signed[i], null);
			}
		}
		return result;
	}

	@Override
	public boolean canEncrypt(int i) {
		// For example, with a PdfWithXmlDescriptor base, slot 0 (the signed PDF) is encryptable,
		// while slot 1 (the XML) follows the base, which returns false.
		return (signed[i] == null) ? baseElement.canEncrypt(i) : true;
	}

	@Override
	public boolean canSign(int i) {
		return false;
	}

	@Override
	public TransferElement getBaseElement() {
		return baseElement.getBaseElement();
	}
}
