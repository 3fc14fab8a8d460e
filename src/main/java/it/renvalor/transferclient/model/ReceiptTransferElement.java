/*
 * Holds a receipt and its descriptor as a two-file element, receipt first. Neither file is
 * encrypted or signed. On completion each file maps to a same-named file in a "sent" folder beside
 * its parent directory; for example, /x/in/r.pdf maps to /x/sent/r.pdf.
 */
package it.renvalor.transferclient.model;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class ReceiptTransferElement extends AbstractTransferElement {
	private Path receipt;
	private Path descriptor;

	public ReceiptTransferElement(Path receipt, Path descriptor) {
		this.receipt = receipt;
		this.descriptor = descriptor;
	}

	@Override
	public Path[] getFiles() {
		return new Path[] { receipt, descriptor };
	}

	@Override
	public Map<Path, Path> getCompletedPaths() {
		Map<Path, Path> result = new HashMap<Path, Path>();
		try {
			// Only the receipt's sent folder is created, and errors are ignored. The descriptor's
			// folder exists here only when both files share the same grandparent.
			Files.createDirectories(receipt.getParent().getParent().resolve("sent"));
		} catch (IOException e) {
		}
		result.put(receipt, receipt.getParent().getParent().resolve("sent").resolve(receipt.getFileName()));
		result.put(descriptor, descriptor.getParent().getParent().resolve("sent").resolve(descriptor.getFileName()));
		return result;
	}

	@Override
	public boolean canEncrypt(int i) {
		return false;
	}

	@Override
	public TransferElement getBaseElement() {
		return this;
	}

	@Override
	public boolean canSign(int i) {
		return false;
	}
	
	public Path getReceipt() {
		return receipt;
	}
	
	public Path getDescriptor() {
		return descriptor;
	}
}
