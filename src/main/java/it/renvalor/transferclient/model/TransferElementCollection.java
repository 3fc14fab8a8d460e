/*
 * Combines several elements into one and concatenates their files in member order. The flattened
 * array is built on the first getFiles call and cached, so later changes to a member's files are
 * not seen. Index-based queries are routed to the member that owns the index.
 */
package it.renvalor.transferclient.model;

import it.renvalor.transferclient.compat.StreamSupport;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class TransferElementCollection extends AbstractTransferElement {
	private TransferElement[] elements;
	private Path[] files;

	public TransferElementCollection(final TransferElement... elements) {
		this.elements = elements;
	}

	@Override
	public Path[] getFiles() {
		if (files == null) {
			// Each member's getFiles is called once here, and the array is cached from then on.
			files = StreamSupport.stream(elements).flatMap(e -> StreamSupport.stream(e.getFiles())).toArray(Path[]::new);
		}
		return files;
	}

	@Override
	public Map<Path, Path> getCompletedPaths() {
		Map<Path, Path> result = new HashMap<Path, Path>();
		// Maps are merged in member order, so a later member's target replaces an earlier one for
		// the same path.
		for (TransferElement t : elements) {
			result.putAll(t.getCompletedPaths());
		}
		return result;
	}

	@Override
	public boolean canEncrypt(int i) {
		// The global index is reduced by each member's file count. For example, with members
		// holding 2 and 3 files, index 3 becomes index 1 of the second member.
		for (TransferElement e : elements) {
			if (i < e.getFiles().length) {
				return e.canEncrypt(i);
			} else {
				i -= e.getFiles().length;
			}
		}
		// An index past the last file is neither encryptable nor signable.
		return false;
	}

	@Override
	public TransferElement getBaseElement() {
		return this;
	}
	
	@Override
	public boolean canSign(int i) {
		for (TransferElement e : elements) {
			if (i < e.getFiles().length) {
				return e.canSign(i);
			} else {
				i -= e.getFiles().length;
			}
		}
		return false;
	}

	public int size() {
		return elements.length;
	}

	public TransferElement getElement(int i) {
		return elements[i];
	}
}
