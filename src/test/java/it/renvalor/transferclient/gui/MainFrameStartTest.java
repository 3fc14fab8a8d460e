package it.renvalor.transferclient.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.renvalor.transferclient.Preferences;

import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import com.sun.javafx.application.ParametersImpl;

/**
 * MainFrame's own start, as launch() runs it, with a "--key=value" argument: the main menu opens with
 * its controller. The scheduler it starts is shared by the other tests of this JVM, so it is left
 * running. Needs a display (run under xvfb-run).
 */
class MainFrameStartTest {

	@Test
	void startOpensTheMainMenuWithTheDataFolderOfItsArguments() throws Exception {
		String folder = System.getProperty(Preferences.APP_PRIVATE_FOLDER_PROPERTY,
				Files.createTempDirectory("start-data").toString());
		System.clearProperty(Preferences.APP_PRIVATE_FOLDER_PROPERTY);
		try {
			Platform.startup(() -> {
			});
		} catch (IllegalStateException alreadyStarted) {
			// started by another test of this JVM
		}
		Platform.setImplicitExit(false);
		MainFrame app = new MainFrame();
		ParametersImpl.registerParameters(app, new ParametersImpl(new String[] { "--app.private.folder=" + folder }));
		FutureTask<Stage> start = new FutureTask<>(() -> {
			Stage stage = new Stage();
			app.start(stage);
			return stage;
		});
		Platform.runLater(start);
		Stage stage = start.get(30, TimeUnit.SECONDS);
		try {
			assertEquals(folder, System.getProperty(Preferences.APP_PRIVATE_FOLDER_PROPERTY));
			assertTrue(stage.isShowing());
			assertEquals("Digital Hub Tools", stage.getTitle());
			// ChooseActionController ran: nothing is unlocked in this data folder, so the CODI block is hidden
			assertFalse(stage.getScene().lookup("#codiBlock").isVisible());
		} finally {
			Platform.runLater(stage::hide);
		}
	}
}
