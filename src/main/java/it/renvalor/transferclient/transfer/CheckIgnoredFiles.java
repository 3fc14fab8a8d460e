/*
 * After a transfer run, checks each configured input directory for regular files that are still
 * there and reports them through error events as files that were not recognised and not processed.
 * The directory list comes once, at construction, from the semicolon-separated DIRECTORY_LIST
 * property.
 */
package it.renvalor.transferclient.transfer;

import it.renvalor.transferclient.event.ErrorEvent;
import it.renvalor.transferclient.event.EventNotifier;
import it.renvalor.transferclient.properties.Properties;
import it.renvalor.transferclient.properties.Property;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

public class CheckIgnoredFiles {
	private static final Logger log = Logger.getLogger(CheckIgnoredFiles.class.getName());
	private String[] directories;

	private EventNotifier eventNotifier;

	public CheckIgnoredFiles(Properties properties, EventNotifier notifier) {
		this.eventNotifier = notifier;
		// When the property is missing, directories stays null and execute does nothing.
		String dirList = properties.getProperty(Property.DIRECTORY_LIST, null);
		if(dirList != null) {
			log.info(String.format("loading directories: %s", dirList));
			directories = dirList.split(";");
		} else {
			log.severe("no input directories specified");
		}
	}

	public void execute() {
		if(directories != null) {
			for (String d : directories) {
				Path dir = Paths.get(d);
				// Paths that are missing or are not directories are skipped without any event.
				if(Files.isDirectory(dir)) {
					// A lambda can only capture effectively final locals, so the flag lives in an
					// AtomicBoolean. compareAndSet sends the header only once per directory, just
					// before the first name: a directory with two files gives three events.
					AtomicBoolean hasFiles = new AtomicBoolean(false);
					try(Stream<Path> list = Files.list(dir)) {
						list.forEach(f -> {
							// Only the top level is checked, so subfolders such as sent or
							// in_progress are not reported.
							if(Files.isRegularFile(f)) {
								if(hasFiles.compareAndSet(false, true)) {
									eventNotifier.notifyEvent(new ErrorEvent(String.format("Alcuni files nella cartella %s non sono stati processati perchè non sono stati riconosciuti", d)));
								}
								eventNotifier.notifyEvent(new ErrorEvent(f.getFileName().toString()));
							}
						});
					} catch (IOException e) {
						// A listing failure is only logged, and the remaining directories are
						// still checked.
						log.log(Level.SEVERE, "exception during check sent files report", e);
					}
				}
			}
		}
	}
}
