/*
 * Edits the settings of one transfer profile: a source folder, a folder for downloaded results and
 * an archive server, plus an embedded schedule form loaded from a second FXML layout. initialize
 * fills the server combo box with the stored server names followed by the "Aggiungi" entry, then
 * initWithProfile loads the profile's properties (or an empty set for a new profile) into the
 * fields. The same Properties object is handed to DigitalHubScheduleSettingsController, so both
 * forms write into one set that onSave validates and writes to the profile file before
 * rescheduling. Picking "Aggiungi" switches to the archive server editor, whose callback returns
 * here and rebuilds the server list.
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
import it.renvalor.transferclient.properties.Properties;
import it.renvalor.transferclient.properties.Property;
import it.renvalor.transferclient.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;

import org.eclipse.jdt.annotation.NonNull;

public class DigitalHubAccountSettingsController implements Initializable {

    /**
     * Created in initWithProfile and shared with scheduleSettingsController; both controllers put
     * their user properties into this one object before it is saved.
     */
    private Properties properties;
    private Logger log = Logger.getLogger(getClass().getName());

    @FXML
    TextField profileNameField;

    @FXML
    ComboBox<String> comboBoxArchiveServer;

    /**
     * Null means a new profile is being created; checkAndSaveProperties replaces it with the saved
     * name so onSave reschedules under that name.
     */
    private String profileName;
    private ProfileType profileType;
    private DigitalHubScheduleSettingsController scheduleSettingsController;

    @FXML
    VBox vBoxSettings;

    @FXML
    TextField srcFolderTextField;

    @FXML
    TextField dstFolderTextField;

    /**
     * The controller is built by hand and set on the loader, so it receives its arguments here;
     * pass a null profileName to create a new profile.
     */
    public DigitalHubAccountSettingsController(ProfileType profileType, String profileName) {
        this.profileName = profileName;
        this.profileType = profileType;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        // If the server names cannot be read, the error is only logged and the list still gets the
        // "Aggiungi" entry, so the combo box is never left empty.
        ArrayList<String> archiveServerList = new ArrayList<>();
        try {
            archiveServerList.addAll(loadArchiveServerNames());
        } catch(IOException e){
            log.log(Level.SEVERE, "impossibile caricare la lista dei server", e);
        }

        // "Aggiungi" must stay the last item: comboboxValueChanged compares the selected index
        // with size-1 to recognise it.
        archiveServerList.add("Aggiungi");

        comboBoxArchiveServer.setItems(FXCollections.unmodifiableObservableList(FXCollections.observableArrayList(archiveServerList)));

        initWithProfile(profileName);

    }

    private void initWithProfile(String profileName){
        // Se è stato lanciato con un parametro significa che è stato selezionato
        // un profilo esistente da modificare,
        // altrimenti si tratta della creazione di un nuovo profilo
        if (profileName != null) {
            // Profilo esistente
            profileNameField.setText(profileName);
            // The file to write is derived from this field's text, so keeping it read-only makes
            // saving an existing profile overwrite its own file.
            profileNameField.setEditable(false);
            try {
                properties = new Properties(ProfileHelper.loadProfile(profileType, profileName));
            } catch (IOException e) {
                this.log.log(Level.SEVERE, "Impossibile inizializzare il profilo: " + profileName, e);
                Dialogs.error("Impossibile caricare il profilo: " + profileName, e);
                // Initialisation cannot continue without the profile, so after the dialog the
                // exception aborts initialize.
                throw new IllegalStateException();
            }
        } else {
            // Nessun profilo specificato, inizializzo un set di proprietà vuoto
            properties = new Properties(null);
        }

        // DIRECTORY_LIST holds semicolon-separated folders and only the first is shown; for
        // "C:\a;C:\b" the field gets "C:\a".
        properties.ifProperty(Property.DIRECTORY_LIST, listString -> {
                    String[] split = listString.split(";");
                    srcFolderTextField.setText(split[0]);
                });
        properties.ifProperty(Property.SFTP_DOWNLOAD_OUTPUT_FOLDER, dstFolderTextField::setText);
        properties.ifProperty(Property.ARCHIVE_SERVER, comboBoxArchiveServer::setValue);

        FXMLLoader loader = new FXMLLoader(getClass().getResource("/resources/layout/schedule_dh_settings.fxml"));

        // Must come after properties is assigned, because the schedule controller reads its stored
        // values from this object when its own initialize runs during loader.load().
        scheduleSettingsController = new DigitalHubScheduleSettingsController(this.properties);
        loader.setController(scheduleSettingsController);

        try {
            Parent root = loader.load();
            vBoxSettings.getChildren().add(root);
        } catch (IOException e) {
            this.log.log(Level.SEVERE, "impossibile caricare le opzioni di schedulazione", e);
            Dialogs.error("impossibile caricare le opzioni di schedulazione", e);
        }

    }

    /**
     * Returns an empty Optional when the user cancels; vBoxSettings must already be in a shown
     * scene to supply the owner window.
     */
    private Optional<File> openDirectoryDialog(String title) {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle(title);
        File selectedDirectory = chooser.showDialog(vBoxSettings.getScene().getWindow());
        return Optional.ofNullable(selectedDirectory);
    }

    @FXML
    public void onSave(ActionEvent event) throws IOException {

        // A non-null message means nothing was written; the message is shown and the method stops
        // before rescheduling or leaving the page.
        String error = checkAndSaveProperties();

        if( error != null ) {
            Dialogs.info( "Errore nel salvataggio impostazioni", error );
            return;
        }

        try {
            // A scheduling failure is logged and reported, but the user still moves on to the
            // account list.
            SchedulerHandler.reschedule(profileType, profileName);
        } catch(IOException e){
            log.log(Level.SEVERE, "impossibile schedulare", e);
            Dialogs.error( "impossibile schedulare", e );
        }

        FxUtils.loadScene(((Node) event.getSource()).getScene(), "/resources/layout/select_account_to_sync.fxml", new ChooseAccountToSyncController(profileType));
    }


    /**
     * Returns null on success or the first error message. The checks run in a fixed order, and the
     * properties are updated in memory before the name check, so a rejected name leaves them
     * changed but unsaved.
     */
    private String checkAndSaveProperties(){

        if(srcFolderTextField.getText() == null
                || srcFolderTextField.getText().trim().isEmpty()){
            return "Non sono state impostate directories di lavoro";
        }

        if(dstFolderTextField.getText() == null
                || dstFolderTextField.getText().trim().isEmpty()){
            return "Non è stata impostatata una cartella per il download degli esiti";
        }

        if(comboBoxArchiveServer.getValue() == null
                || comboBoxArchiveServer.getValue().isEmpty()){
            return "Impostare un server di archivio";
        }

        properties.putUserProperty(Property.ARCHIVE_SERVER, comboBoxArchiveServer.getValue());
        // String.join with a single element returns that element, so the list is stored as just
        // the trimmed field text.
        properties.putUserProperty(Property.DIRECTORY_LIST, String.join(";", srcFolderTextField.getText().trim()));
        properties.putUserProperty(Property.SFTP_DOWNLOAD_OUTPUT_FOLDER, dstFolderTextField.getText().trim());

        String error;
        // The schedule form writes or removes SCHEDULE_HOURLY_RATE in the same properties; its
        // current check never reports an error.
        if ((error = scheduleSettingsController.checkAndSaveProperties(properties)) != null) {
            return error;
        }

        String profileName = profileNameField.getText().trim();
        if( profileName.isEmpty() || !FileUtils.checkFsRequirements(profileName) ) {
            return "Profilo non valido, il campo non deve essere vuoto o contenere i caratteri " +
                    "\\\\ / * ? \\\" < > |\"";
        }

        // A null path means no file could be determined for this profile type and name, so nothing
        // is saved.
        Path currentProfileFile = ProfileHelper.getProfileFile(profileType, profileName);
        if( currentProfileFile == null ) {
            return "Nessun profilo impostato";
        }

        this.profileName = profileName;
        save( properties, currentProfileFile );
        return null;

    }

    private void save(Properties properties, @NonNull Path fileToSave) {
        properties.saveUserProperties(fileToSave);
    }

    @FXML
    public void onBack(ActionEvent event) throws IOException {
        FxUtils.loadScene(((Node) event.getSource()).getScene(), "/resources/layout/choose_action.fxml");
    }

    /**
     * Runs on every selection. The test on both the text and the last index means only the
     * appended "Aggiungi" item starts the add flow. Clearing the value and switching scene are
     * deferred with runLater so they happen after the current selection event has finished.
     */
    @FXML
    public void comboboxValueChanged(ActionEvent event){
        
        if(  comboBoxArchiveServer.getValue() != null
                && comboBoxArchiveServer.getValue().equals("Aggiungi")
                && comboBoxArchiveServer.getSelectionModel().getSelectedIndex() == comboBoxArchiveServer.getItems().size()-1
                ){
            Platform.runLater(() -> {
                comboBoxArchiveServer.setValue(null);
                try {
                    addNewArchiveServer(((Node) event.getSource()));
                } catch(IOException e){
                    this.log.log(Level.SEVERE, "impossibile caricare un nuovo server", e);
                }
            });

        }
    }

    /**
     * Opens the archive server editor with no existing server. Its callback restores this scene
     * and rebuilds the combo box list so a newly added server can be chosen; the previous
     * selection stays cleared.
     */
    private void addNewArchiveServer(Node node) throws IOException {
        log.fine("Adding new archive server");

        FxUtils.loadScene(node.getScene(), "/resources/layout/settings_archive_server.fxml", new ArchiveServerSettingsController(ArchiveServerType.fromProfileType(this.profileType), null, ev -> {

            new RestoreSceneAction(node.getScene()).handle(ev);

            ArrayList<String> archiveServerList = new ArrayList<>();
            try {
                archiveServerList.addAll(loadArchiveServerNames());
            } catch(IOException e){
                log.log(Level.SEVERE, "impossibile caricare la lista dei server", e);
            }

            archiveServerList.add("Aggiungi");

            comboBoxArchiveServer.setItems(FXCollections.unmodifiableObservableList(FXCollections.observableArrayList(archiveServerList)));

        }));
    }

    @NonNull
    private Set<String> loadArchiveServerNames() throws IOException {
        // Server names are taken for the archive type that matches this profile's type.
        return ArchiveServerHelper.getServerDescriptions(ArchiveServerType.fromProfileType(this.profileType));
    }

    @FXML
    public void chooseSrcFolder(ActionEvent event) {
        openDirectoryDialog("Seleziona cartella con fatture attive").ifPresent(file -> {
            srcFolderTextField.setText(file.getAbsoluteFile().toString());
        });
    }

    @FXML
    public void chooseDstFolder(ActionEvent event) {
        openDirectoryDialog("Seleziona cartella sulla quale scaricare gli esiti").ifPresent(file -> {
            dstFolderTextField.setText(file.getAbsoluteFile().toString());
        });
    }

}
