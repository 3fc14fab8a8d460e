/*
 * Handles the two per-account actions of a profile entry, starting an archive run and editing the
 * profile, both chosen by profile type. Starting a run loads the profile's properties, merges in
 * the settings of any archive server it names, and replaces the current scene with the upload
 * layout driven by a task built for that type. Editing opens the settings layout matching the
 * type. Both handlers rely on the type and account name given to the constructor.
 */
package it.renvalor.transferclient.gui.controller;

import it.renvalor.transferclient.gui.ArchiveServerHelper;
import it.renvalor.transferclient.gui.ArchiveServerType;
import it.renvalor.transferclient.gui.Dialogs;
import it.renvalor.transferclient.gui.ProfileHelper;
import it.renvalor.transferclient.gui.ProfileType;
import it.renvalor.transferclient.gui.upload.task.ArchiveAndDownloadDhFileTask;
import it.renvalor.transferclient.gui.upload.task.ArchiveDhMailTask;
import it.renvalor.transferclient.gui.upload.task.ArchiveFileTask;
import it.renvalor.transferclient.gui.upload.task.ArchiveMailTask;
import it.renvalor.transferclient.gui.upload.task.RecoverReportTask;
import it.renvalor.transferclient.gui.utils.FxUtils;
import it.renvalor.transferclient.properties.Properties;
import it.renvalor.transferclient.properties.Property;
import it.renvalor.transferclient.report.CodiMailReportHandler;
import it.renvalor.transferclient.report.DhMailReportHandler;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;

import org.eclipse.jdt.annotation.NonNull;

public class AccountControlsController {

	private final Logger log = Logger.getLogger(getClass().getName());
	private @NonNull String accountName;

	@FXML
	public void startArchive(MouseEvent event) throws IOException {
		log.fine("start sync clicked: " + this.accountName);
		// The log line above runs before this check, so a null name is logged as "null" and then
		// rejected with an error dialog, leaving the scene unchanged.
		if (accountName == null) {
			Dialogs.error("" + "invalid account name: null");
			return;
		}
		Properties properties = new Properties(ProfileHelper.loadProfile(this.type, this.accountName));
		// Server settings are merged with putAllVolatile only when the profile names an archive
		// server. If loading them fails, the error is shown and logged, and the upload screen
		// does not open.
		String server = properties.getProperty(Property.ARCHIVE_SERVER);
		if (server != null) {
			try {
				// Server settings are looked up by the server name plus a server type derived from
				// this profile's type.
				properties.putAllVolatile(ArchiveServerHelper.loadServerSettings(ArchiveServerType.fromProfileType(type), server));
			} catch (IOException e) {
				Dialogs.error("Errore nel caricamento del server: "+server, e);
				log.log(Level.SEVERE, "Errore nel caricamento del server: "+server, e);
				return;
			}
		}
		// Email profiles wrap their archive task in a RecoverReportTask with a type-specific
		// report handler, while archive profiles pass their task straight to the UploadController;
		// all four cases load the same upload layout.
		switch (this.type) {
		case CODI_EMAIL:
			RecoverReportTask task = new RecoverReportTask(new CodiMailReportHandler(), this.accountName, new ArchiveMailTask(this.accountName));
			FxUtils.loadScene(((Node) event.getSource()).getScene(), "/resources/layout/upload.fxml", new UploadController(properties, task));
			break;
		case CODI_ARCHIVE:
			FxUtils.loadScene(((Node) event.getSource()).getScene(), "/resources/layout/upload.fxml", new UploadController(properties, new ArchiveFileTask(this.accountName)));
			break;
		case DH_EMAIL:
			RecoverReportTask task2 = new RecoverReportTask(new DhMailReportHandler(), this.accountName, new ArchiveDhMailTask(this.accountName));
			FxUtils.loadScene(((Node) event.getSource()).getScene(), "/resources/layout/upload.fxml", new UploadController(properties, task2));
			break;
		case DH_ARCHIVE:
			FxUtils.loadScene(((Node) event.getSource()).getScene(), "/resources/layout/upload.fxml", new UploadController(properties, new ArchiveAndDownloadDhFileTask(this.accountName)));
			break;
		// Reached for any ProfileType value not listed above; the user sees an error and no new
		// scene is loaded.
		default:
			Dialogs.error("Profilo non gestito: " + this.type);
			log.severe("Profilo non gestito: " + this.type);
			break;
		}
	}

	@FXML
	public void editProfile(MouseEvent event) throws IOException {
		log.fine("edit profile clicked: " + this.accountName);
		// CODI and DH email profiles share one mail settings layout and controller, while each
		// archive type has its own layout.
		switch (this.type) {
		case CODI_EMAIL:
		case DH_EMAIL:
			FxUtils.loadScene(((Node) event.getSource()).getScene(), "/resources/layout/settings_mail_account.fxml",
					new MailAccountController(this.type, this.accountName));
			break;
		case CODI_ARCHIVE:
			FxUtils.loadScene(((Node) event.getSource()).getScene(), "/resources/layout/settings_archive_account.fxml",
					new ArchiveAccountSettingsController(this.type, this.accountName));
			break;
		case DH_ARCHIVE:
			FxUtils.loadScene(((Node) event.getSource()).getScene(), "/resources/layout/settings_digital_hub_account.fxml", 
					new DigitalHubAccountSettingsController(this.type, this.accountName));
			break;
		default:
			Dialogs.error("Profilo non gestito: " + this.type);
			log.severe("Profilo non gestito: " + this.type);
			break;
		}
	}

	/**
	 * Set once by the constructor and used by both handlers to pick layouts, controllers and
	 * tasks.
	 */
	private ProfileType type;

	public AccountControlsController(ProfileType type, @NonNull String accountName) {
		this.accountName = accountName;
		this.type = type;
	}

}
