/*
 * Edits the SCHEDULE_TIME setting as an hour and minute pair behind an enable checkbox. initialize
 * loads any stored "hours:minutes" value into the fields, and checkAndSaveProperties writes the
 * fields back or removes the setting.
 */
package it.renvalor.transferclient.gui.controller;

import it.renvalor.transferclient.gui.utils.BoundedIntegerConverter;
import it.renvalor.transferclient.properties.Properties;
import it.renvalor.transferclient.properties.Property;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.HBox;

public class ScheduleSettingsController implements Initializable {
	
	@FXML CheckBox checkboxEnableSchedule;
	@FXML HBox timeScheduleBox;
	@FXML TextField hoursField, minutesField;
	
	private Properties properties;
	
	public ScheduleSettingsController(Properties properties) {
		this.properties = properties;
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Each field gets a TextFormatter whose BoundedIntegerConverter is given 23 for hours and
		// 59 for minutes.
		hoursField.setTextFormatter(new TextFormatter<>(new BoundedIntegerConverter(23)));
		minutesField.setTextFormatter(new TextFormatter<>(new BoundedIntegerConverter(59)));
				
		/* Disable time schedule box if unselected */
		timeScheduleBox.setDisable(true);
		
		// Registered before the stored value is read, so setSelected(true) below also enables the
		// time box.
		checkboxEnableSchedule.selectedProperty() .addListener((observable, oldValue, newValue) -> timeScheduleBox.setDisable(!newValue));
		
		properties.ifProperty(Property.SCHEDULE_TIME, (time) -> {
			checkboxEnableSchedule.setSelected(true);
			// The stored value must contain a ":"; the part before it goes to hours and the part
			// after it to minutes.
			hoursField.setText(time.split(":")[0]);
			minutesField.setText(time.split(":")[1]);
		});
	}	
	
	/**
	 * Change properties, return an error string otherwise.
	 * @param properties The properties
	 * @return <code>null</code> if everything is ok.
	 */
	public String checkAndSaveProperties(Properties properties) {
		// Writes to the Properties passed in, not to the constructor field. Hours "8" and minutes
		// "5" are stored as "8:5"; if either field is empty the error text is returned and nothing
		// is saved.
		if(checkboxEnableSchedule.isSelected()) {
			if(hoursField.getText().isEmpty() || minutesField.getText().isEmpty()) {
				return "Data e ora di schedulazione non valida";
			} else {
				properties.putUserProperty(Property.SCHEDULE_TIME, hoursField.getText() + ":" + minutesField.getText());
			}
		} else {
			properties.removeUserProperty(Property.SCHEDULE_TIME);
		}
		
		return null;
	}
}
