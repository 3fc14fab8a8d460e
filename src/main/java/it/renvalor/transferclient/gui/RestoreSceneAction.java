package it.renvalor.transferclient.gui;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Event listener for {@link ActionEvent}s that switch scene to the desired value.
 *
 */
public class RestoreSceneAction implements EventHandler<ActionEvent> {
	private Scene sceneToRestore;
	
	/**
	 * Create a new event listener for the specified scene.
	 * @param sceneToRestore Scene to switch to
	 */
	public RestoreSceneAction(Scene sceneToRestore) {
		this.sceneToRestore = sceneToRestore;
	}

	@Override
	public void handle(ActionEvent event) {
		// The event source must be a Node already shown in a Stage. Any other source or window
		// type throws ClassCastException.
		Stage stage = (Stage) ((Node)event.getSource()).getScene().getWindow();
		stage.setScene(sceneToRestore);
	}
}
