/*
 * Checks two controllers on the JavaFX toolkit without loading their views. The archive server
 * form's private sftpConnectionTest is called by reflection against a local SFTP server whose
 * settings are saved under the name "locale". The log list's cell value factories are read for a
 * log file written through the event notifier. Both tests set the controllers' view fields by hand
 * in place of FXML injection, and the log list gets an empty table and columns before initialize.
 */
package it.renvalor.transferclient.gui.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.renvalor.transferclient.Preferences;
import it.renvalor.transferclient.event.EventNotifier;
import it.renvalor.transferclient.event.JobEndEvent;
import it.renvalor.transferclient.event.observer.FileLogEventObserver;
import it.renvalor.transferclient.gui.ArchiveServerHelper;
import it.renvalor.transferclient.gui.ArchiveServerType;
import it.renvalor.transferclient.transfer.upload.sftp.SftpTestSupport;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javafx.application.Platform;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import stubs.sftp.LocalSftpServer;

/**
 * The server form's connection test and the log list columns, on the JavaFX toolkit (needs a
 * display: run under xvfb-run).
 */
class ServerAndLogScreensTest {

	@TempDir
	static Path tmp;

	@BeforeAll
	static void startFx() throws Exception {
		// Keeps a data folder that another test class of this JVM has already set, and only
		// creates one when none exists.
		if (System.getProperty(Preferences.APP_PRIVATE_FOLDER_PROPERTY) == null) {
			System.setProperty(Preferences.APP_PRIVATE_FOLDER_PROPERTY, Files.createTempDirectory("dh-data").toString());
		}
		try {
			Platform.startup(() -> {
			});
		} catch (IllegalStateException alreadyStarted) {
			// started by another test of this JVM
		}
		Platform.setImplicitExit(false);
	}

	/**
	 * Runs callable on the FX thread and waits up to 10 seconds for its result.
	 */
	private static <T> T onFx(Callable<T> callable) throws Exception {
		FutureTask<T> task = new FutureTask<>(callable);
		Platform.runLater(task);
		return task.get(10, TimeUnit.SECONDS);
	}

	/** The form's "connection test" with the typed password, for a server saved on another port. */
	private static Optional<Throwable> connectionTest(String typedPassword) throws Exception {
		// The form gets host, user and typed password in its fields, while the port comes from the
		// settings saved as "locale". The result is read right after invoke, so the callback must
		// already have run by then; the array lets the lambda hand it out.
		ArchiveServerSettingsController form = new ArchiveServerSettingsController(ArchiveServerType.CODI, "locale", e -> {});
		form.hostnameField = new TextField("127.0.0.1");
		form.usernameField = new TextField("u");
		form.passwordField = new PasswordField();
		form.passwordField.setText(typedPassword);
		Method test = ArchiveServerSettingsController.class.getDeclaredMethod("sftpConnectionTest", Consumer.class);
		test.setAccessible(true);
		Optional<?>[] result = new Optional<?>[1];
		test.invoke(form, (Consumer<Optional<Throwable>>) r -> result[0] = r);
		@SuppressWarnings("unchecked")
		Optional<Throwable> outcome = (Optional<Throwable>) result[0];
		return outcome;
	}

	@Test
	void connectionTestUsesTheSavedServerSettings() throws Exception {
		// Settings saved with the server's actual port. The right password gives an empty
		// Optional, meaning no error, and a wrong one gives the failure.
		try (LocalSftpServer server = new LocalSftpServer(0, tmp.resolve("sftp"), "u", "pw")) {
			SftpTestSupport.localServerSettings(server.getPort(), "u", "pw")
					.saveUserProperties(ArchiveServerHelper.getServerFile(ArchiveServerType.CODI, "locale"));

			assertEquals(Optional.empty(), connectionTest("pw"));
			assertTrue(connectionTest("wrong").isPresent());
		}
	}

	@Test
	void logListShowsDateAccountStateAndLastMessage() throws Exception {
		Path logs = tmp.resolve("logs");
		// Name pattern: millisecond timestamp, "_", then the account. A job end is the only event
		// written, so the list must show the timestamp formatted in the local zone, the account
		// part of the name, the success state and its archive-done message.
		Path log = logs.resolve("1500000000000_studio_rossi.log");
		EventNotifier.from(new FileLogEventObserver(log)).notifyEvent(new JobEndEvent());

		LogListController list = new LogListController(logs);
		onFx(() -> {
			list.table = new TableView<>();
			list.logDateColumn = new TableColumn<>();
			list.logAccountColumn = new TableColumn<>();
			list.logStateColumn = new TableColumn<>();
			list.logReportColumn = new TableColumn<>();
			list.actionsColumn = new TableColumn<>();
			list.initialize(null, null);
			return null;
		});
		// Items arrive asynchronously after initialize; waits up to 100 polls at 50 ms, about 5
		// seconds.
		for (int i = 0; i < 100 && onFx(() -> list.table.getItems().isEmpty()); i++) {
			Thread.sleep(50);
		}
		String[] row = onFx(() -> new String[] { cell(list, list.logDateColumn), cell(list, list.logAccountColumn),
				cell(list, list.logStateColumn), cell(list, list.logReportColumn) });
		assertEquals(new java.text.SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new java.util.Date(1500000000000L)), row[0]);
		assertEquals("studio_rossi", row[1]);
		assertEquals("Successo", row[2]);
		assertEquals("Archiviazione effettuata con successo", row[3]);
	}

	/**
	 * Calls the column's value factory directly on the first row with no rendered cell. It is
	 * called inside onFx, so it runs on the FX thread.
	 */
	private static String cell(LogListController list, TableColumn<Path, String> column) {
		return column.getCellValueFactory().call(new TableColumn.CellDataFeatures<>(list.table, column, list.table.getItems().get(0))).getValue();
	}
}
