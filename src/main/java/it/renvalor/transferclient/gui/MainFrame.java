/*
 * Serves as the JavaFX entry point. start copies launch parameters into system properties, sets
 * the icon and title, configures java.util.logging, initialises the scheduler through
 * SchedulerHandler.init, then loads and shows the CHOOSE_ACTION scene. Closing the window asks for
 * confirmation: on OK the FX platform is told to exit and the job scheduler is shut down,
 * otherwise the close is cancelled.
 */
package it.renvalor.transferclient.gui;

import it.renvalor.transferclient.gui.upload.JobScheduler;
import it.renvalor.transferclient.gui.upload.SchedulerHandler;
import it.renvalor.transferclient.properties.Property;
import it.renvalor.transferclient.utils.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.logging.LogManager;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.stage.Stage;

public class MainFrame extends Application
{


    @Override
    public void start( final Stage primaryStage ) throws Exception
    {
        // Runs first, so each later step of start already sees the copied properties.
        writeSystemPropertiesFromParameters();
        primaryStage.getIcons().add( new Image( MainFrame.class.getResource( FxResources.LOGO ).toString() ) );
        primaryStage.setTitle( Property.APP_NAME.toString() );

        initLogger();

        SchedulerHandler.init();

        final FXMLLoader loader = new FXMLLoader( MainFrame.class.getResource( FxResources.CHOOSE_ACTION ) );
        Parent root;
        root = loader.load();
        primaryStage.setScene( new Scene( root ) );
        // Consuming the event is what keeps the window open when the user declines.
        primaryStage.setOnCloseRequest( event -> {
            if ( requestCloseConfirm() )
            {
                Platform.exit();
                // Platform.exit only asks the toolkit to stop and then returns, so this line still
                // runs and shuts the scheduler down.
                JobScheduler.getScheduler().shutdownNow();
            }
            else
            {
                event.consume();
            }
        } );
        primaryStage.show();
    }

    private void writeSystemPropertiesFromParameters()
    {
        // Named parameters come from --key=value arguments; unnamed ones become properties with an
        // empty value, so the argument "debug" sets the property debug to "".
        for ( final Map.Entry< String, String > namedParameter : getParameters().getNamed().entrySet() )
        {
            System.setProperty( namedParameter.getKey(), namedParameter.getValue() );
        }
        for ( final String unnamedParameter : getParameters().getUnnamed() )
        {
            System.setProperty( unnamedParameter, "" );
        }
    }

    private boolean requestCloseConfirm()
    {
        final Alert alert = new Alert( Alert.AlertType.CONFIRMATION );
        alert.setTitle( "Chiudi" );
        alert.setHeaderText( "Sei sicuro di voler chiudere " + Property.APP_NAME.toString() + "?" );
        final Optional< ButtonType > result = alert.showAndWait();
        // Closing the alert without a button counts as CANCEL, so only an explicit OK returns
        // true.
        return result.orElse( ButtonType.CANCEL ) == ButtonType.OK;
    }

    /**
     * A logging.properties file in the working directory takes precedence over the bundled
     * resource. Any failure is printed to stderr and does not stop startup.
     */
    private void initLogger()
    {
        final LogManager logManager = LogManager.getLogManager();
        final File loggingFile = new File( "logging.properties" );
        InputStream is = null;
        try
        {
            if ( loggingFile.exists() )
            {
                is = new FileInputStream( loggingFile );
            }
            else
            {
                is = MainFrame.class.getResourceAsStream( "/resources/logging.properties" );
            }
            logManager.readConfiguration( is );
        }
        catch ( final Throwable e )
        {
            e.printStackTrace();
        }
        finally
        {
            // Closes whichever stream was opened, on both the success and the failure path.
            StreamUtils.closeQuietly( is );
        }
    }

    /**
     * Launches the JavaFX application.
     *
     * @param args
     *            the command line arguments
     */
    public static void main( final String... args )
    {
        launch( args );
    }
}
