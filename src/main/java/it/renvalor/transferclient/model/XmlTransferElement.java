/*
 * Wraps one XML file that may be encrypted but never signed. On completion it maps to a same-named
 * file in a "sent" folder beside its parent directory. That folder is created if missing, and
 * errors are ignored.
 */
package it.renvalor.transferclient.model;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class XmlTransferElement extends AbstractTransferElement {

	private Path xmlFile;

	public XmlTransferElement(final Path xml) {
		this.xmlFile = xml;
	}

	@Override
	public Path[] getFiles() {
		return new Path[] { xmlFile };
	}

	@Override
	public Map<Path, Path> getCompletedPaths() {
		Map<Path, Path> result = new HashMap<Path, Path>();
		try {
			Files.createDirectories(xmlFile.getParent().getParent().resolve("sent"));
		} catch (IOException e) {
		}
		// For example, /d/out/x.xml maps to /d/sent/x.xml.
		result.put(xmlFile, xmlFile.getParent().getParent().resolve("sent").resolve(xmlFile.getFileName()));
		return result;
	}

	@Override
	public boolean canEncrypt(int i) {
		return i == 0;
	}

	@Override
	public TransferElement getBaseElement() {
		return this;
	}

	@Override
	public boolean canSign(int i) {
		return false;
	}

}
