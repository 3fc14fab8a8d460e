/*
 * Pairs a PDF with its XML descriptor as absolute paths, with the PDF at index 0. Only the PDF may
 * be encrypted or signed. On completion each file maps to a same-named file in a "sent" folder
 * beside its parent directory. getCompletedPath creates that folder as a side effect.
 */
package it.renvalor.transferclient.model;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class PdfWithXmlDescriptorTransferElement extends AbstractTransferElement {

	private static final int PDF_INDEX = 0;
	private Path[] files;

	public PdfWithXmlDescriptorTransferElement(final Path pdf, Path xml) {
		// Absolute paths give getCompletedPath a grandparent directory even when the input is a
		// bare name such as a.pdf.
		this.files = new Path[] { pdf.toAbsolutePath(),xml.toAbsolutePath() };
	}

	@Override
	public Path[] getFiles() {
		return files;
	}
	
	public Path getFile(int i) {
		return files[i];
	}
	
	public Path getCompletedPath(int i) {
		Path p = files[i].getParent().getParent().resolve("sent");
		// The result of mkdirs is not checked, and the target path is returned either way.
		p.toFile().mkdirs();
		p = p.resolve(files[i].getFileName());
		return p;
	}

	@Override
	public Map<Path, Path> getCompletedPaths() {
		Map<Path, Path> result = new HashMap<Path, Path>();
		for (int i = 0; i < this.getFiles().length; i++) {
			result.put(getFile(i), getCompletedPath(i));
		}
		return result;
	}

	@Override
	public boolean canEncrypt(int i) {
		return i == PDF_INDEX;
	}

	@Override
	public TransferElement getBaseElement() {
		return this;
	}
	
	@Override
	public boolean canSign(int i) {
		return (i == PDF_INDEX);
	}

}
