/*
 * Turns transfer events into styled status lines and passes them to an EventPrinterListener.
 * printEvent uses reflection to pick the handleEvent overload whose parameter is exactly the
 * event's runtime class, then invokes it. Each handler builds an Italian message and hands it to
 * listener.appendText with one of three style strings. Events of a class with no overload are
 * logged once as a warning and otherwise ignored. The commit flag is the only state carried
 * between calls, so the order in which events arrive changes what a later handler prints.
 */
package it.renvalor.transferclient.event.observer;

import it.renvalor.transferclient.event.CommitEvent;
import it.renvalor.transferclient.event.DownloadMailMessagesFailed;
import it.renvalor.transferclient.event.DownloadMailMessagesProgress;
import it.renvalor.transferclient.event.ElementPickEvent;
import it.renvalor.transferclient.event.EndDecypherEvent;
import it.renvalor.transferclient.event.EndDownloadMailMessages;
import it.renvalor.transferclient.event.EndDownloadReceiptsOutcomeEvent;
import it.renvalor.transferclient.event.EndSendReceiptEvent;
import it.renvalor.transferclient.event.ErrorDecypherEvent;
import it.renvalor.transferclient.event.ErrorEvent;
import it.renvalor.transferclient.event.Event;
import it.renvalor.transferclient.event.FileTransferEndEvent;
import it.renvalor.transferclient.event.FileTransferStartEvent;
import it.renvalor.transferclient.event.JobEndEvent;
import it.renvalor.transferclient.event.JobStartEvent;
import it.renvalor.transferclient.event.ReportEvent;
import it.renvalor.transferclient.event.StartDownloadMailMessages;
import it.renvalor.transferclient.event.StartDownloadReceiptsOutcomeEvent;
import it.renvalor.transferclient.event.StartSearchMailFolderForMessages;
import it.renvalor.transferclient.event.StartSendReceiptEvent;
import it.renvalor.transferclient.event.TransferCompletedEvent;
import it.renvalor.transferclient.event.TransferFailedEvent;
import it.renvalor.transferclient.event.TransferStartEvent;
import it.renvalor.transferclient.event.WarningEvent;

import java.awt.Desktop;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.MessagingException;

public class EventPrinter {
	/**
	 * Style strings in JavaFX CSS form; ERROR_TEXT and INFO_TEXT are public so
	 * FileLogEventObserver can reuse them for its own summary lines.
	 */
	public static final String ERROR_TEXT = "-fx-fill: #e60000;-fx-font-weight:bold;";
	public static final String INFO_TEXT = "-fx-fill: #4F8A10;-fx-font-weight:bold;";
	private static final String WARING_TEXT = "-fx-fill: #ffae42;-fx-font-weight:bold;";

	private EventPrinterListener listener;
	private Logger log = Logger.getLogger(getClass().getName());
	/**
	 * Keyed by canonical class name; a key being present means the missing-handler warning for
	 * that class has already been logged.
	 */
	private Map<String, Boolean> eventWarned = new HashMap<>();
	/**
	 * Only ever set to true, by a CommitEvent, and read by the EndSendReceiptEvent handler, so a
	 * commit must arrive before that event to change its message.
	 */
	private boolean thereWasACommit;

	public EventPrinter(EventPrinterListener listener) {
		this.listener = listener;
	}

	public void printEvent(Event ev) {
		try {
			// dispatch to the handleEvent overload matching the event's runtime class
			Method m = getClass().getDeclaredMethod("handleEvent", new Class<?>[] { ev.getClass() });
			m.invoke(this, ev);
		} catch (NoSuchMethodException e) {
			// computeIfAbsent runs the lambda only when the name is not yet a key, so each
			// unhandled class is warned about once per EventPrinter instance.
			eventWarned.computeIfAbsent(ev.getClass().getCanonicalName(), name -> {
				log.warning("no handler found for event : " + name);
				return true;
			});
		} catch (Throwable e) {
			log.log(Level.SEVERE, "Unexpected error during event handle", e);
		}
	}

	protected void handleEvent(DownloadMailMessagesProgress ev) {
		listener.appendText("Messaggio di posta scaricato, " + ev.getDownloadedFile(), INFO_TEXT);
	}

	protected void handleEvent(CommitEvent ev) {
		thereWasACommit = true;
		listener.appendText("File consegnati con successo.", INFO_TEXT);
	}

	protected void handleEvent(DownloadMailMessagesFailed ev) {
		listener.appendText("Errore durante la lettura e-mail PEC", ERROR_TEXT);
	}

	/**
	 * These empty handlers make printEvent find a match, so the event is silently skipped instead
	 * of raising a missing-handler warning.
	 */
	protected void handleEvent(ElementPickEvent ev) {
	}

	protected void handleEvent(EndDecypherEvent ev) {
		try {
			// Opens the decrypted destination with the platform's default application. An
			// IOException is reported by calling the decryption-error handler directly, not
			// through printEvent.
			Desktop.getDesktop().open(ev.getDestination());
		} catch (IOException e) {
			handleEvent(new ErrorDecypherEvent(ev.getDestination(), e.getMessage()));
		}
	}

	protected void handleEvent(WarningEvent ev) {
		listener.appendText(ev.getWarning(), WARING_TEXT);
	}

	protected void handleEvent(EndDownloadMailMessages ev) {
		listener.appendText("Lettura e-mail PEC terminata", INFO_TEXT);
	}

	protected void handleEvent(ErrorDecypherEvent ev) {
		listener.appendText(String.format("Decifratura fallita. Causa: %s", translateExceptionMessage(ev.getMessage())),
				ERROR_TEXT);
	}

	protected void handleEvent(ErrorEvent ev) {
		// Exact string match: only this one error text is replaced by a fixed Italian message, and
		// every other error is shown as given.
		if (ev.getError().equals("no sos_user property set.")) {
			listener.appendText("Impossibile inviare il file di sequenza. Proprietà Username SOS non impostata",
					ERROR_TEXT);
		} else {
			listener.appendText(ev.getError(), ERROR_TEXT);
		}
	}

	protected void handleEvent(FileTransferEndEvent ev) {
		listener.appendText("Trasferimento del file completato", INFO_TEXT);
	}

	protected void handleEvent(FileTransferStartEvent ev) {
		listener.appendText(String.format("Trasferimento del file: %s", ev.getFile()), INFO_TEXT);
	}

	protected void handleEvent(JobEndEvent ev) {
		listener.appendText("Processo terminato", INFO_TEXT);
	}

	protected void handleEvent(StartSendReceiptEvent ev) {
		listener.appendText("Inizio invio fatture a Digital hub", INFO_TEXT);
	}

	protected void handleEvent(EndSendReceiptEvent ev) {
		// Which message is printed depends on whether this instance has handled any CommitEvent
		// before this event.
		if (thereWasACommit) {
			listener.appendText("Invio fatture a Digital hub terminato", INFO_TEXT);
		} else {
			listener.appendText("Non sono presenti fatture da inviare", INFO_TEXT);
		}

	}

	protected void handleEvent(StartDownloadReceiptsOutcomeEvent ev) {
		listener.appendText("Inizio scaricamento degli esiti di importazione da Digital hub", INFO_TEXT);
	}

	protected void handleEvent(EndDownloadReceiptsOutcomeEvent ev) {
		listener.appendText("Scaricamento degli esiti di importazione da Digital hub terminato", INFO_TEXT);
	}

	protected void handleEvent(JobStartEvent ev) {
		listener.appendText("Avvio processo", INFO_TEXT);
	}

	protected void handleEvent(ReportEvent ev) throws MessagingException {
		// Only one line is printed. With 2 failed and 5 transferred it reports the 2 failures in
		// error style; the transferred count appears only when nothing failed.
		if (ev.getReport().getFailed().size() > 0) {
			listener.appendText(String.format("Ci sono %1$d e-mail PEC non inviate", ev.getReport().getFailed().size()),
					ERROR_TEXT);
		} else {
			listener.appendText(String.format("Sono state inviate %1$d email", ev.getReport().getTransferred().size()),
					INFO_TEXT);
		}
	}

	protected void handleEvent(StartDownloadMailMessages ev) {
		listener.appendText("Inizio lettura e-mail PEC", INFO_TEXT);
	}

	protected void handleEvent(StartSearchMailFolderForMessages ev) {
		listener.appendText("Ricerca e-mail PEC sul server", INFO_TEXT);
	}

	/**
	 * Present so the event is found and ignored without a warning.
	 */
	protected void handleEvent(TransferCompletedEvent ev) {
	}

	protected void handleEvent(TransferFailedEvent ev) {
		listener.appendText(String.format("Invio fallito. Causa: %s", translateExceptionMessage(ev.getError())),
				ERROR_TEXT);
	}

	/**
	 * Present so the event is found and ignored without a warning.
	 */
	protected void handleEvent(TransferStartEvent ev) {
	}

	/**
	 * Maps known message prefixes to Italian text, e.g. "Connection refused (Connection refused)"
	 * becomes "Connessione rifiutata dal server". null becomes "???" and any other text is
	 * returned unchanged.
	 */
	private String translateExceptionMessage(String error) {
		if (error == null) {
			return "???";
		} else if (error.startsWith("Connection refused")) {
			return "Connessione rifiutata dal server";
		} else if (error.startsWith("Auth fail")) {
			return "Autenticazione fallita";
		} else if (error.startsWith("Connection timed out")) {
			return "Tempo di connessione scaduto";
		}
		return error;
	}

}
