/*
 * Writes the event stream to a text file as a timestamped log. Each event first goes through this
 * observer's own EventPrinter, which calls back into appendText. onEvent then records the latest
 * error text and, on a JobEndEvent, appends a final summary line. Every appended entry opens the
 * file in append mode, writes to it and closes it.
 */
package it.renvalor.transferclient.event.observer;

import it.renvalor.transferclient.event.DownloadMailMessagesFailed;
import it.renvalor.transferclient.event.ErrorEvent;
import it.renvalor.transferclient.event.Event;
import it.renvalor.transferclient.event.FailedToDownloadMailMessages;
import it.renvalor.transferclient.event.JobEndEvent;
import it.renvalor.transferclient.event.TransferEventObserver;
import it.renvalor.transferclient.event.TransferFailedEvent;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileLogEventObserver implements TransferEventObserver, EventPrinterListener {
	private Path outputFile;
	private Logger log = Logger.getLogger(getClass().getName());
	private EventPrinter eventPrinter;
	/**
	 * Kept across events and never cleared in this class, so once any error is recorded, every
	 * later JobEndEvent reports the most recent one.
	 */
	private String lastError;

	public FileLogEventObserver(Path outputFile) {
		this.outputFile = outputFile;
		this.eventPrinter = new EventPrinter(this);
	}

	@Override
	public void onEvent(Event ev) {
		log.finest("Received event: " + ev);
		// Printing happens before the bookkeeping below, so the summary for a JobEndEvent lands
		// after the printer's own line for that event.
		eventPrinter.printEvent(ev);
		if (ev instanceof ErrorEvent) {
			lastError = ((ErrorEvent) ev).getError();
		} else if (ev instanceof DownloadMailMessagesFailed) {
			lastError = ((DownloadMailMessagesFailed) ev).getException().getMessage();
		} else if (ev instanceof FailedToDownloadMailMessages) {
			lastError = "Errore durante il download dei messaggi di posta";
		} else if (ev instanceof TransferFailedEvent) {
			lastError = ((TransferFailedEvent) ev).getError();
		} else if (ev instanceof JobEndEvent) {
			if (lastError != null) {
				appendText("Ultimo errore: " + lastError, EventPrinter.ERROR_TEXT);
			} else {
				appendText("Archiviazione effettuata con successo", EventPrinter.INFO_TEXT);
			}
		}
	}

	@Override
	public void appendText(String text, String style) {
		// The message is passed as a format argument, not as part of the pattern, so '%'
		// characters in it are written literally.
		text = String.format(new SimpleDateFormat("[dd/MM/yyyy HH:mm:ss]:").format(new Date()) + " %s", text);
		
		// A bare file name has no parent, so directories are created only when one exists. If
		// creating them fails, this entry is not written.
		if(outputFile.getParent()!=null) {
			try {
				Files.createDirectories(outputFile.getParent());
			} catch (IOException e) {
				log.log(Level.SEVERE, "unable to open file", e);
				return;
			}
		}
		
		try (BufferedWriter writer = Files.newBufferedWriter(outputFile, StandardOpenOption.CREATE,
				StandardOpenOption.WRITE, StandardOpenOption.APPEND)) {
			// Each entry takes two lines: first the style string, then the timestamped text.
			writer.write(style);
			writer.newLine();
			writer.write(text);
			writer.newLine();
			writer.flush();
		} catch (IOException e) {
			log.log(Level.SEVERE, "unable to open file", e);
		}
	}

}
