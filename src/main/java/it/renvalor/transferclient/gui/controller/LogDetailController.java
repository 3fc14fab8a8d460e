/*
 * Shows a log file line by line and lets the user save a copy. A background thread reads the file;
 * each line starting with "-" is not displayed but becomes the style of the lines after it. Every
 * other line is added on the JavaFX thread as a styled Text inside its own TextFlow. The scroll
 * pane is bound to follow the content, so the view stays at the bottom as lines arrive.
 */
package it.renvalor.transferclient.gui.controller;

import it.renvalor.transferclient.gui.Dialogs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.FileChooser;

public class LogDetailController implements Initializable {

    private Path logFile;

    private EventHandler<ActionEvent> backAction;
    @FXML
    Button indexButton;

    @FXML
    ScrollPane scrollPane;

    @FXML
    VBox contentBox;

    private Logger log = Logger.getLogger(this.getClass().getName());

    public LogDetailController(Path logFile, EventHandler<ActionEvent> backAction) {
        this.logFile = logFile;
        this.backAction = backAction;
    }

    @FXML
    public void back(ActionEvent event){
        backAction.handle(event);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        asyncLoadLogFile();

        // Binding vmax and vvalue to the same height keeps vvalue equal to vmax, which holds the
        // view scrolled to the bottom.
        scrollPane.vmaxProperty().bind(contentBox.heightProperty());
        scrollPane.vvalueProperty().bind(contentBox.heightProperty());

    }

    private void asyncLoadLogFile(){

        new Thread(() -> {
            try(BufferedReader reader = Files.newBufferedReader(logFile)){

                // Lines read before the first "-" line are added with a null style.
                String style = null;

                String str;
                while ((str = reader.readLine()) != null){

                    // Le righe che iniziano con "-" impostano lo stile delle righe successive
                    if(str.startsWith("-")){
                        // The whole marker line is used as the inline style, for example
                        // "-fx-fill: red;", and applies until the next marker.
                        style = str;
                        continue;
                    }

                    appendText(str, style);

                }

            } catch (IOException  e) {
                log.log(Level.SEVERE, "unable to load log file", e);
                // Runs on the reader thread, so the dialog is posted to the JavaFX thread.
                Platform.runLater(() -> Dialogs.error("Impossibile leggere il file di log", e));
            }
        }).start();
    }

    private void appendText(String str, String style) {
        // Called from the reader thread; each line becomes a separate TextFlow child of
        // contentBox, added in the order it was read.
        Platform.runLater(() -> {
            Text t = new Text();
            t.setStyle(style);
            t.setText(str);
            TextFlow textFlow = new TextFlow(t);
            contentBox.getChildren().add(textFlow);
            contentBox.requestLayout();
        });
    }

    @FXML
    public void saveLogFile(){

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Salvataggio log file");
        fileChooser.setInitialFileName("archive_log.txt");
        File file = fileChooser.showSaveDialog(contentBox.getScene().getWindow());

        // showSaveDialog returns null when the user cancels, and then nothing is copied.
        if(file != null){
            try {
                // The dialog has already asked whether to replace an existing file.
                Files.copy(logFile, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch(IOException e){
                Dialogs.error("Impossibile salvare il file", e);
            }
        }
    }
}
