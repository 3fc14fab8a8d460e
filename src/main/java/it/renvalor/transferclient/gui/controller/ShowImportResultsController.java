/*
 * Pages through the regular files in the download folder of a DH_ARCHIVE profile, ten per page,
 * newest first. initialize fills the profile combo box and calls onProfileChanged, which reads the
 * folder into currentDirectory and rebuilds the Pagination. The page factory lists the folder
 * again for each page, and clicking an entry replaces the scene with the import result view for
 * that file. With no profiles the view shows an error and returns to the action choice scene.
 */
package it.renvalor.transferclient.gui.controller;

import it.renvalor.transferclient.exception.MissingPropertyException;
import it.renvalor.transferclient.gui.Dialogs;
import it.renvalor.transferclient.gui.ProfileHelper;
import it.renvalor.transferclient.gui.ProfileType;
import it.renvalor.transferclient.gui.RestoreSceneAction;
import it.renvalor.transferclient.gui.utils.FxUtils;
import it.renvalor.transferclient.properties.Properties;
import it.renvalor.transferclient.properties.Property;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Pagination;
import javafx.scene.control.Separator;
import javafx.scene.layout.VBox;

public class ShowImportResultsController implements Initializable {
	@FXML ComboBox<String> profileComboBox;
	@FXML Pagination filePagination;
	
	private Logger log = Logger.getLogger(getClass().getName());
	/**
	 * Folder of the selected profile; set by onProfileChanged and read by countFiles and
	 * createPage.
	 */
	private String currentDirectory;
	
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		try {
			Set<String> profiles = ProfileHelper.getProfileNames(ProfileType.DH_ARCHIVE);
			
			// Returning here skips the setup below, so the combo box stays empty.
			if(profiles.isEmpty()) {
				Dialogs.error("Nessun profilo di import per digital hub impostato.");
				// The view is not in its scene yet: go back once it is.
				Platform.runLater(() -> {
					try {
						back();
					} catch (IOException e) {
						log.log(Level.SEVERE, "impossibile tornare alla scelta delle azioni", e);
					}
				});
				return;
			}
			
			// Profiles appear in the Set's iteration order, and the first one is selected before
			// the pages are built.
			profileComboBox.setItems(FXCollections.unmodifiableObservableList(FXCollections.observableArrayList(profiles)));				
			profileComboBox.setValue(profiles.iterator().next());
			onProfileChanged(null);
		} catch (IOException e) {
			// Failures are only logged; the pagination keeps its FXML state.
			log.log(Level.SEVERE, "impossibile inizializzare i profili", e);
		} catch (MissingPropertyException e) {
			log.log(Level.SEVERE, "impossibile inizializzare i profili", e);
		}
	}
	
	private void back() throws IOException {
		FxUtils.loadScene(profileComboBox.getScene(), "/resources/layout/choose_action.fxml");
	}
	
	@FXML
	public void onProfileChanged(ActionEvent event) throws IOException, MissingPropertyException {
		Properties properties = new Properties(ProfileHelper.loadProfile(ProfileType.DH_ARCHIVE, profileComboBox.getValue()));
		// Throws MissingPropertyException when the profile has no download folder, before the
		// pagination is touched.
		currentDirectory = properties.getPropertyOrThrow(Property.SFTP_DOWNLOAD_OUTPUT_FOLDER);
		
		// Example: 23 regular files give ceil(23 / 10) = 3 pages. An empty directory gives 0 pages.
		filePagination.setPageCount(countFiles());
		filePagination.setPageFactory(pageIndex -> createPage(pageIndex));
		filePagination.setCurrentPageIndex(0);
	}
	
	private int countFiles() throws IOException {
		try(Stream<Path> files = Files.list(Paths.get(currentDirectory))) {
			// Directories and other non-regular entries are not counted, matching the filter in
			// createPage.
			return (int) Math.ceil((double)files.filter(file -> Files.isRegularFile(file)).count() / (double)itemsPerPage());
		}
	}
	
	private Node createPage(Integer pageIndex) {
		VBox box = new VBox(5);
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
		
		// The listing is sorted before skip and limit so each page is a fixed slice: page index 2
		// shows the 21st to 30th files in sorted order.
		try (Stream<Path> listing = Files.list(Paths.get(currentDirectory))) {			
			listing
				.filter(file -> Files.isRegularFile(file))
				.sorted(this::compareByLastModifiedDateAndName)
				.skip(pageIndex * itemsPerPage())
				.limit(itemsPerPage()).forEach(item -> {
					VBox element = new VBox();
					
					try {
						// The label shows the last-modified time in the system zone followed by
						// the file name; a file whose time cannot be read is left off the page.
						Label text = new Label("["+LocalDateTime.ofInstant(Files.getLastModifiedTime(item).toInstant(), ZoneId.systemDefault()).format(formatter)+"] "+item.getFileName().toString());
						text.setPadding(new Insets(5));
						text.setOnMouseClicked(event -> openItem(item));
						Separator separator = new Separator();
						
						element.getChildren().addAll(text, separator);
						box.getChildren().add(element);
					} catch (IOException e) {
						log.log(Level.SEVERE, "Impossibile leggere la data del file", e);
					}
				});
		} catch (IOException e) {
			// A failed listing gives an empty page plus an error dialog.
			Dialogs.error("Impossibile listare i files nella directory", e);
		}
		
		return box;
	}
	
	private void openItem(Path fileToOpen) {
		try {
			// The current scene is wrapped in RestoreSceneAction and passed to
			// ImportResultController together with the file.
			FxUtils.loadScene(filePagination.getScene(),
				"/resources/layout/import_result_content.fxml",
				new ImportResultController(fileToOpen, new RestoreSceneAction(filePagination.getScene())));
		} catch (IOException e) {
			log.log(Level.SEVERE, "impossibile visualizzare il file", e);
			Dialogs.error("impossibile visualizzare il file");
		}
	}

	private int compareByLastModifiedDateAndName(Path o1, Path o2) {
		try {
			// The arguments are reversed so newer files sort first; equal times fall back to
			// ascending file name, so two files from the same second show as a.txt before b.txt.
			int compare = Files.getLastModifiedTime(o2).compareTo(Files.getLastModifiedTime(o1));

			if(compare != 0) return compare;
			
			return o1.getFileName().toString().compareTo(o2.getFileName().toString());
		} catch (IOException ex) {
			// An unreadable time makes the pair compare as equal.
			log.log(Level.SEVERE, "impossibile ordinare la directory", ex);
		}
		
		return 0;
	}
	
	private int itemsPerPage() {
		// Shared by countFiles and createPage, so changing it changes both the page count and the
		// slice size.
		return 10;
	}
	
    @FXML
    public void onBack(ActionEvent event) throws IOException{
    	back();
    }
}
