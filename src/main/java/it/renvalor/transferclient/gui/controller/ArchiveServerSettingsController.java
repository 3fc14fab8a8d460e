/*
 * Lets the user create or edit one archive server's connection settings, either SFTP (hostname) or
 * Web Services (URL), with shared username and password fields. The constructor sets type,
 * description (null for a new server) and back action before FXML loading calls initialize, which
 * fills the form from the stored settings. The combo box value drives which row is shown through
 * changeArchiveType and which keys saveAndCheckProperties validates and writes. saveServerAndBack
 * writes the settings to the server file and then runs the back action. connectionTest runs a
 * connect and disconnect on a daemon thread and reports the result on the FX thread through
 * connectionTestResult.
 */
package it.renvalor.transferclient.gui.controller;

import it.renvalor.transferclient.event.EventNotifier;
import it.renvalor.transferclient.gui.ArchiveServerHelper;
import it.renvalor.transferclient.gui.ArchiveServerType;
import it.renvalor.transferclient.gui.Dialogs;
import it.renvalor.transferclient.gui.unlock.FeatureLevel;
import it.renvalor.transferclient.properties.Properties;
import it.renvalor.transferclient.properties.Property;
import it.renvalor.transferclient.transfer.download.DownloadClient;
import it.renvalor.transferclient.transfer.upload.sftp.SftpClientFactory;
import it.renvalor.transferclient.transfer.upload.ws.WsClientFactory;
import it.renvalor.transferclient.utils.FileUtils;

import java.io.IOException;
import java.net.URL;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

public class ArchiveServerSettingsController implements Initializable {

	@FXML
	PasswordField passwordField;

	@FXML
	TextField usernameField;

	@FXML
	TextField hostnameField;

	private final Logger log = Logger.getLogger(ArchiveServerSettingsController.class.getName());

	@FXML
	TextField descriptionField;

	/**
	 * Null means a new server. The first successful save sets it from the description field, so
	 * later saves and SFTP tests reload that same file.
	 */
	private String serverDescription;

	/**
	 * Run by back, and also after every successful save.
	 */
	private EventHandler<ActionEvent> backAction;

	private ArchiveServerType type;

	@FXML
	HBox archiveTypeContainer;

	@FXML
	ComboBox<String> typeCombobox;

	@FXML
	HBox hostnameContainer;

	@FXML
	HBox wsURLContainer;

	@FXML
	TextField wsURLField;

	public ArchiveServerSettingsController(ArchiveServerType type, String serverDescription,
			EventHandler<ActionEvent> backAction) {
		this.type = type;
		this.serverDescription = serverDescription;
		this.backAction = backAction;
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		Properties properties = null;
		// Binding managed to visible means a hidden row takes no layout space, so hiding the
		// hostname or URL row collapses the form.
		wsURLContainer.managedProperty().bind(wsURLContainer.visibleProperty());
		hostnameContainer.managedProperty().bind(hostnameContainer.visibleProperty());
		archiveTypeContainer.managedProperty().bind(archiveTypeContainer.visibleProperty());
		typeCombobox.setItems(FXCollections.observableArrayList("SFTP", "Web Services"));
		// This default gives the combo a value before any branch below reads it, so the equals
		// calls in the save and test methods never see null.
		typeCombobox.setValue("SFTP");
		if (serverDescription != null) {
			try {
				// If loading fails, properties stays null, so the form opens empty and the
				// description stays editable.
				properties = new Properties(ArchiveServerHelper.loadServerSettings(type, serverDescription));
			} catch (IOException e) {
				log.log(Level.SEVERE, "imposssbile caricare le impostazioni del server", e);
				Dialogs.error("Impossibile caricare le impostazioni del server", e);
			}
		}
		if (properties != null) {
			descriptionField.setText(serverDescription);
			// Saving an existing server writes to the file named by serverDescription, not by this
			// field, so editing the field would not rename anything.
			descriptionField.setEditable(false);
			String hostname = properties.getProperty(Property.SSH_HOST);
			if (hostname != null) {
				hostnameField.setText(hostname);
				typeCombobox.setValue("SFTP");
				properties.ifProperty(Property.SSH_PASSWORD, passwordField::setText);
				properties.ifProperty(Property.SSH_USER, usernameField::setText);
			}
			String wsURL = properties.getProperty(Property.WS_URL);
			// This check runs after the SSH one, so when both keys are stored, Web Services wins
			// and the WS credentials overwrite the SSH ones in the shared fields.
			if (wsURL != null) {
				wsURLField.setText(wsURL);
				typeCombobox.setValue("Web Services");
				properties.ifProperty(Property.WS_PASSWORD, passwordField::setText);
				properties.ifProperty(Property.WS_USERNAME, usernameField::setText);
			}
		}
		// If the loaded settings chose Web Services, the URL row hidden here is shown again by
		// changeArchiveType at the end.
		if (type == ArchiveServerType.CODI) {
			archiveTypeContainer.setVisible(false);
			wsURLContainer.setVisible(false);
		}
		// With no current feature level the form is locked to Web Services; with one present, the
		// empty lambda leaves the form unchanged.
		if (type == ArchiveServerType.DH) {
			FeatureLevel.getCurrent().ifPresentOrElse(feature -> {
			}, this::lockToWsOption);
		}
		// Called last so row visibility matches the combo value set above, including the one set
		// by lockToWsOption.
		changeArchiveType();
	}

	private void lockToWsOption() {
		archiveTypeContainer.setVisible(false);
		typeCombobox.setValue("Web Services");
	}

	/**
	 * Returns the first error message, or null on success. All checks for a branch run before its
	 * puts, so on error the Properties is left untouched. Only the keys of the selected type are
	 * written; keys of the other type stay as loaded. For example, a server switched from SFTP to
	 * WS keeps SSH_HOST, and on reload the WS branch wins.
	 */
	private String saveAndCheckProperties(Properties properties) {
		if (usernameField.getText() == null || usernameField.getText().trim().isEmpty()) {
			return "Campo username non valido";
		}
		if (descriptionField.getText() == null || descriptionField.getText().trim().isEmpty()
				|| !FileUtils.checkFsRequirements(descriptionField.getText())) {
			return "Campo descrizione non valido, il campo non deve essere vuoto o contenere i caratteri \\ / * ? \" < > |";
		}
		if (typeCombobox.getValue().equals("SFTP")) {
			if (hostnameField.getText() == null || hostnameField.getText().trim().isEmpty()) {
				return "Campo hostname non valido";
			}
			properties.putUserProperty(Property.SSH_HOST, hostnameField.getText());
			properties.putUserProperty(Property.SSH_USER, usernameField.getText());
			properties.putUserProperty(Property.SSH_PASSWORD, passwordField.getText());
		} else if (typeCombobox.getValue().equals("Web Services")) {
			if (wsURLField.getText() == null || wsURLField.getText().trim().isEmpty()) {
				return "Campo WS url non valido";
			}
			properties.putUserProperty(Property.WS_URL, wsURLField.getText());
			properties.putUserProperty(Property.WS_USERNAME, usernameField.getText());
			properties.putUserProperty(Property.WS_PASSWORD, passwordField.getText());
		}
		return null;
	}

	@FXML
	public void back(ActionEvent event) {
		backAction.handle(event);
	}

	@FXML
	public void saveServerAndBack(ActionEvent event) {
		Properties properties;
		// The settings are reloaded from disk so keys not shown on the form survive the save. If
		// the load fails, nothing is saved.
		if (serverDescription != null) {
			try {
				properties = new Properties(ArchiveServerHelper.loadServerSettings(type, serverDescription));
			} catch (IOException e) {
				log.log(Level.SEVERE, "imposssbile caricare le impostazioni del server", e);
				Dialogs.error("Impossibile caricare le impostazioni del server", e);
				return;
			}
		} else {
			properties = new Properties();
		}
		String error = saveAndCheckProperties(properties);
		if (error != null) {
			Dialogs.error(error);
		} else {
			// Only a new server takes its file name from the field; an existing one keeps its
			// original description.
			if (serverDescription == null) {
				serverDescription = descriptionField.getText();
			}
			properties.saveUserProperties(ArchiveServerHelper.getServerFile(type, serverDescription));
			back(event);
		}
	}
	@FXML
	public void changeArchiveType() {
		log.info("changing combobox value: " + typeCombobox.getValue());
		if (typeCombobox.getValue().equals("SFTP")) {
			hostnameContainer.setVisible(true);
			wsURLContainer.setVisible(false);
		} else if (typeCombobox.getValue().equals("Web Services")) {
			hostnameContainer.setVisible(false);
			wsURLContainer.setVisible(true);
		}
	}

	@FXML
	public void connectionTest(ActionEvent event) {
		if (typeCombobox.getValue().equals("SFTP")) {
			if (hostnameField.getText() == null || hostnameField.getText().trim().isEmpty()) {
				Dialogs.error("Campo hostname non valido");
				return;
			}
			runAsync(() -> sftpConnectionTest(this::connectionTestResult));
		} else if (typeCombobox.getValue().equals("Web Services")) {
			if (wsURLField.getText() == null || wsURLField.getText().trim().isEmpty()) {
				Dialogs.error("Campo WS url non valido");
				return;
			}
			runAsync(() -> wsConnectionTest(this::connectionTestResult));
		}
	}

	/**
	 * Builds settings from the form fields alone, with no stored keys. Any exception, including
	 * one from the factory, is passed to the consumer as the failure.
	 */
	private void wsConnectionTest(Consumer<Optional<Throwable>> resultConsumer) {
		Properties properties = new Properties();
		properties.putUserProperty(Property.WS_URL, wsURLField.getText());
		properties.putUserProperty(Property.WS_USERNAME, usernameField.getText());
		properties.putUserProperty(Property.WS_PASSWORD, passwordField.getText());
		try {
			DownloadClient client = new WsClientFactory().getDownloadClient(properties, EventNotifier.from());
			client.connect();
			client.disconnect();
			resultConsumer.accept(Optional.empty());
		} catch (Exception e) {
			log.log(Level.SEVERE, "connessione al server fallita", e);
			resultConsumer.accept(Optional.of(e));
		}
	}

	private void sftpConnectionTest(Consumer<Optional<Throwable>> resultConsumer) {
		Properties properties = new Properties();
		try {
			// A saved server's other keys (ssh_port, host key settings) apply as in a run.
			if (serverDescription != null) {
				// A failure to read the stored file lands in the catch below and is reported the
				// same way as a failed connection.
				properties.putAllVolatile(ArchiveServerHelper.loadServerSettings(type, serverDescription));
			}
			properties.putUserProperty(Property.SSH_HOST, hostnameField.getText());
			properties.putUserProperty(Property.SSH_USER, usernameField.getText());
			properties.putUserProperty(Property.SSH_PASSWORD, passwordField.getText());
			DownloadClient client = new SftpClientFactory().getDownloadClient(properties, EventNotifier.from());
			client.connect();
			client.disconnect();
			resultConsumer.accept(Optional.empty());
		} catch (Exception e) {
			log.log(Level.SEVERE, "connessione al server fallita", e);
			resultConsumer.accept(Optional.of(e));
		}
	}

	private void runAsync(Runnable toRun) {
		Thread t = new Thread(toRun);
		// As a daemon, a test still in progress does not keep the JVM alive after the window
		// closes.
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Called from the worker thread, so the dialog is posted with runLater to be shown on the FX
	 * application thread.
	 */
	public void connectionTestResult(Optional<Throwable> result) {
		Platform.runLater(() -> result.ifPresentOrElse(
				connectionError -> Dialogs.error("Connessione al server non riuscita: " + connectionError.getMessage(),
						connectionError),
				() -> Dialogs.info("Connessione", "Connessione al server riuscita")));
	}
}
