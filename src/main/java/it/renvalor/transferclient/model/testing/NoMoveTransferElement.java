/*
 * Wraps another element and passes every query through to it, except getCompletedPaths. That
 * method keeps the wrapped element's keys but maps each path to itself, so the files stay where
 * they are.
 */
package it.renvalor.transferclient.model.testing;

import it.renvalor.transferclient.model.AbstractTransferElement;
import it.renvalor.transferclient.model.TransferElement;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class NoMoveTransferElement extends AbstractTransferElement {
	private TransferElement baseElement;

	public NoMoveTransferElement(TransferElement el) {
		this.baseElement=el;
	}
	
	@Override
	public Path[] getFiles() {
		return this.baseElement.getFiles();
	}

	@Override
	public Map<Path, Path> getCompletedPaths() {
		// The base map is still computed, so any directories the wrapped element creates while
		// building it are still created.
		Map<Path, Path> baseMap = this.baseElement.getCompletedPaths();
		HashMap<Path, Path> result = new HashMap<Path, Path>();
		for(Map.Entry<Path, Path> e : baseMap.entrySet()) {
			result.put(e.getKey(), e.getKey());
		}
		return result;
	}

	@Override
	public boolean canEncrypt(int i) {
		return this.baseElement.canEncrypt(i);
	}
	@Override
	public TransferElement getBaseElement() {
		return this.baseElement.getBaseElement();
	}

	@Override
	public boolean canSign(int i) {
		return this.baseElement.canSign(i);
	}

}
