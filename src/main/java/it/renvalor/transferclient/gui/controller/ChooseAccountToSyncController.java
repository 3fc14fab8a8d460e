/*
 * Fills a table with the saved profiles of one profile type, showing each profile's name, the time
 * of its newest log file and the archive server read from the profile itself. A context menu on
 * the table adds, edits or removes profiles, and a row's controls column is drawn by a dedicated
 * action cell. The profile type given to the constructor decides which profiles are listed, which
 * log folder is scanned and which settings scene the edit and new actions open. All column setup
 * happens in initialize, after the FXML loader has injected the table and column fields.
 */
package it.renvalor.transferclient.gui.controller;

import it.renvalor.transferclient.gui.ArchiveServerType;
import it.renvalor.transferclient.gui.Dialogs;
import it.renvalor.transferclient.gui.ProfileActionTableCell;
import it.renvalor.transferclient.gui.ProfileHelper;
import it.renvalor.transferclient.gui.ProfileType;
import it.renvalor.transferclient.gui.RestoreSceneAction;
import it.renvalor.transferclient.gui.utils.FxUtils;
import it.renvalor.transferclient.gui.utils.TableUtils;
import it.renvalor.transferclient.properties.Properties;
import it.renvalor.transferclient.properties.Property;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseEvent;

public class ChooseAccountToSyncController implements Initializable {

	private final Logger			 log						= Logger.getLogger(getClass()
																				 .getName());

	@FXML
	TableView<String>	 			 accountTable;

	@FXML
	TableColumn<String, String> 	 accountNameColumn;

	@FXML
	TableColumn<String, String>		 lastSyncColumn;
	
	@FXML
	TableColumn<String, String>      menuHeaderColumn;

	@FXML
	TableColumn<String, String>   	 controlsColumn;

	@FXML
	TableColumn<String, String>      archiveServerNameColumn;

	/**
	 * Fixed at construction; every column factory and action reads it, so one controller instance
	 * only ever shows profiles of this one type.
	 */
	private ProfileType 			 profileType;

	public ChooseAccountToSyncController(ProfileType profileType) {
		this.profileType = profileType;
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {

		// If listing the profiles fails, none of the columns, cell factories or the context menu
		// below get set up; the error is only logged and shown in a dialog.
		try {

			Set<String> profiles = ProfileHelper.getProfileNames(profileType);

			accountTable.setItems(FXCollections.observableArrayList(profiles));

			// Table items are bare profile name strings, so each column derives its value from the
			// name alone.
			accountNameColumn.setCellValueFactory(profileName ->
			                                     (ObservableValue<String>) new ReadOnlyObjectWrapper<String>(profileName.getValue()));
			
			// data ricavata dal prefisso (timestamp) del file di log piu' recente del profilo
			lastSyncColumn.setCellValueFactory(profileName -> {

				// This factory runs for each row the table asks to show, walking the log folder
				// every time; a missing folder yields null, which leaves the cell empty.
				Path logFolder = profileType.getLogFolder();

				if (!Files.exists(logFolder)) {
					return null;
				}

				// Files.walk also descends into subfolders and is closed by the
				// try-with-resources. The filter compares the text after the first underscore, so
				// 1700000000000_acme.log matches profile acme, and profile a_b still matches
				// 1700000000000_a_b.log.
				try (Stream<Path> files = Files.walk(logFolder)) {
					// Keeps the newest of this profile's logs, "<epoch millis>_<profile>.log".
					Optional<Path> filename = files.filter(f -> f.getFileName().toString()
					        .substring(f.getFileName().toString().indexOf("_") + 1).equals(profileName.getValue() + ".log"))
					        .reduce((entry,
                                                            selected) -> {
						if (!entry.getFileName()
						          .toString()
						          .contains(profileName.getValue())) {
							return selected;
						}
						if (selected == null) {
							return entry;
						}

						// The text before the first underscore must be a decimal count of
						// milliseconds since the epoch; only IOException is caught here, so other
						// parse failures are not handled in this factory.
						String beginFilename = entry.getFileName()
						                            .toString()
						                            .substring(0, entry.getFileName()
						                                               .toString()
						                                               .indexOf("_"));

						Date date1 = new Date(Long.parseLong(beginFilename));

						String oldBeginFilename = selected.getFileName()
						                                  .toString()
						                                  .substring(0, selected.getFileName()
						                                                        .toString()
						                                                        .indexOf("_"));

						Date oldDate = new Date(Long.parseLong(oldBeginFilename));

						// A strictly newer entry replaces the kept one and ties keep the earlier
						// pick, e.g. comparing 1000_acme.log with 2000_acme.log keeps the 2000
						// file.
						if (oldDate.before(date1)) {
							return entry;
						} else {
							return selected;
						}

					});

					if (filename.isPresent()) {
						String beginFilename = filename.get()
						                               .getFileName()
						                               .toString()
						                               .substring(0, filename.get()
						                                                     .getFileName()
						                                                     .toString()
						                                                     .indexOf("_"));

						// The date is formatted in the JVM's default time zone, e.g. as 14/11/2023
						// 22:13:20 for a prefix of 1700000000000 in UTC.
						Date date = new Date(Long.parseLong(beginFilename));

						return new ReadOnlyStringWrapper(String.format(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss"	).format(date)));
					}
				} catch (IOException e) {
					// A failed walk is only logged, so the row still appears with an empty
					// last-sync cell.
					log.log(Level.SEVERE,
					        "unable to load lastsync date: " + profileName.getValue(),
					        e);
				}

				return null;
			});

			// Each cell reads its profile file again; a failed read shows an error dialog per
			// affected row and leaves that cell empty.
			archiveServerNameColumn.setCellValueFactory(profileName -> {
				Properties properties;
				try {
					properties = new Properties(ProfileHelper.loadProfile(profileType,
					                                                      profileName.getValue()));

				} catch (IOException e) {
					log.log(Level.SEVERE,
					        "unable to load profile: " + profileName.getValue(),
					        e);
					Dialogs.error("impossibile caricare il profilo " + profileName.getValue(),
					              e);
					return null;
				}
				
			return (ObservableValue<String>)  new ReadOnlyObjectWrapper<String>(properties.getProperty(Property.ARCHIVE_SERVER));
				
			});

			// The controls column also carries the profile name, and ProfileActionTableCell
			// renders it using the same profile type.
			controlsColumn.setCellValueFactory(profileName -> (ObservableValue<String>) new ReadOnlyObjectWrapper<String>(profileName.getValue()));
			
			controlsColumn.setCellFactory(tableColumn -> new ProfileActionTableCell(profileType));

			TableUtils.disableColumnDrag(accountTable);
			
			// The three handlers are passed in the order new, edit, remove.
			ContextMenu contextMenu = TableUtils.createContextMenu(ev -> newAccount(),
			                                                       ev -> editSelectedAccount(),
			                                                       ev -> removeSelectedAccount());
			
			TableUtils.addContextMenu(accountTable, menuHeaderColumn, contextMenu);

		} catch (IOException e) {
			log.log(Level.SEVERE, "unable to load profiles", e);
			Dialogs.error("impossibile caricare i profili", e);
			
		}
	}

	/**
	 * With no row selected it shows an information alert that does not block; otherwise it asks
	 * for confirmation first. A failed delete leaves the row in the table.
	 */
	private void removeSelectedAccount() {
		String item = accountTable.getSelectionModel().getSelectedItem();
		
		if(item == null) {
			
			Alert alert = new Alert(AlertType.INFORMATION);
			alert.setTitle("Nessun account selezionato");
			alert.setHeaderText(null);
			alert.setContentText("Nessun account selezionato");

			alert.show();
		} else {
			
			if(confirmRemoveAccount(item)) {
				try {
					removeAccount(item);
				} catch (IOException e) {
					log.log(Level.SEVERE, "Impossibile rimuovere l'account", e);
					Dialogs.error("Impossibile rimuovere l'account", e);
				}
			}
		}
	}

	private boolean confirmRemoveAccount(String item) {
		Alert alert = new Alert(AlertType.CONFIRMATION);
		alert.setTitle("Rimozione account");
		alert.setHeaderText("Rimozione account");
		alert.setContentText("Sei sicuro di voler rimuovere l'account " + item +"?");

		// showAndWait blocks until the dialog closes, and only the OK button counts as consent.
		Optional<ButtonType> result = alert.showAndWait();
		if (result.get() == ButtonType.OK){
		    return true;
		} else {
			return false;
		}
	}

	/**
	 * The file is deleted before the row is removed, so if the delete throws, the table still
	 * lists the profile that is still on disk.
	 */
	private void removeAccount(String item) throws IOException {
		Files.delete(ProfileHelper.getProfileFile(profileType, item));
		
		accountTable.getItems().remove(item);
		
	}

	/**
	 * Uses the same no-selection alert as removal before opening the settings scene for the
	 * selected profile.
	 */
	private void editSelectedAccount() {
		
		String item = accountTable.getSelectionModel().getSelectedItem();
		
		if(item == null) {
			
			Alert alert = new Alert(AlertType.INFORMATION);
			alert.setTitle("Nessun account selezionato");
			alert.setHeaderText(null);
			alert.setContentText("Nessun account selezionato");

			alert.show();
		} else {
			editAccount(item);
		}
		
	}

	/**
	 * Opens the settings scene with a null profile name in place of an existing one.
	 */
	private void newAccount() {
		editAccount(null);
	}

	/**
	 * Maps the profile type to its settings layout and controller; both email types share the mail
	 * account scene and controller.
	 */
	private void editAccount(String profile) {
		
		try {
		
			String sceneResource = null;
			Object controller = null;
			
			switch (profileType) {
				case CODI_ARCHIVE: {
					sceneResource = "/resources/layout/settings_archive_account.fxml";
					controller = new ArchiveAccountSettingsController(profileType, profile);
					break;
				}
				
				case DH_ARCHIVE: {
					sceneResource = "/resources/layout/settings_digital_hub_account.fxml";
					controller = new DigitalHubAccountSettingsController(profileType, profile);
					
					break;
				}
				
				case CODI_EMAIL:
				case DH_EMAIL: {

					sceneResource = "/resources/layout/settings_mail_account.fxml";
					controller = new MailAccountController(profileType, profile);
				}
				
				default: 
					break;
			}
			
			// Any other profile type leaves the layout unset, and the IOException thrown here is
			// caught below and only logged, so the screen does not change.
			if(sceneResource == null) {
				throw new IOException("profilo non gestito : " +	profileType);
			}
			
			FxUtils.loadScene(accountTable.getScene(), sceneResource, controller);
			
		} catch (IOException e) {
			log.log(Level.SEVERE, "unable to create account", e);
		}
	}

	/**
	 * Opens the archive server list for the server type that matches this profile type, handing it
	 * a RestoreSceneAction built from the current scene.
	 */
	@FXML
	public void openArchiveSettings(MouseEvent ev) throws IOException {
		FxUtils.loadScene(((Node) ev.getSource()).getScene(),
		                  "/resources/layout/archive_server_list.fxml",
		                  new ArchiveServersController(ArchiveServerType.fromProfileType(profileType),
		                                               new RestoreSceneAction(((Node) ev.getSource()).getScene())));
	}

	/**
	 * Replaces this screen with the main action menu.
	 */
	@FXML
	public void back(ActionEvent ev) throws IOException {
		FxUtils.loadScene(((Node) ev.getSource()).getScene(),
		                  "/resources/layout/choose_action.fxml");
	}
}
