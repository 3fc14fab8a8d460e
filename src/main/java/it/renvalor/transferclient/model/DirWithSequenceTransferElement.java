/*
 * Turns a directory into one transfer element whose files are its non-directory entries, with the
 * sequence file in slot 0. Slot 0 is never encrypted or signed, and every other slot may be both.
 * On completion only the directory itself is reported, with a null target.
 */
package it.renvalor.transferclient.model;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class DirWithSequenceTransferElement extends AbstractTransferElement {
	private Path dir;
	private Path[] files;

	public DirWithSequenceTransferElement(final Path dir) {
		this.dir = dir;
		// Subdirectories are skipped, so only files inside the directory are transferred.
		File[] file = dir.toFile().listFiles(f -> !f.isDirectory());
		files = new Path[file.length];
		boolean foundSeq = false;
		// evidenze.seq goes in the first slot; files listed before it shift by one
		for (int i = 0; i < file.length; i++) {
			if (file[i].getName().equals("evidenze.seq")) {
				foundSeq = true;
				files[0] = file[i].toPath();
			} else
			if (foundSeq)
				files[i] = file[i].toPath();
			else
				files[i+1] = file[i].toPath();
		}
	}

	@Override
	public Path[] getFiles() {
		return files;
	}

	@Override
	public Map<Path, Path> getCompletedPaths() {
		Map<Path, Path> result = new HashMap<Path, Path>();
		result.put(dir, null);
		return result;
	}

	@Override
	public boolean canEncrypt(int i) {
		return i != 0;
	}

	@Override
	public TransferElement getBaseElement() {
		return this;
	}
	
	@Override
	public boolean canSign(int i) {
		return (i != 0);
	}

}
