/*
 * Loads each FXML view on the JavaFX thread as its own dynamic test and checks that the view ends
 * with a controller whose @FXML fields are all filled. startFx first points the private data
 * folder at a temp folder and writes a DH archive profile "p1", an import result file and a log
 * file there. Controllers that read these at load time therefore find data. Views mapped to a null
 * supplier name their own controller, and load also checks that controller's class. The
 * file-progress view is further checked by pushing an update and reading its bar.
 */
package it.renvalor.transferclient.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import it.renvalor.transferclient.Preferences;
import it.renvalor.transferclient.event.EventNotifier;
import it.renvalor.transferclient.gui.controller.AccountControlsController;
import it.renvalor.transferclient.gui.controller.ArchiveAccountSettingsController;
import it.renvalor.transferclient.gui.controller.ArchiveServerSettingsController;
import it.renvalor.transferclient.gui.controller.ArchiveServersController;
import it.renvalor.transferclient.gui.controller.ChooseAccountToSyncController;
import it.renvalor.transferclient.gui.controller.ChooseActionController;
import it.renvalor.transferclient.gui.controller.CopyrightController;
import it.renvalor.transferclient.gui.controller.DigitalHubAccountSettingsController;
import it.renvalor.transferclient.gui.controller.DigitalHubScheduleSettingsController;
import it.renvalor.transferclient.gui.controller.FileProgressController;
import it.renvalor.transferclient.gui.controller.ImportResultController;
import it.renvalor.transferclient.gui.controller.LogControlsController;
import it.renvalor.transferclient.gui.controller.LogDetailController;
import it.renvalor.transferclient.gui.controller.LogListController;
import it.renvalor.transferclient.gui.controller.MailAccountController;
import it.renvalor.transferclient.gui.controller.ReportHandlerController;
import it.renvalor.transferclient.gui.controller.ScheduleSettingsController;
import it.renvalor.transferclient.gui.controller.ShowImportResultsController;
import it.renvalor.transferclient.gui.controller.UpdateController;
import it.renvalor.transferclient.gui.controller.UploadController;
import it.renvalor.transferclient.gui.upload.task.UploadTask;
import it.renvalor.transferclient.properties.Properties;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.TestFactory;
import org.junit.jupiter.api.io.TempDir;

/**
 * Loads every view of FxResources with the controller the code gives it (set in code, or named by
 * the view), as the code loads it: from a stream, so no view may rely on a location. A missing
 * handler or a wrong fx:id type fails the load; a missing fx:id leaves an @FXML field null.
 * Needs a display (run under xvfb-run).
 */
public class ViewsLoadTest {

	/**
	 * One folder for the whole class; the dynamic tests read the profile, result and log files
	 * written into it once in startFx.
	 */
	@TempDir
	static Path data;

	@BeforeAll
	static void startFx() throws Exception {
		// Set first, before the profile and log files below are written.
		System.setProperty(Preferences.APP_PRIVATE_FOLDER_PROPERTY, data.toString());
		// A DH folder profile with a download folder, so the import results have a profile to show.
		Path results = Files.createDirectories(data.resolve("esiti"));
		// One document, a.xml with outcome OK, placed in the folder the profile gives as its
		// download output, so the import-result views have a file to parse.
		Files.writeString(results.resolve("esito.xml"), "<x><documento><nome>a.xml</nome><esito>OK</esito></documento></x>");
		java.util.Properties profile = new java.util.Properties();
		profile.setProperty("sftp_download_output_folder", results.toString());
		profile.setProperty("directories", data.toString());
		profile.setProperty("archive_server", "srv");
		// The profile file's folder may not exist yet, and the output stream below cannot create
		// it.
		Files.createDirectories(ProfileType.DH_ARCHIVE.getProfileFolder());
		try (OutputStream out = Files.newOutputStream(ProfileHelper.getProfileFile(ProfileType.DH_ARCHIVE, "p1"))) {
			profile.store(out, "");
		}
		// The log name is a millisecond timestamp, then "_", then the profile name. This is the
		// same form that the log list splits into its date and account columns.
		Files.writeString(data.resolve("1500000000000_p1.log"), "-fx-fill: black;\nriga di log\n");
		// Platform.startup throws IllegalStateException once the toolkit is running. The catch
		// lets any test class of the JVM be the first.
		try {
			Platform.startup(() -> {
			});
		} catch (IllegalStateException alreadyStarted) {
			// started by another test of this JVM
		}
		// Keeps the toolkit alive after the last window closes, so later tests in the same JVM can
		// still post work to it.
		Platform.setImplicitExit(false);
	}

	@TestFactory
	Stream<DynamicTest> everyViewLoadsWithItsController() {
		Path log = data.resolve("1500000000000_p1.log");
		// Insertion order fixes the order in which the dynamic tests run and are listed.
		Map<String, Supplier<Object>> views = new LinkedHashMap<>();
		// null: the view names its controller with fx:controller
		views.put(FxResources.CHOOSE_ACTION, () -> null);
		views.put(FxResources.COPYRIGHT, () -> null);
		views.put(FxResources.UPDATE, () -> null);
		views.put(FxResources.REPORTS_VIEW, () -> null);
		views.put(FxResources.SHOW_IMPORT_RESULTS, () -> null);
		views.put(FxResources.FILE_PROGRESS, () -> null);
		// From here each controller is built in code, some pointed at profile "p1" or at the files
		// from startFx. load calls the supplier on the FX thread, so a controller that touches
		// JavaFX when constructed runs on the right thread.
		views.put(FxResources.SELECT_ACCOUNT_TO_SYNC, () -> new ChooseAccountToSyncController(ProfileType.DH_ARCHIVE));
		views.put(FxResources.ACCOUNT_CONTROLS, () -> new AccountControlsController(ProfileType.DH_ARCHIVE, "p1"));
		views.put(FxResources.SETTINGS_MAIL_ACCOUNT, () -> new MailAccountController(ProfileType.CODI_EMAIL, null));
		views.put(FxResources.SETTINGS_ARCHIVE_ACCOUNT, () -> new ArchiveAccountSettingsController(ProfileType.CODI_ARCHIVE, null));
		views.put(FxResources.SETTINGS_DIGITAL_HUB_ACCOUNT, () -> new DigitalHubAccountSettingsController(ProfileType.DH_ARCHIVE, "p1"));
		views.put(FxResources.SCHEDULE_SETTINGS, () -> new ScheduleSettingsController(new Properties()));
		views.put(FxResources.DH_SCHEDULE_SETTINGS, () -> new DigitalHubScheduleSettingsController(new Properties()));
		views.put(FxResources.ARCHIVE_SERVER_SETTINGS, () -> new ArchiveServerSettingsController(ArchiveServerType.DH, null, ev -> {
		}));
		views.put(FxResources.ARCHIVES, () -> new ArchiveServersController(ArchiveServerType.CODI, null));
		// The upload controller needs a task; IdleTask gives it one that does nothing and has a
		// log path under the temp folder.
		views.put(FxResources.UPLOAD, () -> new UploadController(new Properties(), new IdleTask(data.resolve("upload.log"))));
		views.put(FxResources.LOG_LIST, () -> new LogListController(data));
		views.put(FxResources.LOG_CONTROLS, () -> new LogControlsController(log));
		views.put(FxResources.LOG_DETAIL, () -> new LogDetailController(log, ev -> {
		}));
		views.put(FxResources.SHOW_IMPORT_RESULT_CONTENT, () -> new ImportResultController(data.resolve("esiti/esito.xml"), ev -> {
		}));
		// Each dynamic test is named after the view's resource path and runs load with that view's
		// supplier.
		return views.entrySet().stream().map(view -> DynamicTest.dynamicTest(view.getKey(), () -> load(view.getKey(), view.getValue())));
	}

	/**
	 * Everything that touches the view runs inside one onFx call. The view is read from a stream,
	 * so the loader has no location and any reference relative to the FXML file fails. With no
	 * controller set, the loader creates the class named by fx:controller, and getController
	 * returns whichever controller was used.
	 */
	private static void load(String view, Supplier<Object> controllerSupplier) throws Exception {
		Object[] loaded = onFx(() -> {
			FXMLLoader loader = new FXMLLoader();
			Object controller = controllerSupplier.get();
			if (controller != null) {
				loader.setController(controller);
			}
			try (InputStream in = ViewsLoadTest.class.getResourceAsStream(view)) {
				Parent root = loader.load(in);
				return new Object[] { root, loader.getController() };
			}
		});
		Object controller = loaded[1];
		assertNotNull(controller, view + " has no controller");
		// Only fields declared on the controller's own class are checked, not inherited ones. A
		// null @FXML field means the view has no element with that fx:id.
		for (Field field : controller.getClass().getDeclaredFields()) {
			if (field.isAnnotationPresent(FXML.class)) {
				field.setAccessible(true);
				assertNotNull(field.get(controller), view + ": no element for fx:id " + field.getName());
			}
		}
		// The six views that name their own controller, each with the class it must have; the
		// views given a controller in code are not in this map.
		Map<String, Class<?>> named = Map.of(FxResources.CHOOSE_ACTION, ChooseActionController.class, FxResources.COPYRIGHT,
				CopyrightController.class, FxResources.UPDATE, UpdateController.class, FxResources.REPORTS_VIEW,
				ReportHandlerController.class, FxResources.SHOW_IMPORT_RESULTS, ShowImportResultsController.class,
				FxResources.FILE_PROGRESS, FileProgressController.class);
		if (named.containsKey(view)) {
			assertInstanceOf(named.get(view), controller);
		}
		// The update is made from the test thread. The read is queued on the FX thread afterwards,
		// and 5 of 10 must show as 0.5 on the bar. The casts assume the root is an HBox whose
		// first child is the ProgressBar.
		if (controller instanceof FileProgressController) {
			((FileProgressController) controller).updateProgress(5, 10);
			// queued after the update, so it sees it
			double progress = onFx(() -> ((ProgressBar) ((HBox) loaded[0]).getChildren().get(0)).getProgress());
			assertEquals(0.5, progress, 1e-9);
		}
	}

	/**
	 * Runs callable on the FX thread and waits up to 30 seconds. A failure inside it comes back
	 * wrapped in an ExecutionException, and a busy FX thread ends in a TimeoutException.
	 */
	private static <T> T onFx(Callable<T> callable) throws Exception {
		FutureTask<T> task = new FutureTask<>(callable);
		Platform.runLater(task);
		return task.get(30, TimeUnit.SECONDS);
	}

	/** A run that does nothing: the upload view only needs a task to start. */
	private static class IdleTask implements UploadTask {
		private final Path logFile;

		IdleTask(Path logFile) {
			this.logFile = logFile;
		}

		@Override
		public void execute(Properties properties, EventNotifier notifier) {
		}

		@Override
		public void doFinal(Properties properties) {
		}

		@Override
		public Path getOutputLogFile(Properties properties) {
			return logFile;
		}
	}
}
