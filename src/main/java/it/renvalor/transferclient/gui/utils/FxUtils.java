/*
 * Helpers that replace the content of an existing window with a layout loaded from an FXML
 * resource, optionally with a resource bundle and a controller. A separate helper opens the About
 * layout in a new stage with the application icon.
 */
package it.renvalor.transferclient.gui.utils;

import java.io.IOException;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

public class FxUtils {

    public static void loadScene(Scene scene, String resource, ResourceBundle bundle, Object controller) throws IOException {
        // The scene must already be attached to a Stage. That window is reused and given a fresh
        // Scene built from the loaded root.
        Stage primaryStage = (Stage)scene.getWindow();

        FXMLLoader loader = new FXMLLoader(FxUtils.class.getResource(resource), bundle);

        // Without an explicit controller, the loader uses whatever controller the FXML itself
        // declares.
        if (controller != null) {
            loader.setController(controller);
        }

        Parent root = loader.load();

        primaryStage.setScene(new Scene(root));
        primaryStage.show();
    }

    public static void loadScene(Scene scene, String resource) throws IOException {
        loadScene(scene, resource, null, null);
    }

    public static void loadScene(Scene scene, String resource, Object controller) throws IOException {
        loadScene(scene, resource, null, controller);
    }

    public static void openAbout(Class<?> loadingClass) throws IOException {
        FXMLLoader loader = new FXMLLoader(loadingClass.getResource("/resources/layout/copyright.fxml"));
        Parent root = loader.load();
        Stage stage = new Stage();
        stage.getIcons().add(new Image(loadingClass.getResource("/resources/images/icon.png").toString()));
        stage.setTitle("About");
        stage.setScene(new Scene(root, 450, 450));
        stage.show();
    }
}
