/*
 * Lists the archive servers of one type in a table and handles add, edit and remove through FXML
 * actions and a table context menu. Names come from ArchiveServerHelper.getServerDescriptions. Add
 * and edit swap in the settings form, whose back action restores this scene and reloads the list.
 * Removal is refused while any profile of any ProfileType points at the server through
 * ARCHIVE_SERVER; otherwise the user must confirm before the server file is deleted.
 */
package it.renvalor.transferclient.gui.controller;

import it.renvalor.transferclient.gui.ArchiveServerHelper;
import it.renvalor.transferclient.gui.ArchiveServerType;
import it.renvalor.transferclient.gui.Dialogs;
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
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

public class ArchiveServersController implements Initializable {

	private ArchiveServerType archiveServerType;

	@FXML
	TableColumn<String, String> archiveServerNameColumn;

	@FXML
	TableView<String> table;

	@FXML
	TableColumn<String, String> menuHeaderCol;

	/**
	 * Backing list of the table. loadServers rebuilds it and removeArchiveServer(String) drops
	 * single entries.
	 */
	private final ObservableList<String> names = FXCollections.observableArrayList();

	private final Logger log = Logger.getLogger(getClass().getName());

	private EventHandler<ActionEvent> backAction;

	public ArchiveServersController(ArchiveServerType archiveServerType, EventHandler<ActionEvent> backAction) {
		this.archiveServerType = archiveServerType;
		this.backAction = backAction;

	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		table.setEditable(true);
		table.setItems(names);
		// Each row is just the server description string, shown as is.
		archiveServerNameColumn.setCellValueFactory(param -> new ReadOnlyObjectWrapper<>(param.getValue()));
		loadServers();
		TableUtils.disableColumnDrag(table);
		// EventHandler cannot throw checked exceptions, so each menu action wraps IOException and
		// only logs it.
		ContextMenu contextMenu = TableUtils.createContextMenu(ev -> {
			try {
				addArchiveServer();
			} catch (IOException e) {
				log.log(Level.SEVERE, "unable to handle action", e);
			}
		}, (ev) -> {
			try {
				editArchiveServer();
			} catch (IOException e) {
				log.log(Level.SEVERE, "unable to handle action", e);
			}
		}, ev -> {
			try {
				removeArchiveServer();
			} catch (IOException e) {
				log.log(Level.SEVERE, "unable to handle action", e);
			}
		});
		TableUtils.addContextMenu(table, menuHeaderCol, contextMenu);
	}

	private void loadServers() {
		// Cleared first so a reload after editing replaces the entries rather than appending
		// duplicates; if reading fails the table stays empty.
		names.clear();
		try {
			Set<String> descriptions = ArchiveServerHelper.getServerDescriptions(archiveServerType);
			if (descriptions != null) {
				names.addAll(descriptions);
			}
		} catch (IOException e) {
			log.log(Level.SEVERE, "Impossibile caricare i server per : " + archiveServerType, e);
		}
	}

	@FXML
	public void addArchiveServer() throws IOException {
		// A null description opens the settings form in create mode.
		editArchiveServer((String) null);
	}

	@FXML
	public void removeArchiveServer() throws IOException {

		String item = table.getSelectionModel().getSelectedItem();
		if (item == null) {
			Alert alert = new Alert(AlertType.INFORMATION);
			alert.setTitle("Nessun server di archivio selezionato");
			alert.setHeaderText(null);
			alert.setContentText("Nessun server di archivio selezionato");
			alert.show();
		} else {
			String account;
			// The in-use check comes before the confirmation, so a referenced server is never
			// offered for deletion; the message names the first matching profile.
			if ((account = isArchiveServerInUse(item)) != null) {
				Alert alert = new Alert(AlertType.INFORMATION);
				alert.setTitle("Impossibile rimuovere il server di archivio");
				alert.setHeaderText(null);
				alert.setContentText("Il server di archivio è utilizzato nell'account: " + account);
				alert.show();
			} else if (confirmRemoveArchiveServer(item)) {
				try {
					removeArchiveServer(item);
				} catch (IOException e) {
					log.log(Level.SEVERE, "Impossibile rimuovere il server di archivio", e);
					Dialogs.error("Impossibile rimuovere il server di archivio", e);
				}
			}
		}
	}

	/**
	 * Loads every profile of every ProfileType and returns the name of the first whose
	 * ARCHIVE_SERVER equals item exactly, or null if none does. An IOException on any profile
	 * propagates and aborts the removal.
	 */
	private String isArchiveServerInUse(String item) throws IOException {
		for (ProfileType type : ProfileType.values()) {
			for (String name : ProfileHelper.getProfileNames(type)) {
				Properties properties = new Properties(ProfileHelper.loadProfile(type, name));
				System.out.println(properties.getProperty(Property.ARCHIVE_SERVER));
				if (item.equals(properties.getProperty(Property.ARCHIVE_SERVER))) {
					return name;
				}
			}
		}
		return null;
	}

	private boolean confirmRemoveArchiveServer(String item) throws IOException {
		Alert alert = new Alert(AlertType.CONFIRMATION);
		alert.setTitle("Rimozione server di archivio");
		alert.setHeaderText("Rimozione server di archivio");
		alert.setContentText("Sei sicuro di voler rimuovere il server di archivio " + item + "?");
		Optional<ButtonType> result = alert.showAndWait();
		// Only OK confirms; any other button returns false.
		if (result.get() == ButtonType.OK) {
			return true;
		} else {
			return false;
		}
	}

	private void removeArchiveServer(String item) throws IOException {
		// The file is deleted before the list is updated, so if the delete throws, the row stays
		// visible.
		Files.delete(ArchiveServerHelper.getServerFile(archiveServerType, item));
		names.remove(item);

	}

	@FXML
	public void editArchiveServer() throws IOException {
		String item = table.getSelectionModel().getSelectedItem();
		if (item == null) {
			Alert alert = new Alert(AlertType.INFORMATION);
			alert.setTitle("Nessun server di archivio selezionato");
			alert.setHeaderText(null);
			alert.setContentText("Nessun server di archivio selezionato");
			alert.show();
		} else {
			editArchiveServer(item);
		}

	}

	/**
	 * A new settings controller is built for each edit. Its back action restores the previous
	 * scene and then reloads the list, so added servers appear.
	 */
	private void editArchiveServer(String item) throws IOException {
		FxUtils.loadScene(table.getScene(), "/resources/layout/settings_archive_server.fxml",
				new ArchiveServerSettingsController(archiveServerType, item, ev -> {
					new RestoreSceneAction(table.getScene()).handle(ev);
					loadServers(); // refresh
				}));
	}

	@FXML
	public void back(ActionEvent event) {
		// With a null backAction, back does nothing.
		if (backAction != null)
			backAction.handle(event);
	}

}
