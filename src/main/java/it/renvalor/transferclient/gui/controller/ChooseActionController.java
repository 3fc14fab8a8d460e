/*
 * Drives the main menu. On load it shows or collapses the CODI column according to the current
 * feature level and starts an update check that changes the update icon and can lead to the update
 * scene. The mail and folder archive buttons open the account list when at least one profile of
 * that type exists, and otherwise open an empty settings form. Decryption asks for a source file,
 * a destination and a password, runs on a worker thread and returns its results to the JavaFX
 * thread through Platform.runLater. The other handlers swap the window's scene to logs, reports,
 * updates, import results or server lists.
 */
package it.renvalor.transferclient.gui.controller;

import it.renvalor.transferclient.compat.Collectors;
import it.renvalor.transferclient.compat.StreamSupport;
import it.renvalor.transferclient.decrypt.DecryptionController;
import it.renvalor.transferclient.event.EndDecypherEvent;
import it.renvalor.transferclient.event.ErrorDecypherEvent;
import it.renvalor.transferclient.event.EventNotifier;
import it.renvalor.transferclient.gui.ArchiveServerType;
import it.renvalor.transferclient.gui.Dialogs;
import it.renvalor.transferclient.gui.ProfileHelper;
import it.renvalor.transferclient.gui.ProfileType;
import it.renvalor.transferclient.gui.RestoreSceneAction;
import it.renvalor.transferclient.gui.UpdateHandler;
import it.renvalor.transferclient.gui.UpdateStateListener;
import it.renvalor.transferclient.gui.unlock.FeatureLevel;
import it.renvalor.transferclient.gui.unlock.UnlockDialog;
import it.renvalor.transferclient.gui.utils.FxUtils;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Control;
import javafx.scene.control.TextInputDialog;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public class ChooseActionController implements Initializable {
	@FXML
	ImageView       updateImageView;
	
	@FXML
	VBox            codiBlock;
	
	@FXML
	ColumnConstraints columnGridConstraints;
	
	@FXML
	GridPane		grid;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		
		// Sets the CODI block's visibility before anything else so the screen first appears in the
		// right layout.
		hideShowFeatures();
		
		// The listener only touches updateImageView; when no update is available the icon is left
		// unchanged.
		new UpdateHandler(new UpdateStateListener() {

			private Logger	log	= Logger.getLogger(getClass().getName());

			@Override
			public void noUpdateAvailable() {
				
			}

			@Override
			public void updateCheckError(Exception e) {
				updateImageView.setImage(new Image("/resources/images/update-error.png"));
			}

			@Override
			public void updateAvailable(URL url) {
				updateImageView.setImage(new Image("/resources/images/update.png"));
				
				
				// Only an OK answer switches to the update scene, and a failure to load it is only
				// logged.
				ButtonType userChoice = Dialogs.confirm("Aggiornamento disponibile", "Una nuova versione è disponibile procedere con il download?")
				                               .get();
				
				if(userChoice == ButtonType.OK) {
					try {
						FxUtils.loadScene(updateImageView.getScene(), 
								"/resources/layout/update.fxml");	
					} catch(IOException e) {
						log.log(Level.SEVERE, "unable to change scene", e);
					}				
				}
				
				
			}

		}).checkForUpdates();
		
	

	}

	@FXML
	public void doCodiMailArchive(MouseEvent event) throws IOException {

		// Unlike the folder handlers, this builds its own loader and puts a new Scene on the
		// window instead of loading into the existing one.
		Stage primaryStage = (Stage) ((Node) event.getSource()).getScene()
		                                                       .getWindow();

		FXMLLoader loader;
		
		// Profile names are read again on every click, so profiles saved since the menu was opened
		// are taken into account.
		if(isCodiMailAccountConfigured()) {
			loader = new FXMLLoader(ChooseActionController.class.getResource("/resources/layout/select_account_to_sync.fxml"));
			loader.setController(new ChooseAccountToSyncController(ProfileType.CODI_EMAIL));
		} else {
			loader = new FXMLLoader(ChooseActionController.class.getResource("/resources/layout/settings_mail_account.fxml"));
			loader.setController(new MailAccountController(ProfileType.CODI_EMAIL, null));
		}
		
		Parent root = (Parent) loader.load();
		primaryStage.setScene(new Scene(root));

		primaryStage.show();
	}

	@FXML
	public void doCodiFolderArchive(MouseEvent event) throws IOException {
		
		// With a CODI archive profile present it opens the account list, otherwise the archive
		// settings form with no profile name.
		if(isCodiArchiveAccountConfigured()) { 
			FxUtils.loadScene(((Node) event.getSource()).getScene(),
					                "/resources/layout/select_account_to_sync.fxml", 
					                new ChooseAccountToSyncController(ProfileType.CODI_ARCHIVE));
		} else {
			FxUtils.loadScene(((Node) event.getSource()).getScene(),
					                "/resources/layout/settings_archive_account.fxml", 
					                new ArchiveAccountSettingsController(ProfileType.CODI_ARCHIVE, null));
		}
	}
	/**
	 * Runs three dialogs in turn (source file, destination, password); cancelling any of them ends
	 * the flow without decrypting.
	 */
	@FXML
	public void doDecrypt(MouseEvent e) {
		// -------- All'inizio chiedo il file da decifrare ----------
		FileChooser fileChooser = new FileChooser();

		// Set extension filter
		FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("File cifrati",
		                                                                        "enc");
		fileChooser.setSelectedExtensionFilter(extFilter);

		fileChooser.setTitle("Scegli il file da decifrare");

		File selectedFile = fileChooser.showOpenDialog(((Node) e.getSource()).getScene()
		                                                               .getWindow());

		if (selectedFile != null) {

			fileChooser = new FileChooser();
			fileChooser.setInitialDirectory(selectedFile.getParentFile());
			fileChooser.setTitle("Scegli dove salvare il file decifrato");

			String name = selectedFile.getName();
			// Strips the four-character .enc suffix for the proposed output name, e.g.
			// report.pdf.enc becomes report.pdf; other names are proposed unchanged.
			if (name.endsWith(".enc")) {
				name = name.substring(0, name.length() - 4);
			}
			fileChooser.setInitialFileName(name);

			File save = fileChooser.showSaveDialog(((Node) e.getSource()).getScene()
			                                                             .getWindow());
			if (save != null) {
				TextInputDialog dialog = new TextInputDialog("<password>");
				dialog.setTitle("Inserisci la password");
				dialog.setHeaderText("Inserisci la password per decifrare il file");
				dialog.setContentText("Password:");

				// The result is empty when the dialog is cancelled, and then no decryption job is
				// started.
				Optional<String> result = dialog.showAndWait();

				// Events arrive from the decryption thread, so every UI action is wrapped in
				// Platform.runLater because JavaFX nodes may only be touched on the FX thread. On
				// success the decrypted file is opened with the desktop's default application.
				EventNotifier notifier = EventNotifier.from(event -> {
					if ((event instanceof EndDecypherEvent)) {
						Platform.runLater(() -> {
							try {
								Desktop.getDesktop()
								       .open(((EndDecypherEvent) event).getDestination());
							} catch (IOException ex) {
								Dialogs.error("impossibile aprire il file: " + ((EndDecypherEvent) event).getDestination(),
								              ex);
							}
						});

					} else if (event instanceof ErrorDecypherEvent) {
						Platform.runLater(() -> Dialogs.error(String.format("Decifratura fallita. Causa: %s",
						                                                    ((ErrorDecypherEvent) event).getMessage())));
					}
				});

				result.ifPresent(value -> {
					// -------- Uso un executor per non bloccare UI thread
					// ---------
					ExecutorService executor = Executors.newFixedThreadPool(1);

					executor.execute(() -> new DecryptionController(notifier).doJob(selectedFile,
					                                                                save,
					                                                                value));

					executor.shutdown();

				});
			}
		}

	}
	
	/**
	 * Each of these checks is true once at least one profile of its type exists; an IOException
	 * while listing profiles propagates to the calling handler.
	 */
	private boolean isCodiMailAccountConfigured() throws IOException {
		return ProfileHelper.getProfileNames(ProfileType.CODI_EMAIL).size() > 0;
	}
	
	private boolean isDhMailAccountConfigured() throws IOException {
		return ProfileHelper.getProfileNames(ProfileType.DH_EMAIL).size() > 0;
	}
	
	private boolean isDhArchiveAccountConfigured() throws IOException {
		return ProfileHelper.getProfileNames(ProfileType.DH_ARCHIVE).size() > 0;
	}
	
	private boolean isCodiArchiveAccountConfigured() throws IOException {
		return ProfileHelper.getProfileNames(ProfileType.CODI_ARCHIVE).size() > 0;
	}

	@FXML
	public void openPendingReports(MouseEvent event) throws IOException {
		FxUtils.loadScene(((Control) event.getSource()).getScene(),
		                  "/resources/layout/reports.fxml");
	}
	
	@FXML
	public void openAbout(MouseEvent event) throws IOException {
		FxUtils.openAbout(getClass());
	}

	/**
	 * Follows the same pattern as the CODI mail handler, but for the DH email profile type.
	 */
	@FXML
	public void doDhMailArchive(MouseEvent event) throws IOException {
		Stage primaryStage = (Stage) ((Node) event.getSource()).getScene()
		                                                       .getWindow();
		
		FXMLLoader loader;
		
		if(isDhMailAccountConfigured()) {
			loader = new FXMLLoader(ChooseActionController.class.getResource("/resources/layout/select_account_to_sync.fxml"));
			loader.setController(new ChooseAccountToSyncController(ProfileType.DH_EMAIL));
		} else {
			loader = new FXMLLoader(ChooseActionController.class.getResource("/resources/layout/settings_mail_account.fxml"));
			loader.setController(new MailAccountController(ProfileType.DH_EMAIL, null));
		}
		
		Parent root = (Parent) loader.load();
		primaryStage.setScene(new Scene(root));

		primaryStage.show();
	}

	@FXML
	public void doDhFolderArchive(MouseEvent event) throws IOException {
		// Opens the DH account list, or the Digital Hub settings form with no profile name when no
		// DH archive profile exists yet.
		if(isDhArchiveAccountConfigured()) {
			FxUtils.loadScene(((Node) event.getSource()).getScene(),
	                        "/resources/layout/select_account_to_sync.fxml",
	                        new ChooseAccountToSyncController(ProfileType.DH_ARCHIVE));			
		} else {
			FxUtils.loadScene(((Node) event.getSource()).getScene(),
					         "/resources/layout/settings_digital_hub_account.fxml",
			                 new DigitalHubAccountSettingsController(ProfileType.DH_ARCHIVE, null));
		}
	}

	@FXML
	public void showLogs(MouseEvent event) throws IOException {
		// Collects every profile type's log folder into a set, so types that share a folder pass
		// it to the log list only once.
		FxUtils.loadScene(((Node) event.getSource()).getScene(),
		                  "/resources/layout/log_list.fxml",
		                  new LogListController(StreamSupport.stream(ProfileType.values())
		                                                    .map(ProfileType::getLogFolder)
		                                                    .collect(Collectors.toSet())
		                                                    .toArray(new Path[0])));
	}

	@FXML
	public void openUpdate(MouseEvent event) throws IOException {
		FxUtils.loadScene(((Node) event.getSource()).getScene(),
                          "/resources/layout/update.fxml");		
	}
	
	@FXML
	public void showImportResults(MouseEvent event) throws IOException {
		FxUtils.loadScene(((Node) event.getSource()).getScene(),
                          "/resources/layout/import_result_list.fxml");		
	}
	
	@FXML
	public void doOpenCodiServers(MouseEvent event) throws IOException {
		FxUtils.loadScene(((Node) event.getSource()).getScene(),
                 "/resources/layout/archive_server_list.fxml", new ArchiveServersController(ArchiveServerType.CODI, new RestoreSceneAction(((Node) event.getSource()).getScene()))); 
	}
	
	@FXML
	public void doOpenDhServers(MouseEvent event) throws IOException {
		FxUtils.loadScene(((Node) event.getSource()).getScene(),
                 "/resources/layout/archive_server_list.fxml", new ArchiveServersController(ArchiveServerType.DH, new RestoreSceneAction(((Node) event.getSource()).getScene()))); 
	}
	
	@FXML
	public void openPasswordDialog(MouseEvent event) {

		// On a successful unlock it re-applies the feature level, so the CODI block can appear
		// without reloading the scene.
		new UnlockDialog().showAndRunOnSuccess(this::hideShowFeatures);
	}
	
	/**
	 * When there is no current feature level, or it is anything other than CODI, the CODI features
	 * are locked.
	 */
	private void hideShowFeatures() {
		FeatureLevel.getCurrent()
		            .ifPresentOrElse(feature -> {
			                             if (feature.equals(FeatureLevel.CODI)) {
				                             unlockCodiFeatures();
			                             } else {
				                             lockCodiFeatures();
			                             }
		                             }, this::lockCodiFeatures);		
	}
	
	/**
	 * Hiding alone would keep the block's layout space, so its column is also shrunk to zero width
	 * and the grid gap removed, letting the other columns take the room.
	 */
	private void lockCodiFeatures() {
		codiBlock.setVisible(false);
		columnGridConstraints.setMaxWidth(0);
		columnGridConstraints.setPrefWidth(0);
		grid.setHgap(0);
	}
	
	/**
	 * Restores the computed column sizes and a 40-pixel gap; these values must mirror what
	 * lockCodiFeatures zeroes out.
	 */
	private void unlockCodiFeatures() {
		codiBlock.setVisible(true);
		columnGridConstraints.setMaxWidth(Region.USE_COMPUTED_SIZE);
		columnGridConstraints.setPrefWidth(Region.USE_COMPUTED_SIZE);
		grid.setHgap(40);
	}
}
