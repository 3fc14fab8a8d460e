/*
 * A dialog that asks for a password and yields the typed text when OK is pressed, and null
 * otherwise. An optional check box lets the caller find out afterwards whether the user asked for
 * the password to be saved.
 */
package it.renvalor.transferclient.gui.utils;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.PasswordField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class PasswordDialog extends Dialog<String> {

    private PasswordField passwordField;
    private CheckBox savePasswordCheckbox;

    public PasswordDialog(boolean showSavePassword) {
        // Create the custom dialog.
        setTitle("Password");
        setHeaderText("Please enter your password.");

        // Set the button types.
        ButtonType passwordButtonType = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
        getDialogPane().getButtonTypes().addAll(passwordButtonType, ButtonType.CANCEL);

        // Create the password field.
        passwordField = new PasswordField();
        passwordField.setPromptText("Password");
        
        VBox vBox = new VBox();
        vBox.setPadding(new Insets(20, 20, 20, 20));
        
        HBox hBox = new HBox();
        hBox.getChildren().add(passwordField);
        hBox.setPadding(new Insets(20, 20, 20, 20));
        HBox.setHgrow(passwordField, Priority.ALWAYS);
        vBox.getChildren().add(hBox);
        
        // The check box exists only when requested, so savePasswordCheckbox stays null otherwise
        // and every use of it must check for null first.
        if (showSavePassword) {
            savePasswordCheckbox = new CheckBox();
            savePasswordCheckbox.setText("Salva password");
            vBox.getChildren().add(savePasswordCheckbox);
        }
        
        getDialogPane().setContent(vBox);

        // Request focus on the password field by default.
        Platform.runLater(() -> passwordField.requestFocus());

        // Return the password when the OK button is clicked.
        setResultConverter(dialogButton -> {
            // Only the custom OK type yields the text. Cancel or closing the dialog maps to null,
            // so OK on an empty field gives an empty string rather than null.
            if (dialogButton == passwordButtonType) {
                return passwordField.getText();
            }
            return null;
        });
    }

    public boolean isSavePasswordRequested() {
        // This is false when the dialog was built without the check box.
        return savePasswordCheckbox != null && savePasswordCheckbox.isSelected();
    }

    public PasswordField getPasswordField() {
        return passwordField;
    }
}
