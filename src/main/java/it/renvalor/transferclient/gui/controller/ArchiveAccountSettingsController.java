/*
 * JavaFX controller for editing an archive profile: a table of folder paths with per-folder
 * encryption and signature check boxes, signing credentials, an archive server choice and embedded
 * schedule settings. The constructor only stores the profile type and name; initialize wires the
 * table cells to boolean properties cached per path, then initWithProfile loads the profile's
 * Properties into the fields. onSave runs checkAndSaveProperties, which reads the check boxes back
 * through the columns, writes user properties, lets the schedule controller validate and write its
 * part, then saves to the profile file before rescheduling and switching scene. Choosing the
 * trailing "Aggiungi" combo entry opens the server editor, and the server list is rebuilt on
 * return.
 */
package it.renvalor.transferclient.gui.controller;

import it.renvalor.transferclient.gui.ArchiveServerHelper;
import it.renvalor.transferclient.gui.ArchiveServerType;
import it.renvalor.transferclient.gui.Dialogs;
import it.renvalor.transferclient.gui.ProfileHelper;
import it.renvalor.transferclient.gui.ProfileType;
import it.renvalor.transferclient.gui.RestoreSceneAction;
import it.renvalor.transferclient.gui.upload.SchedulerHandler;
import it.renvalor.transferclient.gui.utils.FxUtils;
import it.renvalor.transferclient.gui.utils.TableUtils;
import it.renvalor.transferclient.properties.Properties;
import it.renvalor.transferclient.properties.Property;
import it.renvalor.transferclient.utils.Crypto;
import it.renvalor.transferclient.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.file.Path;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Controller class for directory selection before sync
 *
 */
public class ArchiveAccountSettingsController implements Initializable {

	/**
	 * Each row item is the folder path string itself, so a path is both the row and the key into
	 * the check box maps.
	 */
	@FXML
	TableView<String> folderTable;
	@FXML
	TableColumn<String, String> folderColumn;
	@FXML
	TableColumn<String, Boolean> encryptionColumn;
	@FXML
	TableColumn<String, Boolean> signColumn;

	private ObservableList<String> names;
	/**
	 * One property per folder path, created lazily by the cell value factory and kept so a check
	 * box state survives cell re-rendering and can be read back on save; cleared only in
	 * initWithProfile.
	 */
	private final Map<String, ObservableValue<Boolean>> encryptionValues = new HashMap<>();
	/**
	 * Same caching as encryptionValues; the sign listener scans all these values to decide whether
	 * the signing box is shown.
	 */
	private final Map<String, ObservableValue<Boolean>> signatureValues = new HashMap<>();

	/**
	 * Single instance shared with ScheduleSettingsController, so both write into the object that
	 * is finally saved.
	 */
	private Properties properties;
	private Logger log = Logger.getLogger(this.getClass().getName());

	@FXML
	VBox signSettingsBox;

	@FXML
	TextField usernameSignField;
	@FXML
	PasswordField passwordSignField;
	@FXML
	TextField domainSignField;
	@FXML
	TextField profileNameField;
	@FXML
	ComboBox<String> comboBoxArchiveServer;

	/**
	 * Null when creating a new profile; checkAndSaveProperties replaces it with the typed name so
	 * onSave reschedules the saved profile.
	 */
	private String profileName;

	private ProfileType profileType;

	@FXML
	TableColumn<?, ?> menuHeaderColumn;

	private ScheduleSettingsController scheduleSettingsController;

	@FXML
	VBox vBoxSettings;

	public ArchiveAccountSettingsController(ProfileType profileType, String profileName) {
		this.profileName = profileName;
		this.profileType = profileType;
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Binding managed to visible makes the hidden signing box take no layout space.
		signSettingsBox.managedProperty().bind(signSettingsBox.visibleProperty());
		
		ArrayList<String> archiveServerList = new ArrayList<>();

		// A load failure is only logged, leaving the combo with just the "Aggiungi" entry.
		try {
			archiveServerList.addAll(loadArchiveServerNames());
		} catch (IOException e) {
			log.log(Level.SEVERE, "impossibile caricare la lista dei server", e);
		}
		// The add entry is appended last; comboboxValueChanged checks both the text and the last
		// index, so a server described as "Aggiungi" elsewhere in the list does not trigger it.
		archiveServerList.add("Aggiungi");

		comboBoxArchiveServer.setItems(
				FXCollections.unmodifiableObservableList(FXCollections.observableArrayList(archiveServerList)));

		names = FXCollections.observableArrayList();
		folderTable.setItems(names);

		folderColumn.setCellValueFactory(param -> new ReadOnlyObjectWrapper<>(param.getValue()));

		encryptionColumn.setCellFactory(tc -> new CheckBoxTableCell<>());
		// The cast holds because this listener is attached only to SimpleBooleanProperty instances
		// created below; only a change to true asks for a key.
		ChangeListener<? super Boolean> encryptionChangeListener = (observable, oldValue, newValue) -> {
			if(newValue) {
				setEncryptionPassword((SimpleBooleanProperty) observable);
			}
		};
		// Initial value comes from ENCRYPTED_DIRS; the listener is added after construction, so
		// loading a ticked folder does not prompt for a password.
		encryptionColumn.setCellValueFactory(param -> {
			ObservableValue<Boolean> result = encryptionValues.get(param.getValue());
			if (result == null) {
				result = new SimpleBooleanProperty(getEncryptionProperty(param.getValue()));
				encryptionValues.put(param.getValue(), result);
				result.addListener(encryptionChangeListener);
			}
			return result;
		});

		// Recomputed on every change: the box stays visible while at least one cached sign
		// property is true.
		ChangeListener<? super Boolean> signPropertyChangeListener = (observable, oldValue, newValue) -> {
			signSettingsBox.setVisible(signatureValues.values().stream().anyMatch(v -> Boolean.TRUE.equals(v.getValue())));
		};
		signColumn.setCellFactory(tc -> new CheckBoxTableCell<>());
		signColumn.setCellValueFactory(param -> {
			ObservableValue<Boolean> result = signatureValues.get(param.getValue());
			if (result == null) {
				result = new SimpleBooleanProperty(getSignatureProperty(param.getValue()));
				result.addListener(signPropertyChangeListener);
				signatureValues.put(param.getValue(), result);
			}
			return result;
		});

		// The first action adds a folder and the third removes the selected one; the middle slot
		// is passed null.
		TableUtils.disableColumnDrag(folderTable);
		ContextMenu contextMenu = TableUtils.createContextMenu(event1 -> {
			openDirectory(event1);
		}, null, event1 -> {
			removeFolder(event1);
		});
		TableUtils.addContextMenu(folderTable, menuHeaderColumn, contextMenu);
		// Runs after the cell factories are set, so the loaded paths render through them.
		initWithProfile(profileName);
		// For DH servers the encryption and sign columns are hidden and the folder column follows
		// the table width minus 20 pixels.
		if (profileType.getArchiveServerType() == ArchiveServerType.DH) {
			encryptionColumn.setVisible(false);
			signColumn.setVisible(false);
			folderColumn.prefWidthProperty().bind(folderTable.widthProperty().add(-20));
		}
	}

	/**
	 * Caches are cleared so check box values are rebuilt from the freshly loaded properties; a
	 * profile load failure shows an error and throws IllegalStateException, aborting
	 * initialization.
	 */
	private void initWithProfile(String profileName) {
		names.clear();
		signatureValues.clear();
		encryptionValues.clear();

		if(profileName != null) {
			profileNameField.setText(profileName);
			profileNameField.setEditable(false);
			try {
				properties = new Properties(ProfileHelper.loadProfile(profileType, profileName));
			} catch (IOException e) {
				log.log(Level.SEVERE, "Impossibile inizializzare il profilo: " + profileName, e);
				Dialogs.error("Impossibile caricare il profilo: " + profileName, e);
				throw new IllegalStateException();
			}
		}
		else {
			// A new profile starts from an empty Properties built with null.
			properties = new Properties(null);
		}

		properties.ifProperty(Property.DIRECTORY_LIST, listString -> {
			// Example: "C:\a; C:\b;;C:\a" is trimmed, empties dropped and duplicates merged by the
			// Set, giving C:\a and C:\b in no guaranteed order.
			final String[] split = listString.split(";");
			names.addAll(Arrays.stream(split).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toSet()));
		});

		properties.ifProperty(Property.SIGN_USERNAME, usernameSignField::setText);
		properties.ifProperty(Property.SIGN_PASSWORD, passwordSignField::setText);
		properties.ifProperty(Property.SIGN_DOMAIN, domainSignField::setText);
		// Initial visibility is taken from SIGNED_DIRS because no sign cell properties exist yet.
		signSettingsBox.setVisible(properties.getListProperty(Property.SIGNED_DIRS, Collections.emptyList()).size() > 0);

		properties.ifProperty(Property.ARCHIVE_SERVER, comboBoxArchiveServer::setValue);

		// Schedulation settings
		FXMLLoader loader = new FXMLLoader(getClass().getResource("/resources/layout/schedule_settings.fxml"));
		// Receives the same properties object, so its values are saved together with this form's.
		scheduleSettingsController = new ScheduleSettingsController(properties);
		loader.setController(scheduleSettingsController);

		// If the layout fails to load, the form stays usable without schedule controls, but the
		// controller still takes part in validation on save.
		try {
			Parent root = loader.load();
			vBoxSettings.getChildren().add(root);
		} catch (IOException e) {
			log.log(Level.SEVERE, "impossibile caricare le opzioni di schedulazione", e);
			Dialogs.error("impossibile caricare le opzioni di schedulazione", e);
		}
	}

	@FXML
	public void openDirectory(ActionEvent event) {
		File selectedDirectory = openDirectoryDialog("Scegli la cartella da processare");
		if(selectedDirectory != null) {
			// Duplicates are detected by exact string comparison of the path.
			if(names.contains(selectedDirectory.toPath().toString())) {
				final Alert alert = new Alert(Alert.AlertType.INFORMATION);
				alert.setTitle("Selezione cartella");
				alert.setHeaderText(null);
				alert.setContentText("Cartella già presente nella lista.");
				alert.show();
			} else {
				names.add(selectedDirectory.toPath().toString());
			}
		}
	}
	
	private File openDirectoryDialog(String title) {
		DirectoryChooser chooser = new DirectoryChooser();
		chooser.setTitle(title);
		// The dialog is owned by the table's window and returns null on cancel.
		return chooser.showDialog(folderTable.getScene().getWindow());
	}

	@FXML
	public void removeFolder(ActionEvent event) {
		// The cached check box properties are not removed, so re-adding the same path restores its
		// earlier ticks.
		names.remove(folderTable.getSelectionModel().getSelectedItem());
	}

	@FXML
	public void onSave(ActionEvent event) throws IOException {
		// A validation message is shown and the user stays on this form; nothing is written to
		// disk.
		String error = checkAndSaveProperties();
		if(error != null) {
			Dialogs.info("Errore nel salvataggio impostazioni", error);
			return;
		}

		// A scheduling failure is reported but navigation still proceeds, since the profile is
		// already saved.
		try {
			SchedulerHandler.reschedule(profileType, profileName);
		} catch (IOException e) {
			log.log(Level.SEVERE, "impossibile schedulare", e);
			Dialogs.error("impossibile schedulare", e);
		}

		FxUtils.loadScene(((Node)event.getSource()).getScene(), "/resources/layout/select_account_to_sync.fxml",
				new ChooseAccountToSyncController(profileType));
	}

	/**
	 * Returns null on success or the first validation message; server, folders and check box sets
	 * are written into properties before the schedule and profile name checks, so a later failure
	 * leaves them changed in memory but unsaved.
	 */
	private String checkAndSaveProperties(){
		if(names.isEmpty()) {
			return "Non sono state impostate directories di lavoro";
		}

		// getCellData goes through the cell value factory, so rows never rendered still yield
		// their saved value and get cached.
		Set<String> signedDirs = names.stream().filter(signColumn::getCellData).collect(Collectors.toSet());
		if(signedDirs.size() > 0) {
			if(usernameSignField.getText() == null || usernameSignField.getText().trim().isEmpty()) {
				return "Campo username di firma non valido";
			}
			if(passwordSignField.getText() == null || passwordSignField.getText().trim().isEmpty()) {
				return "Campo password di firma non valido";
			}
		}

		if(comboBoxArchiveServer.getValue() == null || comboBoxArchiveServer.getValue().isEmpty()) {
			return "Impostare un server di archivio";
		}
		properties.putUserProperty(Property.ARCHIVE_SERVER, comboBoxArchiveServer.getValue());

		// Example: paths C:\a and C:\b are stored as "C:\a;C:\b", the format initWithProfile
		// splits.
		properties.putUserProperty(Property.DIRECTORY_LIST, String.join(";", names));

		Set<String> encryptedDirs = names.stream().filter(encryptionColumn::getCellData).collect(Collectors.toSet());
		if(encryptedDirs.size() > 0) {
			properties.putUserProperty(Property.ENCRYPTED_DIRS, encryptedDirs);
		} else {
			properties.removeUserProperty(Property.ENCRYPTED_DIRS);
		}

		if(signedDirs.size() > 0) {
			properties.putUserProperty(Property.SIGNED_DIRS, signedDirs);
		} else {
			properties.removeUserProperty(Property.SIGNED_DIRS);
		}

		// Credentials are stored even when no folder is signed; the domain is never validated.
		properties.putUserProperty(Property.SIGN_USERNAME, usernameSignField.getText());
		properties.putUserProperty(Property.SIGN_PASSWORD, passwordSignField.getText());
		properties.putUserProperty(Property.SIGN_DOMAIN, domainSignField.getText());

		String error;
		if((error = scheduleSettingsController.checkAndSaveProperties(properties)) != null) {
			return error;
		}

		// For an existing profile the field is not editable, so this equals the loaded name.
		final String profileName = profileNameField.getText().trim();
		if(profileName.isEmpty() || !FileUtils.checkFsRequirements(profileName)) {
			return "Profilo non valido, il campo non deve essere vuoto o contenere i caratteri \\\\ / * ? \\\" < > |\"";
		}

		Path currentProfileFile = ProfileHelper.getProfileFile(profileType, profileName);
		if(currentProfileFile == null)
			return "Nessun profilo impostato";
		this.profileName = profileName;

		save(properties, currentProfileFile);

		return null;
	}

	private void save(Properties properties, @NonNull Path fileToSave) {
		properties.saveUserProperties(fileToSave);
	}

	private Boolean getSignatureProperty(String value) {
		return properties.getListProperty(Property.SIGNED_DIRS, Collections.emptySet()).contains(value);
	}

	protected Boolean getEncryptionProperty(String value) {
		return properties.getListProperty(Property.ENCRYPTED_DIRS, Collections.emptySet()).contains(value);
	}

	/**
	 * Asks for a password only when no AES_KEY exists; the derived key is stored as hex.
	 * Cancelling or a derivation error sets the box back to false, which fires the listener with
	 * false and so does not prompt again.
	 */
	protected void setEncryptionPassword(SimpleBooleanProperty observable) {
		if(properties.getProperty(Property.AES_KEY, null) == null) {
			final TextInputDialog dialog = new TextInputDialog();
			dialog.setTitle("Richiesta password di cifratura");
			dialog.setHeaderText("Per attivare la cifratura è richiesta una password all'utente,\n"
					+ "questa password non sarà comunicata al server,\n"
					+ "per cui non sarà possibile recuperarla in caso di smarrimento.\n"
					+ "Si consiglia di salvare o segnare la password in un posto sicuro");
			dialog.setContentText("Password:");

			final Optional<String> result = dialog.showAndWait();

			if (result.isPresent()) {
				try {
					String hexKey = Crypto.aes128HexKeyFromString(result.get());
					properties.putUserProperty(Property.AES_KEY, hexKey);
				} catch (UnsupportedEncodingException | InvalidKeyException e) {
					observable.set(false);
				}
			} else {
				observable.set(false);
			}
		}
	}

	@FXML
	public void onBack(ActionEvent e) throws IOException {
		// Leaves without saving; edits in properties are discarded with this controller.
		FxUtils.loadScene(((Node)e.getSource()).getScene(), "/resources/layout/choose_action.fxml");
	}

	@FXML
	public void comboboxValueChanged(ActionEvent event) {
		if(comboBoxArchiveServer.getValue() != null &&
				comboBoxArchiveServer.getValue().equals("Aggiungi") &&
				comboBoxArchiveServer.getSelectionModel().getSelectedIndex() == comboBoxArchiveServer.getItems().size() - 1) {
			// Deferred so the value reset and scene switch happen after the combo finishes
			// handling the current selection event.
			Platform.runLater(() -> {
				comboBoxArchiveServer.setValue(null);
				try {
					addNewArchiveServer((Node) event.getSource());
				} catch (IOException e) {
					log.log(Level.SEVERE, "impossibile caricare un nuovo server", e);
				}
			});
		}
	}

	/**
	 * On return the callback restores this scene and rebuilds the list with "Aggiungi" last; the
	 * value stays null, so the user must pick the new server.
	 */
	private void addNewArchiveServer(Node node) throws IOException {

		log.fine("Adding new archive server");
		FxUtils.loadScene(node.getScene(), "/resources/layout/settings_archive_server.fxml",
				new ArchiveServerSettingsController(ArchiveServerType.fromProfileType(profileType), null, event -> {

					new RestoreSceneAction(node.getScene()).handle(event);

					ArrayList<String> archiveServerList = new ArrayList<>();

					try {
						archiveServerList.addAll(loadArchiveServerNames());
					} catch (IOException e) {
						log.log(Level.SEVERE, "impossibile caricare la lista dei server", e);
					}
					archiveServerList.add("Aggiungi");

					comboBoxArchiveServer.setItems(
							FXCollections.unmodifiableObservableList(FXCollections.observableArrayList(archiveServerList)));

				}));
	}

	@NonNull
	private Set<String> loadArchiveServerNames() throws IOException {
		return ArchiveServerHelper.getServerDescriptions(ArchiveServerType.fromProfileType(profileType));
	}

}
