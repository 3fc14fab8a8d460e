/*
 * Drives the schedule part of the profile settings: a checkbox turns scheduling on, and a choice
 * box picks the interval in hours. It reads and writes SCHEDULE_HOURLY_RATE in the Properties
 * passed in by the account settings controller.
 */
package it.renvalor.transferclient.gui.controller;

import it.renvalor.transferclient.properties.Properties;
import it.renvalor.transferclient.properties.Property;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.layout.HBox;

public class DigitalHubScheduleSettingsController implements Initializable {

    @FXML
    CheckBox checkboxEnableSchedule;

    @FXML
    HBox timeScheduleBox;

    private Properties properties;

    @FXML
    ChoiceBox<Integer> choiceHours;

    public DigitalHubScheduleSettingsController(Properties properties) {
        this.properties = properties;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The hour choice starts disabled and the listener keeps it enabled only while the
        // checkbox is ticked; ticking it below for a stored rate fires the listener and enables
        // it.
        timeScheduleBox.setDisable(true);
        checkboxEnableSchedule.selectedProperty().addListener((observable, oldValue, newValue) -> timeScheduleBox.setDisable( !newValue ));
        // Allowed intervals, with 24 as the default when the profile has no stored rate.
        choiceHours.setItems(FXCollections.observableArrayList(2, 4, 8, 12, 24));
        choiceHours.setValue(24);
        properties.ifIntProperty(Property.SCHEDULE_HOURLY_RATE, hourlyRate -> {
            checkboxEnableSchedule.setSelected(true);
            choiceHours.setValue(hourlyRate);
        });
    }

    /**
     * Writes into the Properties given as a parameter; unticking removes the rate, which turns
     * scheduling off for the profile. It always returns null, meaning no error.
     */
    public String checkAndSaveProperties( Properties properties ) {
        if( checkboxEnableSchedule.isSelected() ) {
            properties.putUserProperty( Property.SCHEDULE_HOURLY_RATE, choiceHours.getValue().intValue() );
        } else {
            properties.removeUserProperty( Property.SCHEDULE_HOURLY_RATE );
        }
        return null;
    }
}
