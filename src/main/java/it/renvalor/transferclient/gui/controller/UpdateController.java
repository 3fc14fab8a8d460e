/*
 * Drives the update screen: on load it asks an UpdateHandler to check for a new version, and the
 * handler answers through the three UpdateStateListener callbacks, which hide the waiting
 * indicator and set the notice text. Only updateAvailable shows the update button and stores the
 * download URL. Clicking the button runs a background Task that downloads from that URL, feeds
 * byte progress into a ProgressForm, and then hands the downloaded file to UpdateTask. The
 * progress dialog closes whether the task succeeds or fails, and a failure is also reported in an
 * error dialog.
 */
package it.renvalor.transferclient.gui.controller;

import it.renvalor.transferclient.gui.Dialogs;
import it.renvalor.transferclient.gui.ProgressForm;
import it.renvalor.transferclient.gui.UpdateHandler;
import it.renvalor.transferclient.gui.UpdateStateListener;
import it.renvalor.transferclient.gui.utils.FxUtils;
import it.renvalor.transferclient.transfer.TransferMonitor;
import it.renvalor.transferclient.update.DownloadNewVersionTask;
import it.renvalor.transferclient.update.UpdateTask;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.util.ResourceBundle;

import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.HBox;

public class UpdateController implements Initializable, UpdateStateListener {

    @FXML
    Label updateNotice;

    @FXML
    Button updateButton;

    @FXML
    ProgressIndicator waitingIndicator;

    /**
     * Set only by updateAvailable and read by the update task, so it is null until a new version
     * has been reported, which is also the only time the button becomes visible.
     */
    URL updateUrl;
    @FXML
    HBox indicatorBox;
    @FXML
    HBox buttonBox;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        updateButton.setVisible(false);
        // Tying managed to visible makes a hidden indicator or button take no layout space, so the
        // box collapses instead of leaving a gap.
        waitingIndicator.managedProperty().bind(waitingIndicator.visibleProperty());
        updateButton.managedProperty().bind(updateButton.visibleProperty());
        // Started after the bindings so any callback that hides or shows nodes finds them already
        // wired.
        new UpdateHandler(this).checkForUpdates();
    }

    @FXML
    public void backToHome(ActionEvent event) throws IOException {
        FxUtils.loadScene(((Node)event.getSource()).getScene(), "/resources/layout/choose_action.fxml");
    }

    @FXML
    public void updateClient(ActionEvent event) {
        ProgressForm pForm = new ProgressForm();
        // The task is bound to the progress bar before the dialog is shown and the thread started,
        // so the bar follows the download from its first update.
        Task<Void> task =  createUpdateTask(pForm);
        pForm.activateProgressBar(task);
        pForm.getDialogStage().show();
        startTask(task);
    }

    private void startTask(Task<Void> task) {
        Thread thread = new Thread(task);
        // A daemon thread does not keep the JVM running if the application exits mid-download.
        thread.setDaemon(true);
        thread.start();
    }

    private Task<Void> createUpdateTask(ProgressForm pForm) {
        Task<Void> task = new Task<Void>(){
            @Override
            public Void call() throws InterruptedException {
                try {
                    Path file = new DownloadNewVersionTask().download(updateUrl, new TransferMonitor() {
                        @Override
                        public void progress(String fileName, long count, long fileSizeInBytes) {
                            // Converts bytes into a task fraction, e.g. 512 of 2048 bytes gives
                            // progress 0.25; Task hands the value to the FX thread itself, so
                            // calling it from the download thread is allowed.
                            updateProgress(count, fileSizeInBytes);
                        }
                    });
                    new UpdateTask().update(file);
                    return null;
                } catch (Exception e) {
                    // Rethrowing makes the task end as failed, which sets the exception property
                    // (error dialog) and runs onFailed (dialog close).
                    throw new RuntimeException(e);
                }
            }
        };

        task.exceptionProperty().addListener((observable, oldValue, newValue) -> {
            // The listener fires on every change of the property, so the null check skips changes
            // that clear it.
            if (newValue != null) {
                Exception ex = (Exception) newValue;
                Dialogs.error("Errore durante il download della nuova versione", ex);
            }
        });

        task.setOnSucceeded(event -> {
            pForm.getDialogStage().close();
        });

        task.setOnFailed(event -> {
            pForm.getDialogStage().close();
        });

        return task;
    }


    @Override
    public void updateCheckError(Exception e) {
        waitingIndicator.setVisible(false);
        updateNotice.setText("Si è verificato un errore durante il controllo aggiornamenti");
        Dialogs.error("Si è verificato un errore durante il controllo aggiornamenti", e);
    }

    @Override
    public void updateAvailable(URL url) {
        waitingIndicator.setVisible(false);
        updateNotice.setText("E' disponibile una nuova versione, clicca sul bottone 'Aggiorna ed esci' per aggiornare");
        updateButton.setVisible(true);
        updateUrl = url;
    }

    @Override
    public void noUpdateAvailable() {
        waitingIndicator.setVisible(false);
        updateNotice.setText("Si dispone della versione più aggiornata di DigitalHubTools");
    }
}
