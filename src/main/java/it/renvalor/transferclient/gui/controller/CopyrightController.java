/*
 * When the FXML loader initializes this controller, it writes the application version, prefixed
 * with "versione ", into the injected label.
 */
package it.renvalor.transferclient.gui.controller;

import it.renvalor.transferclient.version.Version;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;

public class CopyrightController implements Initializable {

	@FXML
	Label appVersion;


	@Override
	public void initialize(URL location, ResourceBundle resources) {
		appVersion.setText("versione " + Version.get());
		
	}

}
