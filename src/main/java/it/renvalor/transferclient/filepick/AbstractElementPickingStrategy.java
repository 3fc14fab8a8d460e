/*
 * Hands out transfer elements from a semicolon-separated DIRECTORY_LIST in two phases. While
 * directoryIdx is -1, each next() asks the subclass to recover the progress area of directory
 * progressDirIdx. Once every entry has been tried, it switches to picking from the input
 * directories in order. The cursors only move forward, and next() recurses through
 * searchInNextProgressDir and searchInNextDir until a subclass returns an element or the list runs
 * out, after which every call returns null. Subclasses decide signing and encryption per directory
 * through the configured lists.
 */
package it.renvalor.transferclient.filepick;

import it.renvalor.transferclient.event.Event;
import it.renvalor.transferclient.event.EventNotifier;
import it.renvalor.transferclient.model.TransferElement;
import it.renvalor.transferclient.properties.Properties;
import it.renvalor.transferclient.properties.Property;

import java.util.Collections;
import java.util.logging.Logger;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public abstract class AbstractElementPickingStrategy implements ElementPickingStrategy {
	private final Logger log = Logger.getLogger(getClass().getName());
	@NonNull
	private final String[] directories;
	/**
	 * -1 marks the recovery phase; searchInNextDir raises it to 0 once every progress directory
	 * has been visited, and it then counts input directories up to directories.length.
	 */
	private int directoryIdx = -1;
	private int progressDirIdx = 0;
	protected Properties properties;
	private EventNotifier eventNotifier;

	public AbstractElementPickingStrategy(Properties properties, EventNotifier eventNotifier) {
		this.eventNotifier = eventNotifier;
		final String dirList = properties.getProperty(Property.DIRECTORY_LIST, null);
		if (dirList != null) {
			log.info(String.format("loading directories: %s", dirList));
			// For example "in1;in2" yields two entries, each later compared verbatim against the
			// ENCRYPTED_DIRS and SIGNED_DIRS lists.
			directories = dirList.split(";");
			this.properties = properties;
			return;
		}
		log.severe("no input directories specified");
		throw new IllegalArgumentException("no input directories specified");

	}
	protected void notifyEvent(Event ev) {
		eventNotifier.notifyEvent(ev);
	}

	// first recovers the elements left in the progress dirs, then scans the input dirs
	@Override
	@Nullable
	public TransferElement next() throws InterruptedException {
		// With two directories the order is progress 0, progress 1, then input 0, input 1; a null
		// from any step moves the matching cursor and recurses.
		if (directoryIdx == -1) {
			TransferElement el = pickFromProgressDir(progressDirIdx);
			if (el != null) {
				return el;
			}
			return searchInNextProgressDir();
		}
		if (directoryIdx < directories.length) {
			final TransferElement el = pickFromDirectory(directoryIdx);
			if (el != null) {
				return el;
			}
			return searchInNextDir();
		}
		return null;
	}

	@Nullable
	protected TransferElement pickFromDirectory(int idx) throws InterruptedException {
		if (directories.length <= idx) {
			return null;
		}
		return pickFromDirectory(directories[idx]);
	}

	@Nullable
	protected abstract TransferElement pickFromDirectory(@NonNull String directory) throws InterruptedException;
	@Nullable
	protected TransferElement pickFromProgressDir(int idx) {
		if (directories.length <= idx) {
			return null;
		}
		return pickFromProgressDir(directories[idx]);
	}

	protected abstract TransferElement pickFromProgressDir(String string);

	protected boolean isRequestedEncryptionOn(String dir) {
		return properties.getListProperty(Property.ENCRYPTED_DIRS, Collections.<String>emptySet()).contains(dir);
	}

	protected boolean isRequestedSignOn(String dir) {
		return properties.getListProperty(Property.SIGNED_DIRS, Collections.<String>emptySet()).contains(dir);
	}

	@Nullable
	private TransferElement searchInNextProgressDir() throws InterruptedException {
		// Wrapping back to 0 leaves the recovery cursor ready while directoryIdx takes over from
		// -1.
		progressDirIdx++;
		if (progressDirIdx >= directories.length) {
			progressDirIdx = 0;
			return searchInNextDir();
		}
		log.finer("Switching to next progress directory");
		return next();
	}

	@Nullable
	private TransferElement searchInNextDir() throws InterruptedException {
		log.finer("Switching to next directory");
		directoryIdx++;
		return next();
	}
}
