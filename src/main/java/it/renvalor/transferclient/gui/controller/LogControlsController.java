/*
 * Handles a click on the log controls by switching the current scene to the log detail view for
 * the given file. The back action passed to that view restores the scene that was showing at click
 * time. A failure to load the view is logged and shown in a dialog.
 */
package it.renvalor.transferclient.gui.controller;

import it.renvalor.transferclient.gui.Dialogs;
import it.renvalor.transferclient.gui.RestoreSceneAction;
import it.renvalor.transferclient.gui.utils.FxUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;

public class LogControlsController {

    private Path logFile;
    private Logger log = Logger.getLogger(this.getClass().getName());

    public LogControlsController(Path logFile) {
        this.logFile = logFile;
    }

    @FXML
    public void openLogDetail(MouseEvent ev) {
        try {
            // Both arguments are evaluated before loadScene runs, so RestoreSceneAction captures
            // the scene as it was at the click.
            FxUtils.loadScene(((Node) ev.getSource()).getScene(), "/resources/layout/log_detail.fxml", new LogDetailController(logFile, new RestoreSceneAction(((Node) ev.getSource()).getScene())));
        } catch (IOException e) {
            log.log(Level.SEVERE, "impossibile cambiare scena", e);
            Dialogs.error("impossibile cambiare scena", e);
        }
    }

}
