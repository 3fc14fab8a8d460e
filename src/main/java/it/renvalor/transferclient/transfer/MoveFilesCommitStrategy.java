/*
 * Finishes each committed element by walking its completed-path map: a key whose target is null is
 * deleted recursively, and any other key is moved to its target. It can also stamp the moved file
 * with the current time. One CommitEvent is sent per element after all of its entries have been
 * tried.
 */
package it.renvalor.transferclient.transfer;

import it.renvalor.transferclient.event.CommitEvent;
import it.renvalor.transferclient.event.EventNotifier;
import it.renvalor.transferclient.model.TransferElement;
import it.renvalor.transferclient.properties.Properties;
import it.renvalor.transferclient.properties.Property;
import it.renvalor.transferclient.utils.FileUtils;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.Collection;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MoveFilesCommitStrategy implements CommitStrategy {
	private static final Logger log = Logger.getLogger(MoveFilesCommitStrategy.class.getName());
	private Properties properties;
	private EventNotifier eventNotifier;

	public MoveFilesCommitStrategy(Properties properties, EventNotifier notifier) {
		this.properties = properties;
		this.eventNotifier = notifier;
	}

	@Override
	public void commit(Collection<TransferElement> elements) {
		log.finest("start moving files to sent folder elements: " + elements.size());
		for (TransferElement el : elements) {
			log.finest("size of element: " + el.getCompletedPaths().size());
			// Each entry is handled on its own, so a failed move is logged and the next entry is
			// still processed.
			for (Map.Entry<Path, Path> entry : el.getCompletedPaths().entrySet()) {
				try {
					if (entry.getValue() == null) {
						log.finest("deleting file: " + entry.getKey());
						FileUtils.removeRecursive(entry.getKey());
					} else {
						log.finest("moving file: " + entry.getKey() + " to: " + entry.getValue());
						// A source on another file store (e.g. a zip built in the system temp
						// folder) cannot move atomically, so it is moved by copy and delete.
						try {
							Files.move(entry.getKey(), entry.getValue(), StandardCopyOption.ATOMIC_MOVE);
						} catch (AtomicMoveNotSupportedException e) {
							// The fallback move uses no options, so it fails if the target already
							// exists; the IOException is caught below and logged.
							Files.move(entry.getKey(), entry.getValue());
						}
						// The property is read again for each moved file. When it reads true, the
						// target gets the current time as its last-modified time.
						properties.ifBooleanProperty(Property.CHANGE_MODIFIED_DATE_ON_SENT, value -> {
							if (value) {
								try {
									Files.setLastModifiedTime(entry.getValue(), FileTime.fromMillis(System.currentTimeMillis()));
								} catch (IOException e1) {
									// A failure to set the time is only logged, and the file stays
									// moved.
									log.log(Level.SEVERE, String.format("Unable to change last modified date for file %s", entry.getValue()), e1);
								}
							}
						});
					}

					log.finer(entry.getKey() + " completed.");
				} catch (IOException e) {
					log.log(Level.SEVERE, String.format("Unable to move file %s to %s", entry.getKey(), entry.getValue()), e);
				}
			}
			// The event is sent even when some of the element's moves failed.
			eventNotifier.notifyEvent(new CommitEvent(el));
		}
	}
}
