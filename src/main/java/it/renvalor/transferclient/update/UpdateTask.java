/*
 * Opens the new executable with the desktop's default handler, then stops scheduled jobs at once
 * and exits JavaFX, so the file is launched before the client shuts down.
 */
package it.renvalor.transferclient.update;

import it.renvalor.transferclient.gui.upload.JobScheduler;

import java.awt.Desktop;
import java.io.IOException;
import java.nio.file.Path;

import javafx.application.Platform;

public class UpdateTask {

	public void update(Path newExecutable) throws IOException {
		Desktop.getDesktop().open(newExecutable.toFile());
		JobScheduler.getScheduler().shutdownNow();
		Platform.exit();
	}
}
