/*
 * Runs an update check on a background daemon thread and reports the outcome to an
 * UpdateStateListener on the JavaFX application thread. A check found, no update, or the exception
 * thrown each lead to a different listener callback, scheduled with Platform.runLater.
 */
package it.renvalor.transferclient.gui;

import it.renvalor.transferclient.properties.Properties;
import it.renvalor.transferclient.update.UpdateCheckTask;

import java.net.URL;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;

public class UpdateHandler {

	private UpdateStateListener listener;
	private Logger log = Logger.getLogger(this.getClass().getName());

	public UpdateHandler(UpdateStateListener listener) {
		this.listener = listener;
	}

	public void checkForUpdates() {
		Thread checkForUpdateThread = new Thread(() -> {
			try {
				Optional<URL> updateLink = new UpdateCheckTask().checkForUpdates(new Properties());
				updateLink.ifPresentOrElse(newClientUrl -> {
					Platform.runLater(() -> listener.updateAvailable(newClientUrl));
				}, () -> {
					Platform.runLater(() -> listener.noUpdateAvailable());
				});
			} catch (Exception e) {
				log.log(Level.SEVERE, "error on connect to update server", e);
				Platform.runLater(() -> listener.updateCheckError(e));
			}
		});
		// Daemon status lets the JVM exit without waiting for a slow or hanging update server.
		checkForUpdateThread.setDaemon(true);
		checkForUpdateThread.setName("CheckForUpdate");
		checkForUpdateThread.start();
	}

}
