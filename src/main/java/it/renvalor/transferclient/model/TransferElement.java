/*
 * Contract for transfer elements: ordered files, per-index encrypt and sign flags, completion
 * targets, and the wrapped base.
 */
package it.renvalor.transferclient.model;

import it.renvalor.transferclient.transfer.Visitor;

import java.nio.file.Path;
import java.util.Map;

public interface TransferElement {
	void accept(Visitor visitor);

	Path[] getFiles();

	Map<Path, Path> getCompletedPaths();

	boolean canEncrypt(int i);

	TransferElement getBaseElement();

	boolean canSign(int i);
}
