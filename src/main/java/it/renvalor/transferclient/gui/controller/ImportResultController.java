/*
 * Shows the messages extracted from one import result file. initialize puts the file name in the
 * label and starts a daemon thread that runs ImportResultErrorExctractor, sending each error and
 * success message to showFileContent. That method appends the message to a read-only text area on
 * the JavaFX thread. Back delegates to the handler given at construction.
 */
package it.renvalor.transferclient.gui.controller;

import it.renvalor.transferclient.transfer.download.ImportResultErrorExctractor;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.util.ResourceBundle;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;

public class ImportResultController implements Initializable {

    @FXML
    TextArea importResultTextArea;

    @FXML
    Label fileNameLabel;

    private Path resultFile;
    private Logger log = Logger.getLogger(getClass().getName());
    private EventHandler<ActionEvent> backAction;

    public ImportResultController(Path resultFile, EventHandler<ActionEvent> backAction) {
        this.resultFile = resultFile;
        this.backAction = backAction;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        fileNameLabel.setText(resultFile.getFileName().toString());

        importResultTextArea.setEditable(false);

        // The same consumer receives both error and success messages, so they all end up in one
        // text area.
        fetchFileContent(resultFile, this::showFileContent);

    }

    private void fetchFileContent(Path fileToShow, Consumer<String> consumer) {
        runAsync(() -> {
            try {
                new ImportResultErrorExctractor(fileToShow)
                        .errors(consumer::accept)
                        .success(consumer::accept);
            } catch (IOException e) {
                log.log(Level.SEVERE, "error while reading error file", e);
                // A read failure is logged and also shown as a line in the text area, not in a
                // dialog.
                showFileContent("Errore durante la lettura del file");
            }
        });
    }

    private void runAsync(Runnable toRun) {
        Thread t = new Thread(toRun);
        // Daemon, so a read still running does not keep the application alive after exit.
        t.setDaemon(true);
        t.start();
    }



    private void showFileContent(String content) {
        // Called from the worker thread, so the update is posted to the JavaFX thread. Each call
        // appends the message and a newline: "A" then "B" gives "A\nB\n".
        Platform.runLater(() -> importResultTextArea.setText(importResultTextArea.getText() + content + "\n"));
    }

    @FXML
    public void onBack(ActionEvent event) throws IOException {
        backAction.handle(event);
    }
}
