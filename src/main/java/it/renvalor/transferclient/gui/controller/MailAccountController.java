/*
 * JavaFX controller for a form that creates or edits one mail-account profile: IMAP server, port
 * and credentials, a target archive server, and a folder tree in which each folder has a sync
 * checkbox, start and end dates and an encryption flag. initialize copies a saved profile's
 * Properties into the fields and installs lazy cell factories that cache one observable value per
 * TreeItem. loadMailFolders logs in on a background thread and builds the tree.
 * checkAndSaveAccount validates the form, writes it back into the same Properties object that the
 * embedded schedule sub-controller also fills, and saves it to the profile file. Folder dates are
 * kept as epoch-millisecond strings keyed by slash-joined folder path.
 */
package it.renvalor.transferclient.gui.controller;

import it.renvalor.mail.MailReaderClient;
import it.renvalor.mail.TreeNode;
import it.renvalor.transferclient.event.EventNotifier;
import it.renvalor.transferclient.event.TransferEventObserver;
import it.renvalor.transferclient.gui.ArchiveServerHelper;
import it.renvalor.transferclient.gui.ArchiveServerType;
import it.renvalor.transferclient.gui.Dialogs;
import it.renvalor.transferclient.gui.MailProvider;
import it.renvalor.transferclient.gui.ProfileHelper;
import it.renvalor.transferclient.gui.ProfileType;
import it.renvalor.transferclient.gui.RestoreSceneAction;
import it.renvalor.transferclient.gui.upload.SchedulerHandler;
import it.renvalor.transferclient.gui.utils.BoundedIntegerConverter;
import it.renvalor.transferclient.gui.utils.DateEditingCell;
import it.renvalor.transferclient.gui.utils.FxUtils;
import it.renvalor.transferclient.properties.Properties;
import it.renvalor.transferclient.properties.PropertiesHelper;
import it.renvalor.transferclient.properties.Property;
import it.renvalor.transferclient.utils.Crypto;
import it.renvalor.transferclient.utils.FileUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.CheckBoxTreeTableCell;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

import javax.mail.Folder;

import org.eclipse.jdt.annotation.NonNull;

public class MailAccountController implements Initializable {

    /** The logger. */
    private static final Logger log = Logger.getLogger(MailAccountController.class.getName());

    /** The Constant PORT_MAX. */
    private static final int PORT_MAX = 65535;

    /** The username field. */
    @FXML
    TextField usernameField;

    /** The port field. */
    @FXML
    TextField portField;

    /** The imap server field. */
    @FXML
    TextField imapServerField;

    /** The properties. */
    private Properties properties;

    /** The combobox provider. */
    @FXML
    ComboBox<MailProvider> comboboxProvider;

    /** The label server. */
    @FXML
    Label labelServer;

    /** The label port. */
    @FXML
    Label labelPort;

    /** The v box settings. */
    @FXML
    VBox vBoxSettings;

    /** The folder table. */
    @FXML
    TreeTableView<String> folderTable;

    /** The folder column. */
    @FXML
    TreeTableColumn<String, Boolean> folderColumn;

    /** The from date column. */
    @FXML
    TreeTableColumn<String, Date> fromDateColumn;

    /** The from date values. */
    private final Map<TreeItem<String>, SimpleObjectProperty<Date>> fromDateValues = new HashMap<>();

    /** The to date column. */
    @FXML
    TreeTableColumn<String, Date> toDateColumn;

    /** The to date values. */
    private final Map<TreeItem<String>, SimpleObjectProperty<Date>> toDateValues = new HashMap<>();

    /** The encryption column. */
    @FXML
    TreeTableColumn<String, Boolean> encryptionColumn;

    /** The encryption values. */
    private final Map<TreeItem<String>, ObservableValue<Boolean>> encryptionValues = new HashMap<>();

    /** The synchronize values. */
    private final Map<TreeItem<String>, ObservableValue<Boolean>> synchronizeValues = new HashMap<>();

    /** The from date change listener. */
    private ChangeListener<Date> fromDateChangeListener = new SyncFromDateChangeListener();

    /** The to date change listener. */
    private ChangeListener<Date> toDateChangeListener = new SyncToDateChangeListener();

    /** The password field. */
    @FXML
    PasswordField passwordField;

    /** The grid. */
    @FXML
    GridPane grid;

    /** The combo box archive server. */
    @FXML
    ComboBox<String> comboBoxArchiveServer;

    /** The profile name. */
    private String profileName;

    /** The profile type. */
    private ProfileType profileType;

    /** The schedule settings controller. */
    private ScheduleSettingsController scheduleSettingsController;

    /** The dh schedule settings controller. */
    private DigitalHubScheduleSettingsController dhScheduleSettingsController;

    /**
     * Instantiates a new mail account controller.
     *
     * @param profileType the profile type
     * @param profileName the profile name
     */
    public MailAccountController(ProfileType profileType, String profileName) {
        // A null profileName makes initialize start from empty properties, and makes
        // checkAndSaveAccount treat the form as a new profile.
        this.profileName = profileName;
        this.profileType = profileType;
    }

    /**
     * Initialize.
     *
     * @param location the location
     * @param resources the resources
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // do not take account of invisible elements
        this.imapServerField.managedProperty().bind(this.imapServerField.visibleProperty());
        // Binding managed to visible lets manualMode hide the server and port rows without leaving
        // empty space in the layout.
        this.labelServer.managedProperty().bind(this.labelServer.visibleProperty());
        this.portField.managedProperty().bind(this.portField.visibleProperty());
        this.labelPort.managedProperty().bind(this.labelPort.visibleProperty());

        // The provider list holds every MailProvider constant in declaration order, and index 0 is
        // the fallback default chosen further down.
        this.comboboxProvider.setItems(FXCollections.observableArrayList(MailProvider.values()));

        // load initial values for remote archive server
        ArrayList<String> archiveServerList = new ArrayList<>();
        try {
            // If the server list cannot be read, the combo box still gets the trailing "Aggiungi"
            // entry, so an archive server can still be added.
            archiveServerList.addAll(loadArchiveServerNames());
        } catch (IOException e) {
            log.log(Level.SEVERE, "impossibile caricare la lista dei server", e);
        }
        // This sentinel entry always goes last. comboboxValueChanged recognises it by both its
        // text and its last index, and then opens the add-server scene.
        archiveServerList.add("Aggiungi");
        this.comboBoxArchiveServer.setItems(
                FXCollections.unmodifiableObservableList(FXCollections.observableArrayList(archiveServerList)));

        // Records whether a saved provider will be applied, so the later default-provider step
        // does not overwrite it.
        boolean providerSet = false;
        try {
            if (this.profileName != null) {
                // load properties for existing profiles
                this.properties = new Properties(ProfileHelper.loadProfile(this.profileType, this.profileName));

                // try to detect correct mail provider and populate fields with previous
                // choices
                String server = this.properties.getProperty(Property.MAIL_IMAP_SERVER);
                // The default of -1 marks a missing port; only positive ports are copied into the
                // field or used for provider detection.
                int port = this.properties.getIntProperty(Property.MAIL_IMAP_PORT, -1);
                if (server != null) {
                    this.imapServerField.setText(server);
                }
                if (port > 0) {
                    this.portField.setText("" + port);
                }

                if (server != null && port > 0) {
                    // The provider is looked up from the saved server and port together, so
                    // detection needs both of them.
                    MailProvider provider = MailProvider.get(server, port);
                    providerSet = true;
                    // Deferred with runLater like the default-provider step below. Setting the
                    // value fires providerChanged, which refills the provider's defaults, so the
                    // saved server and port are written again afterwards.
                    Platform.runLater(() -> {
                        this.comboboxProvider.setValue(provider);
                        // providerChanged just filled the provider's defaults: keep the saved ones
                        this.imapServerField.setText(server);
                        this.portField.setText("" + port);
                    });
                }

                // Each ifProperty call copies a value only when it is stored, so missing keys
                // leave the field empty.
                this.properties.ifProperty(Property.MAIL_ACCOUNT, this.usernameField::setText);
                this.properties.ifProperty(Property.MAIL_PASSWORD, this.passwordField::setText);
                this.properties.ifProperty(Property.ARCHIVE_SERVER, this.comboBoxArchiveServer::setValue);
            } else {
                // else load empty properties
                this.properties = new Properties(null);
            }
        } catch (IOException e) {
            // A missing or unreadable profile file does not stop the form: it opens with empty
            // properties, as if for a new profile.
            log.log(Level.SEVERE, "properties load error", e);
            // in case of failure to load the properties load some empty ones
            this.properties = new Properties(null);
        }

        // force port number value not over PORT MAX
        this.portField.setTextFormatter(new TextFormatter<>(new BoundedIntegerConverter(PORT_MAX)));

        // if no mail provider was set choose the first one
        if (!providerSet && this.comboboxProvider.getValue() == null) {
            // need to wait for JavaFX before setting a value
            Platform.runLater(() -> this.comboboxProvider.setValue(MailProvider.values()[0]));
        }

        // checkbox table (synchronization)
        this.folderColumn.setCellValueFactory(cellData -> {
            // A row's flag is created once from the saved MAIL_FOLDER_LIST, looked up by the row's
            // slash-joined path, and cached. Later toggles change the cached property, not the
            // saved list.
            ObservableValue<Boolean> result = this.synchronizeValues.get(cellData.getValue());
            if (result == null) {
                result = new SimpleBooleanProperty(getSynchronizedProperty(cellData.getValue()));
                this.synchronizeValues.put(cellData.getValue(), result);
            }
            return result;
        });
        // checkbox cell converter
        this.folderColumn.setCellFactory(column -> {
            // Each checkbox cell gets its own converter bound to that cell, so it can reach the
            // cell's row and index.
            @SuppressWarnings("synthetic-access")
            CheckBoxTreeTableCell<String, Boolean> checkBoxCell = new CheckBoxTreeTableCell<>();
            checkBoxCell.setConverter(new StringConverter<Boolean>() {
                @SuppressWarnings("synthetic-access")
                @Override
                public String toString(Boolean object) {
                    // The label next to the checkbox is the row's folder name, whatever the
                    // Boolean value is.
                    return checkBoxCell.getTreeTableRow().getItem();
                }

                @SuppressWarnings("synthetic-access")
                @Override
                public Boolean fromString(String string) {
                    try {
                        // Reads the cached sync flag of the row at this cell's index. Any failure,
                        // such as a missing map entry, is logged and the method returns false.
                        return MailAccountController.this.synchronizeValues
                                .get(checkBoxCell.getTreeTableView().getTreeItem(checkBoxCell.getIndex())).getValue();
                    } catch (Exception e) {
                        log.log(Level.SEVERE,
                                "impossibile convertire il valore stringa a boolean per la colonna delle cartelle: "
                                        + string,
                                e);
                    }
                    return false;
                }

            });
            return checkBoxCell;
        });
        // adapt column width to table
        this.folderColumn.prefWidthProperty().bind(this.folderTable.widthProperty().add(-325));

        // synchronization :: from date
        this.fromDateColumn.setCellFactory(column -> new DateEditingCell<>());
        this.fromDateColumn.setCellValueFactory(cellData -> {
            // The first request for a row loads its saved start date by path. If none is saved, a
            // fixed default in the year 2000 is used, so every row shown gets a non-null start
            // date.
            SimpleObjectProperty<Date> result = this.fromDateValues.get(cellData.getValue());
            if (result == null) {
                result = new SimpleObjectProperty<>();
                initDateValue(result, this.treeToString(cellData.getValue()), Property.MAIL_FOLDER_FROM_DATE);
                if (result.get() == null) {
                    // set default date to a reasonable one if unset
                    Calendar c = Calendar.getInstance();
                    // Calendar months count from zero, so 0 is January. Hours and minutes are set;
                    // seconds and milliseconds keep whatever getInstance returned.
                    c.set(2000, 0, 1, 0, 0);
                    result.set(c.getTime());
                }
                this.fromDateValues.put(cellData.getValue(), result);
                result.addListener(this.fromDateChangeListener);
            }
            return result;
        });

        // synchronization :: to date
        this.toDateColumn.setCellFactory(column -> new DateEditingCell<>());
        this.toDateColumn.setCellValueFactory(cellData -> {
            // The first request loads the saved end date. The listener is added only after the
            // one-millisecond shift, so loading does not trigger the end-date checks.
            SimpleObjectProperty<Date> result = this.toDateValues.get(cellData.getValue());
            if (result == null) {
                result = new SimpleObjectProperty<>();
                // Stored end dates are exclusive midnights. A stored midnight that starts day D+1,
                // minus 1 ms, becomes 23:59:59.999 on day D, and that is the day the date cell
                // shows.
                initDateValue(result, this.treeToString(cellData.getValue()), Property.MAIL_FOLDER_TO_DATE);
                // The stored end is the midnight after the last day taken; the cell shows that day.
                if (result.get() != null) result.set(new Date(result.get().getTime() - 1));
                this.toDateValues.put(cellData.getValue(), result);
                result.addListener(this.toDateChangeListener);
            }
            return result;
        });

        // encryption
        ChangeListener<? super Boolean> encryptionChangeListener = (observable, oldValue, newValue) -> {
            // Only ticking the box acts; unticking leaves any stored key in place. The cast holds
            // because every observed value is created as a SimpleBooleanProperty below.
            if (newValue) {
                setEncryptionPassword((SimpleBooleanProperty) observable);
            }
        };
        // Unlike the sync column, this checkbox cell has no converter, so it shows no folder name.
        this.encryptionColumn.setCellFactory(column -> new CheckBoxTreeTableCell<>());
        this.encryptionColumn.setCellValueFactory(cellData -> {
            ObservableValue<Boolean> result = this.encryptionValues.get(cellData.getValue());
            if (result == null) {
                // The initial flag comes from ENCRYPTED_MAIL_FOLDER_LIST by path. The listener is
                // added after construction, so a flag loaded as true does not open the password
                // prompt.
                result = new SimpleBooleanProperty(getEncryptionProperty(cellData.getValue()));
                this.encryptionValues.put(cellData.getValue(), result);
                result.addListener(encryptionChangeListener);
            }
            return result;
        });

        // DH archive servers hide the encryption column and give its width back to the folder
        // column.
        if (this.profileType.getArchiveServerType() == ArchiveServerType.DH) {
            this.encryptionColumn.setVisible(false);
            this.folderColumn.prefWidthProperty().bind(this.folderTable.widthProperty().add(-250));
        }

        // load schedule settings
        FXMLLoader loader = new FXMLLoader();
        try {
            // Each schedule layout is loaded with a controller built on the shared properties, so
            // its checks write into the same object this form saves. Other profile types get no
            // schedule pane.
            if (this.profileType.equals(ProfileType.CODI_EMAIL)) {
                this.scheduleSettingsController = new ScheduleSettingsController(this.properties);
                loader.setController(this.scheduleSettingsController);
                loader.setLocation(this.getClass().getResource("/resources/layout/schedule_settings.fxml"));
                Parent root = loader.load();
                this.vBoxSettings.getChildren().add(root);
            } else if (this.profileType.equals(ProfileType.DH_EMAIL)) {
                this.dhScheduleSettingsController = new DigitalHubScheduleSettingsController(this.properties);
                loader.setController(this.dhScheduleSettingsController);
                loader.setLocation(this.getClass().getResource("/resources/layout/schedule_dh_settings.fxml"));
                Parent root = loader.load();
                this.vBoxSettings.getChildren().add(root);
            }
        } catch (IOException e) {
            log.log(Level.SEVERE, "impossibile caricare le opzioni di schedulazione", e);
            // A schedule pane that fails to load is logged and reported in a dialog, but the rest
            // of the form stays usable.
            Dialogs.error("impossibile caricare le opzioni di schedulazione", e);
        }
    }

    /**
     * Asks for the encryption password if no key is set yet.
     *
     * @param observable the encryption flag, reset when no password is given
     */
    protected void setEncryptionPassword(SimpleBooleanProperty observable) {
        // The password prompt appears only while no AES_KEY is stored, so it happens at most once
        // per key, whichever folder is ticked first.
        if (this.properties.getProperty(Property.AES_KEY, null) == null) {
            // prompt user to choose a password
            TextInputDialog dialog = new TextInputDialog();
            dialog.setTitle("Richiesta password di cifratura");
            dialog.setHeaderText("Per attivare la cifratura è richiesta una password all'utente,\n"
                    + "questa password non sarà comunicata al server,\n"
                    + "per cui non sarà possibile recuperarla in caso di smarrimento.\n"
                    + "Si consiglia di salvare o segnare la password in un posto sicuro");
            dialog.setContentText("Password:");

            Optional<String> result = dialog.showAndWait();
            // A cancelled or empty answer, or a key that cannot be derived, unticks the checkbox
            // that triggered the prompt, so no folder is flagged for encryption without a key.
            if (result.isPresent() && !result.get().isEmpty()) {
                try {
                    // The typed password is never stored itself; only the hex AES-128 key that
                    // Crypto derives from it is put into the user properties.
                    String hexKey = Crypto.aes128HexKeyFromString(result.get());
                    this.properties.putUserProperty(Property.AES_KEY, hexKey);
                } catch (UnsupportedEncodingException | InvalidKeyException e) {
                    observable.set(false);
                }
            } else {
                observable.set(false);
            }
        }
    }

    /**
     * Combobox value changed.
     *
     * @param ev the ev
     */
    @FXML
    public void comboboxValueChanged(ActionEvent ev) {
        // A match needs both the sentinel text and the last index. A real server whose description
        // is also "Aggiungi" sits earlier in the list and is treated as an ordinary choice.
        if (this.comboBoxArchiveServer.getValue() != null
                && this.comboBoxArchiveServer.getValue().equals("Aggiungi")
                && this.comboBoxArchiveServer.getSelectionModel()
                        .getSelectedIndex() == this.comboBoxArchiveServer.getItems().size() - 1) {
            // Deferred with runLater: the value is cleared first so the sentinel never stays
            // selected, and then the add-server scene is opened from the node that fired the
            // event.
            Platform.runLater(() -> {
                this.comboBoxArchiveServer.setValue(null);
                try {
                    addNewArchiveServer((Node) ev.getSource());
                } catch (IOException e) {
                    log.log(Level.SEVERE, "impossibile caricare un nuovo server", e);
                }
            });
        }
    }

    /**
     * Adds the new archive server.
     *
     * @param node the node
     * @throws IOException Signals that an I/O exception has occurred.
     */
    private void addNewArchiveServer(Node node) throws IOException {
        log.fine("Adding new archive server");
        // Replaces the current scene with the archive-server editor for this profile's server
        // type. The callback restores the previous scene and rebuilds the server list.
        FxUtils.loadScene(
                node.getScene(),
                "/resources/layout/settings_archive_server.fxml",
                new ArchiveServerSettingsController(
                        ArchiveServerType.fromProfileType(this.profileType),
                        null,
                        ev -> {
                            new RestoreSceneAction(node.getScene()).handle(ev);

                            // reload data
                            ArrayList<String> archiveServerList = new ArrayList<>();
                            try {
                                archiveServerList.addAll(loadArchiveServerNames());
                            } catch (IOException e) {
                                log.log(Level.SEVERE, "impossibile caricare la lista dei server", e);
                            }
                            archiveServerList.add("Aggiungi");
                            this.comboBoxArchiveServer.setItems(FXCollections
                                    .unmodifiableObservableList(FXCollections.observableArrayList(archiveServerList)));
                        }));
    }

    /**
     * Load archive server names.
     *
     * @return the server descriptions
     * @throws IOException Signals that an I/O exception has occurred.
     */
    @NonNull
    private Set<String> loadArchiveServerNames() throws IOException {
        // Descriptions are filtered by the archive server type that matches this profile type, so
        // the profile types can offer different lists.
        return ArchiveServerHelper.getServerDescriptions(ArchiveServerType.fromProfileType(this.profileType));
    }

    /**
     * Back.
     *
     * @param event the event
     * @throws IOException Signals that an I/O exception has occurred.
     */
    @FXML
    public void back(ActionEvent event) throws IOException {
        // A stored MAIL_ACCOUNT (from a loaded profile, or one set by a save attempt) leads to the
        // account list; otherwise the choose-action screen opens.
        if (this.properties.getProperty(Property.MAIL_ACCOUNT) != null) {
            moveToArchiveAccounts(event);
        } else {
            FxUtils.loadScene(((Node) event.getSource()).getScene(), "/resources/layout/choose_action.fxml");
        }
    }

    /**
     * Save account and show folders.
     *
     * @param event the event
     * @throws IOException Signals that an I/O exception has occurred.
     */
    @FXML
    public void saveAccountAndShowFolders(ActionEvent event) throws IOException {
        // The consumer receives null on success or an error message. A scheduling failure is
        // reported but still leads on to the account list; only a validation error keeps the user
        // on the form.
        checkAndSaveAccount(error -> {
            if (error == null) {
                try {
                    SchedulerHandler.reschedule(this.profileType, this.profileName);
                } catch (IOException e) {
                    log.log(Level.SEVERE, "impossibile schedulare", e);
                    Dialogs.error("impossibile schedulare", e);
                }
                try {
                    moveToArchiveAccounts(event);
                } catch (IOException e) {
                    log.log(Level.SEVERE, "inflating error", e);
                }
            } else {
                showError(error);
            }
        });
    }

    /**
     * Show error.
     *
     * @param error the error
     */
    private void showError(String error) {
        // All validation errors share one info dialog with a fixed title, and the consumer's
        // message goes in the body.
        Dialogs.info("Errore nel salvataggio impostazioni", error);
    }

    /**
     * Check and save account.
     *
     * @param consumer the consumer
     */
    private void checkAndSaveAccount(Consumer<String> consumer) {
        // check for errors
        if (!this.imapServerField.getText().trim().isEmpty()) {
            // Validation runs in a fixed order and stops at the first failure. Values stored
            // before that failure stay in the in-memory properties but are not saved to disk.
            this.properties.putUserProperty(Property.MAIL_IMAP_SERVER, this.imapServerField.getText().trim());
        } else {
            consumer.accept("Server non valido");
            return;
        }

        try {
            // The text formatter bounds the value at PORT_MAX, but the field can still be empty,
            // and parseInt's NumberFormatException is caught and reported with the same message.
            if (this.portField.getText().isEmpty()) {
                consumer.accept("Porta non valida");
                return;
            }
            this.properties.putUserProperty(Property.MAIL_IMAP_PORT, Integer.parseInt(this.portField.getText()));
        } catch (NumberFormatException e) {
            consumer.accept("Porta non valida");
            return;
        }

        // The username also becomes the profile's name and the key for its file, so it must pass
        // FileUtils.checkFsRequirements as well as being non-blank.
        if (this.usernameField.getText().trim().isEmpty()
                || !FileUtils.checkFsRequirements(this.usernameField.getText().trim())) {
            consumer.accept(
                    "Username non valido, il campo non deve essere vuoto o contenere i caratteri \\\\ / * ? \\\" < > |\"");
            return;
        }
        this.properties.putUserProperty(Property.MAIL_ACCOUNT, this.usernameField.getText().trim());

        // With no root, folders were never loaded, so there is nothing to select.
        if (this.folderTable.getRoot() == null) {
            consumer.accept("Impostare una o più cartelle da sincronizzare");
            return;
        }

        // The walk includes the hidden root item. getCellData goes through the cell value factory,
        // so rows never displayed still get a flag, read from the saved list.
        Set<String> dirTosync = treeItemToList(this.folderTable.getRoot()).stream()
                .filter(this.folderColumn::getCellData)
                .map(this::treeToString)
                .collect(Collectors.toSet());
        if (dirTosync.size() > 0) {
            this.properties.putUserProperty(Property.MAIL_FOLDER_LIST, dirTosync);
        } else {
            consumer.accept("Impostare una o più cartelle da sincronizzare");
            return;
        }

        // Every row with a start date gets an entry keyed by its path. Collectors.toMap throws
        // IllegalStateException if two rows produce the same path.
        Map<String, String> dirsFromDate = treeItemToList(this.folderTable.getRoot()).stream()
                .filter(treeItem -> this.fromDateColumn.getCellData(treeItem) != null)
                .collect(Collectors.toMap(
                        // start sync at midnight
                        this::treeToString,
                        treeItem -> {
                            // The start is truncated to local midnight: a value of day D at 10:30
                            // is stored as the epoch milliseconds of D at 00:00 in the system time
                            // zone.
                            Instant startSyncDate = this.fromDateColumn.getCellData(treeItem).toInstant();
                            ZonedDateTime startDateAtMidNight = ZonedDateTime
                                    .ofInstant(
                                            startSyncDate,
                                            ZoneId.systemDefault())
                                    .toLocalDate()
                                    .atStartOfDay(ZoneId.systemDefault());
                            long newValue = Date.from(startDateAtMidNight
                                    .toInstant())
                                    .getTime();
                            return newValue + "";
                        }));
        // Rows whose end date is null get no entry at all, which leaves those folders with no end
        // limit.
        Map<String, String> dirsToDate = treeItemToList(this.folderTable.getRoot()).stream()
                .filter(treeItem -> this.toDateColumn.getCellData(treeItem) != null)
                .collect(Collectors.toMap(
                        // sync till the end of the selected day: the search takes mail received
                        // before the next midnight
                        this::treeToString,
                        treeItem -> {
                            // plusDays(1) followed by atStartOfDay turns the displayed day D (for
                            // example 23:59:59.999) into the midnight that starts D+1. This is the
                            // exclusive bound that the to-date cell factory shifts back by 1 ms
                            // when it loads the value.
                            Instant endSyncDate = this.toDateColumn.getCellData(treeItem).toInstant();
                            ZonedDateTime endDateAtMidNight = ZonedDateTime
                                    .ofInstant(
                                            endSyncDate,
                                            ZoneId.systemDefault())
                                    .plusDays(1)
                                    .toLocalDate()
                                    .atStartOfDay(ZoneId.systemDefault());
                            long newValue = Date.from(endDateAtMidNight
                                    .toInstant())
                                    .getTime();
                            return newValue + "";
                        }));

        // A start date is required only for folders that are ticked for sync; unticked folders may
        // lack one.
        for (String dir : dirTosync) {
            if (!dirsFromDate.containsKey(dir)) {
                consumer.accept("Impostare data di inizio sincronizzazione per la cartella: " + dir);
                return;
            }
        }

        // The password and both date maps are stored only once every folder check has passed.
        this.properties.putUserProperty(Property.MAIL_PASSWORD, this.passwordField.getText());
        PropertiesHelper.putMapProperty(this.properties, Property.MAIL_FOLDER_FROM_DATE, dirsFromDate);
        PropertiesHelper.putMapProperty(this.properties, Property.MAIL_FOLDER_TO_DATE, dirsToDate);

        // The encryption list is removed when empty instead of being stored empty, so unticking
        // every folder clears it from the profile.
        Set<String> dirToEncrypt = treeItemToList(this.folderTable.getRoot()).stream()
                .filter(this.encryptionColumn::getCellData)
                .map(this::treeToString)
                .collect(Collectors.toSet());
        if (dirToEncrypt.size() > 0) {
            this.properties.putUserProperty(Property.ENCRYPTED_MAIL_FOLDER_LIST, dirToEncrypt);
        } else {
            this.properties.removeUserProperty(Property.ENCRYPTED_MAIL_FOLDER_LIST);
        }

        // The value may still be null here, for example right after the "Aggiungi" sentinel was
        // cleared.
        if (this.comboBoxArchiveServer.getValue() != null && !this.comboBoxArchiveServer.getValue().isEmpty()) {
            this.properties.putUserProperty(Property.ARCHIVE_SERVER, this.comboBoxArchiveServer.getValue());
        } else {
            consumer.accept("Nessun server di archiviazione impostato");
            return;
        }

        String error = null;
        // The assignment inside the condition keeps the sub-controller's error message. The
        // sub-controllers are only consulted once this form's own checks have passed.
        if (this.scheduleSettingsController != null
                && (error = this.scheduleSettingsController.checkAndSaveProperties(
                        this.properties)) != null) {
            consumer.accept(error);
            return;
        }
        if (this.dhScheduleSettingsController != null
                && (error = this.dhScheduleSettingsController.checkAndSaveProperties(this.properties)) != null) {
            consumer.accept(error);
            return;
        }

        try {
            // The duplicate check runs only when the account differs from the current profile
            // name, which covers a new profile or a rename. For example, editing profile "a" into
            // account "b" fails if a profile "b" already exists.
            if ((this.profileName == null || !this.profileName
                    .equals(this.properties.getProperty(Property.MAIL_ACCOUNT)))
                    && ProfileHelper.getProfileNames(this.profileType)
                            .contains(this.properties.getProperty(Property.MAIL_ACCOUNT))) {
                consumer.accept("Nome profilo già esistente");
                return;
            }
        } catch (IOException e) {
            log.log(Level.SEVERE, "can't read email profiles", e);
            consumer.accept("Errore durante la lettura degli account email");
            return;
        }

        // A new profile is saved to the file named after the account, and that name becomes
        // profileName, so later saves from this form edit it in place.
        if (this.profileName == null) {
            // if the profile is new save all properties
            this.properties.saveUserProperties(
                    ProfileHelper.getProfileFile(this.profileType, this.properties.getProperty(Property.MAIL_ACCOUNT)));
            this.profileName = this.properties.getProperty(Property.MAIL_ACCOUNT);
        } else {
            // The rename comes before the save, so the save writes into the renamed profile's
            // file. A rename error stops here and reports without saving anything.
            if (!this.usernameField.getText().trim().equals(this.profileName)) {
                try {
                    ProfileHelper.renameProfile(this.profileType, this.profileName,
                            this.usernameField.getText().trim());
                    this.profileName = this.usernameField.getText().trim();
                } catch (IOException e) {
                    log.log(Level.SEVERE, "Errore nel salvataggio del profilo", e);
                    consumer.accept("Errore durante il salvataggio del profilo");
                    return;
                }
            }
            // if the profile is existing, save it by name
            this.properties.saveUserProperties(ProfileHelper.getProfileFile(this.profileType, this.profileName));
        }

        // signal completion
        consumer.accept(null);
    }

    /**
     * Move to archive accounts.
     *
     * @param event the event
     * @throws IOException Signals that an I/O exception has occurred.
     */
    private void moveToArchiveAccounts(ActionEvent event) throws IOException {
        // The account selection screen gets a fresh controller for the same profile type.
        FxUtils.loadScene(
                ((Node) event.getSource()).getScene(),
                "/resources/layout/select_account_to_sync.fxml",
                new ChooseAccountToSyncController(this.profileType));
    }

    /**
     * Provider changed.
     *
     * @param event the event
     */
    @FXML
    public void providerChanged(ActionEvent event) {
        // Only the Manuale provider shows the server and port fields. For every provider,
        // including Manuale, the fields are then overwritten with the provider's own server and
        // port.
        if (this.comboboxProvider.getValue() == MailProvider.Manuale) {
            manualMode(true);
        } else {
            manualMode(false);
        }
        // imap server
        this.imapServerField.setText(this.comboboxProvider.getValue().getImapServer());

        // imap port
        this.portField.setText("" + this.comboboxProvider.getValue().getImapPort());
    }

    /**
     * Manual mode.
     *
     * @param on the on
     */
    private void manualMode(boolean on) {
        // Hidden fields keep their text, and checkAndSaveAccount still reads them, so a hidden
        // provider's server and port are saved as well.
        this.labelPort.setVisible(on);
        this.labelServer.setVisible(on);
        this.portField.setVisible(on);
        this.imapServerField.setVisible(on);
    }

    /**
     * Inits the date value.
     *
     * @param result the result
     * @param folder the folder
     * @param property the property
     */
    private void initDateValue(SimpleObjectProperty<Date> result, String folder, Property property) {
        // parse the initial value as a date
        Map<String, String> valuesMap = PropertiesHelper.loadMapProperty(this.properties, property);
        // Each saved property is a map from folder path to an epoch-millisecond string. A missing
        // key leaves result unchanged, and an unparsable value is logged and also leaves it
        // unchanged.
        String dateString = valuesMap.get(folder);
        if (dateString != null) {
            try {
                result.set(new Date(Long.parseLong(dateString)));
            } catch (NumberFormatException e) {
                log.severe("impossibile inizializzare la data: " + dateString);
            }
        }
    }

    /**
     * Gets the encryption property.
     *
     * @param value the value
     * @return the encryption property
     */
    private boolean getEncryptionProperty(TreeItem<String> value) {
        // Membership is tested on the full slash-joined path, so two folders with the same name
        // under different parents are kept apart.
        if (this.properties != null) {
            Collection<String> folders = this.properties.getListProperty(Property.ENCRYPTED_MAIL_FOLDER_LIST,
                    Collections.emptyList());
            return folders.contains(this.treeToString(value));
        } else {
            log.severe("è stata richiesta una proprietà per la cartella " + value.getValue()
                    + " ma le proprietà non sono inizializzate");
            return false;
        }
    }

    /**
     * Gets the synchronized property.
     *
     * @param value the value
     * @return the synchronized property
     */
    private boolean getSynchronizedProperty(TreeItem<String> value) {
        // Same path lookup as getEncryptionProperty, against MAIL_FOLDER_LIST.
        if (this.properties != null) {
            Collection<String> folders = this.properties.getListProperty(Property.MAIL_FOLDER_LIST,
                    Collections.emptyList());
            return folders.contains(this.treeToString(value));
        } else {
            log.severe("è stata richiesta una proprietà per la cartella " + value.getValue()
                    + " ma le proprietà non sono inizializzate");
            return false;
        }
    }

    /**
     * Tree item to list.
     *
     * @param <T> the generic type
     * @param root the root
     * @return the collection
     */
    private <T> Collection<TreeItem<T>> treeItemToList(TreeItem<T> root) {
        // Gives a pre-order list: the root first, then each child's subtree in child order.
        Collection<TreeItem<T>> result = Collections.synchronizedCollection(new ArrayList<>());
        treeItemToList(root, result);
        return result;
    }

    /**
     * Tree item to list.
     *
     * @param <T> the generic type
     * @param root the root
     * @param result the result
     */
    private <T> void treeItemToList(TreeItem<T> root, Collection<TreeItem<T>> result) {
        // The root is always added, including the hidden top item of the folder table.
        result.add(root);
        root.getChildren().stream()
                .forEach(child -> treeItemToList(child, result));
    }

    /**
     * Tree to string.
     *
     * @param value the value
     * @return the string
     */
    private String treeToString(TreeItem<String> value) {
        // Names are joined from the topmost item down; items A, B, C nested in that order give
        // "A/B/C". The hidden root's name is part of every path.
        if (value.getParent() == null) {
            return value.getValue();
        }
        return this.treeToString(value.getParent()) + "/" + value.getValue();
    }

    /**
     * Load mail folders.
     *
     * @param event the event
     */
    @FXML
    public void loadMailFolders(ActionEvent event) {
        if (this.profileName != null) {
            try {
                new Properties(ProfileHelper.loadProfile(this.profileType, this.profileName));
            } catch (IOException e) {
                log.log(Level.SEVERE, "Impossibile caricare il profilo " + this.profileName, e);
                return;
            }
        } else {
            new Properties(null);
        }

        // The folder fetch is started from the FX thread through runLater. The callback runs only
        // after folders have been shown; on failure only the error dialog appears.
        showLoading(true);
        Platform.runLater(() -> // need to be run as FX platform
        loadMailFolders(empty -> // show loading and check when account has been set
        {
            showLoading(false);
        }));
    }

    /**
     * Load mail folders.
     *
     * @param readyCallback the ready callback
     */
    private void loadMailFolders(Consumer<Void> readyCallback) {
        // The IMAP work runs in a Task on a new plain thread so the UI stays responsive. Every UI
        // change it makes is posted back through Platform.runLater.
        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                log.fine("loading account: " + MailAccountController.this.imapServerField.getText() + " :"
                        + MailAccountController.this.usernameField.getText());

                // The protocol comes from IMAP_PROTOCOL, "imaps" if unset. try-with-resources
                // closes the client after the folder tree is read or after a failure.
                try (MailReaderClient client = new MailReaderClient(
                        MailAccountController.this.properties.getProperty(Property.IMAP_PROTOCOL, "imaps"),
                        EventNotifier.from(new TransferEventObserver[0]))) {
                    // Connects with whatever is in the form, including unsaved edits. A
                    // non-numeric port throws inside parseInt and is handled by the same catch as
                    // a failed login.
                    client.connect(
                            MailAccountController.this.imapServerField.getText(),
                            Integer.parseInt(MailAccountController.this.portField.getText()),
                            MailAccountController.this.usernameField.getText(),
                            MailAccountController.this.passwordField.getText());

                    TreeNode<Folder> folders = client.getFolderTree();
                    Platform.runLater(() -> {
                        populateFolders(folders);
                        readyCallback.accept(null);
                    });

                } catch (Exception e) {
                    // Any failure, whether connection, login or folder listing, is logged at INFO
                    // and shown to the user as one generic error dialog.
                    log.log(Level.INFO, "Unable to login with provided account", e);
                    Platform.runLater(() -> alertError("Impossibile leggere le cartelle di posta con l'account selezionato", e));
                }
                return null;
            }
        };
        new Thread(task).start();
    }

    /**
     * Alert error.
     *
     * @param errorMsg the error msg
     */
    private void alertError(String errorMsg) {
        // Overload for errors that have no exception to attach.
        alertError(errorMsg, null);
    }

    /**
     * Alert error.
     *
     * @param errorMsg the error msg
     * @param ex the ex
     */
    private void alertError(String errorMsg, Exception ex) {
        Dialogs.error(errorMsg, ex);
    }

    /**
     * since we don't know how many items we have create a TreeItem instance for
     * every folder starting from virtual root
     *
     * @param folderTree the folder tree
     */
    protected void populateFolders(TreeNode<Folder> folderTree) {
        // The IMAP root folder is only a container, so it stays hidden while its subfolders appear
        // as top-level rows.
        this.folderTable.setShowRoot(false);
        // The new TreeItem objects are new keys in the value maps, so each row's flags and dates
        // are read again from the properties when it is first shown.
        this.folderTable.setRoot(convertTree(folderTree));
    }

    /**
     * Convert tree.
     *
     * @param folderTree the folder tree
     * @return the tree item
     */
    private TreeItem<String> convertTree(TreeNode<Folder> folderTree) {
        // Recursively mirrors the folder tree, naming each item with the folder's getName and
        // expanding every item, so the whole tree is visible at once.
        Folder node = folderTree.getValue();
        TreeItem<String> convertedNode = new TreeItem<>(node.getName());
        convertedNode.setExpanded(true);
        // for each child
        for (TreeNode<Folder> child : folderTree.getChildren()) {
            convertedNode.getChildren()
                    .add(convertTree(child));
        }
        return convertedNode;
    }

    /**
     * Sync to date change listener.
     */
    private class SyncToDateChangeListener implements ChangeListener<Date> {
        /**
         * Rejects an end date on or after today's local midnight, because today is not yet over,
         * and an end date earlier than the row's start date. Each rejection restores the old value
         * and shows a deferred error dialog.
         */
        @Override
        public void changed(ObservableValue<? extends Date> property, Date oldValue, Date newValue) {
            // A null end date is accepted: it means the folder has no end limit.
            if (newValue == null) {
                return;
            }
            if (newValue.compareTo(Date.from(
                    LocalDate.now(ZoneId.systemDefault()).atStartOfDay(ZoneId.systemDefault()).toInstant())) >= 0) {
                ((SimpleObjectProperty<Date>) property).set(oldValue);
                Platform.runLater(() -> Dialogs.error(
                        "Non è possibile selezionare una data futura o la data odierna perchè non è ancora conclusa"));
                return;
            }

            // The row is found by scanning toDateValues for this exact property object, then its
            // start date is looked up under the same TreeItem.
            Optional<Map.Entry<TreeItem<String>, SimpleObjectProperty<Date>>> entry = MailAccountController.this.toDateValues
                    .entrySet()
                    .stream()
                    .filter(e -> e.getValue().equals(property))
                    .findAny();
            entry.ifPresent(value -> {
                ObservableValue<Date> fromValue = MailAccountController.this.fromDateValues.get(value.getKey());
                if (fromValue != null && fromValue.getValue() != null
                        && fromValue.getValue().compareTo(newValue) > 0) {
                    ((SimpleObjectProperty<Date>) property).set(oldValue);
                    Platform.runLater(() -> Dialogs.error(
                            "Inserire una data di fine sincronizzazione superiore alla data di inizio sincronizzazione"));
                }
            });
        }
    }

    /**
     * Sync from date change listener.
     */
    private class SyncFromDateChangeListener implements ChangeListener<Date> {
        /**
         * Mirrors the end-date listener, with one difference: a null start is rejected and
         * restored, because checkAndSaveAccount requires a start date for every synced folder.
         */
        @Override
        public void changed(ObservableValue<? extends Date> property, Date oldValue, Date newValue) {
            if (newValue == null) {
                ((SimpleObjectProperty<Date>) property).set(oldValue);
                Platform.runLater(() -> Dialogs.error(
                        "Inserire una data di inizio sincronizzazione valida"));
                return;
            }
            // Uses the same today-or-later rule as the end date, since the start, truncated to
            // midnight, must lie on a day that has already ended.
            if (newValue.compareTo(Date.from(
                    LocalDate.now(ZoneId.systemDefault()).atStartOfDay(ZoneId.systemDefault()).toInstant())) >= 0) {
                ((SimpleObjectProperty<Date>) property).set(oldValue);
                Platform.runLater(() -> Dialogs.error(
                        "Non è possibile selezionare una data futura o la data odierna perchè non è ancora conclusa"));
                return;
            }
            // The row is found by identity in fromDateValues, and the new start is refused if it
            // is later than that row's end date.
            Optional<Map.Entry<TreeItem<String>, SimpleObjectProperty<Date>>> entry = MailAccountController.this.fromDateValues
                    .entrySet()
                    .stream()
                    .filter(e -> e.getValue().equals(property))
                    .findAny();
            entry.ifPresent(value -> {
                ObservableValue<Date> toValue = MailAccountController.this.toDateValues.get(value.getKey());
                if (toValue != null && toValue.getValue() != null && toValue.getValue().compareTo(newValue) < 0) {
                    ((SimpleObjectProperty<Date>) property).set(oldValue);
                    Platform.runLater(() -> Dialogs.error(
                            "Inserire una data di inizio sincronizzazione inferiore alla data di fine sincronizzazione"));
                }
            });
        }
    }

    /**
     * Ask for account password.
     *
     * @param properties the properties
     * @param consumer the consumer
     */
    @SuppressWarnings("unused")
    private void askForAccountPassword(Properties properties, Consumer<String> consumer) {
        // Delegates to Dialogs, which receives both the properties and the consumer.
        Dialogs.askForAccountPassword(properties, consumer);
    }

    /**
     * Show loading.
     *
     * @param loading whether loading is in progress
     */
    private void showLoading(boolean loading) {
    }

}
