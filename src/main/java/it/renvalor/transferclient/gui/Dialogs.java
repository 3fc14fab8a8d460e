/*
 * Shows the application's JavaFX alerts and runs the flow that obtains and verifies a mail-account
 * password. Error alerts go through ensureUIThread, so they can be raised from any thread. The
 * password flow starts in askForAccountPassword. It goes straight to testAccount when a stored
 * password exists, or to reAskPasswordInvalid, which shows a PasswordDialog. testAccount tries an
 * IMAP login on a background thread and, on failure, shows the error and loops back to the dialog
 * until the login works or the user cancels. The consumer gets the working password, or null on
 * cancel.
 */
package it.renvalor.transferclient.gui;

import it.renvalor.mail.MailReaderClient;
import it.renvalor.transferclient.event.EventNotifier;
import it.renvalor.transferclient.event.TransferEventObserver;
import it.renvalor.transferclient.gui.utils.PasswordDialog;
import it.renvalor.transferclient.properties.Properties;
import it.renvalor.transferclient.properties.Property;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

public class Dialogs
{

    private static Logger log = Logger.getLogger( Dialogs.class.getName() );;

    /**
     * Renders the throwable's full stack trace, causes included, into a string so it can sit in
     * the alert's expandable area; a null throwable gives an alert with only the header.
     */
    public static void error( final String errorMsg, final Throwable ex )
    {
        String exceptionText = null;
        if ( ex != null )
        {
            final StringWriter sw = new StringWriter();
            final PrintWriter pw = new PrintWriter( sw );
            ex.printStackTrace( pw );
            exceptionText = sw.toString();
        }
        error( errorMsg, exceptionText );
    }

    public static void error( final String errorMsg, final String exceptionText )
    {
        // An Alert must be built and shown on the JavaFX thread; from any other thread the work is
        // queued, and this method returns before the alert appears.
        ensureUIThread( () -> {
            final Alert alert = new Alert( Alert.AlertType.ERROR );
            alert.setTitle( "Errore!" );
            alert.setHeaderText( errorMsg );
            if ( exceptionText != null )
            {

                // The expandable section is added only when there is trace text to show.
                final Label label = new Label( "The exception stacktrace was:" );

                final TextArea textArea = new TextArea( exceptionText );
                textArea.setEditable( false );
                textArea.setWrapText( true );

                // Unbounded max sizes plus ALWAYS grow let the text area fill the expanded pane
                // when the dialog is resized.
                textArea.setMaxWidth( Double.MAX_VALUE );
                textArea.setMaxHeight( Double.MAX_VALUE );
                GridPane.setVgrow( textArea, Priority.ALWAYS );
                GridPane.setHgrow( textArea, Priority.ALWAYS );
                final GridPane expContent = new GridPane();
                expContent.setMaxWidth( Double.MAX_VALUE );
                expContent.add( label, 0, 0 );
                expContent.add( textArea, 0, 1 );
                alert.getDialogPane().setExpandableContent( expContent );
            }
            alert.showAndWait();
        } );
    }

    /**
     * Runs the runnable at once when already on the FX thread, otherwise posts it with
     * Platform.runLater; either way it runs on the FX thread.
     */
    private static void ensureUIThread( final Runnable toInwoke )
    {
        if ( !Platform.isFxApplicationThread() )
        {
            Platform.runLater( toInwoke );
            return;
        }
        toInwoke.run();
    }

    /**
     * The cast selects the String overload, because a bare null would be ambiguous between the
     * String and Throwable versions.
     */
    public static void error( final String errorMsg )
    {
        error( errorMsg, (String)null );
    }

    /**
     * A stored MAIL_PASSWORD skips the dialog and goes straight to a login test; if that login
     * fails, the dialog is shown afterwards from testAccount.
     */
    public static void askForAccountPassword( final Properties properties, final Consumer< String > consumer )
    {
        final String mailPassword = properties.getProperty( Property.MAIL_PASSWORD );
        if ( mailPassword != null )
        {
            testAccount( properties, mailPassword, consumer );
            return;
        }
        // Callers run on the scheduler thread, and the dialog must be built on the JavaFX thread.
        ensureUIThread( () -> reAskPasswordInvalid( properties, consumer ) );
    }

    /**
     * Must run on the FX thread because it builds and shows a modal dialog. Cancelling passes null
     * to the consumer and ends the flow.
     */
    private static void reAskPasswordInvalid( final Properties properties, final Consumer< String > consumer )
    {
        final PasswordDialog dialog = new PasswordDialog( true );
        dialog.setTitle( "Inserisci password per l'account" );
        dialog.setHeaderText( String.format( "Inserisci password per l'account %1$s", properties.getProperty( Property.MAIL_ACCOUNT ) ) );
        dialog.setContentText( "Password:" );

        // Traditional way to get the response value.
        final Optional< String > result = dialog.showAndWait();

        if ( !result.isPresent() )
        {
            consumer.accept( null );
            return;
        }

        // The password is written into the user properties and saved to the CODI_EMAIL profile
        // file named by MAIL_ACCOUNT before the login is tested.
        if ( dialog.isSavePasswordRequested() )
        {
            properties.putUserProperty( Property.MAIL_PASSWORD, result.get() );
            properties.saveUserProperties( ProfileHelper.getProfileFile( ProfileType.CODI_EMAIL, properties.getProperty( Property.MAIL_ACCOUNT ) ) );
        }
        testAccount( properties, result.get(), consumer );
    }

    /**
     * Runs the IMAP login off the FX thread so the UI stays responsive. Results return through
     * Platform.runLater, so the consumer and any dialogs run on the FX thread.
     */
    private static void testAccount( final Properties properties, final String password, final Consumer< String > consumer )
    {
        final Task< Void > task = new Task< Void >()
        {
            @Override
            protected Void call() throws Exception
            {
                // IMAP_PROTOCOL defaults to "imaps", the client gets a notifier with no observers,
                // and try-with-resources closes the client after the attempt.
                try (final MailReaderClient client = new MailReaderClient( properties.getProperty( Property.IMAP_PROTOCOL, "imaps" ),
                        EventNotifier.from( new TransferEventObserver[0] )))
                {
                    // The port defaults to 0 when MAIL_IMAP_PORT is unset; any exception from
                    // connect is treated as a failed login.
                    client.connect( properties.getProperty( Property.MAIL_IMAP_SERVER ),
                            properties.getIntProperty( Property.MAIL_IMAP_PORT, 0 ),
                            properties.getProperty( Property.MAIL_ACCOUNT ),
                            password );
                    // Reached only when connect returns without throwing.
                    Platform.runLater( () -> consumer.accept( password ) );
                }
                catch ( final Exception e )
                {
                    log.log( Level.INFO, "Unable to login with provided account", e );
                    // The error alert and the new prompt run in the same FX runnable, so the retry
                    // loop repeats until success or cancel.
                    Platform.runLater( () -> {
                        error( "Impossibile eseguire il login con l'account selezionato", e );
                        reAskPasswordInvalid( properties, consumer );
                    } );
                }
                return null;
            }
        };
        // A new plain thread is started for each login attempt.
        new Thread( task ).start();

    }

    /**
     * Does not block, because show returns at once. Unlike error, no thread switch is made here,
     * so it has to be called on the FX thread.
     */
    public static void info( final String title, final String content )
    {
        final Alert alert = new Alert( Alert.AlertType.INFORMATION );
        alert.setTitle( title );
        alert.setHeaderText( null );
        alert.setContentText( content );
        alert.show();
    }

    /**
     * Blocks until answered; an empty Optional means the dialog was closed without pressing a
     * button.
     */
    public static Optional< ButtonType > confirm( final String title, final String content )
    {
        final Alert alert = new Alert( Alert.AlertType.CONFIRMATION );
        alert.setTitle( title );
        alert.setHeaderText( null );
        alert.setContentText( content );
        return alert.showAndWait();
    }

    /**
     * The consumer runs only when the user confirms with OK; on cancel it is not called.
     */
    public static void input( final String title, final Consumer< String > inputConsumer )
    {
        final TextInputDialog dialog = new TextInputDialog();
        dialog.setTitle( title );
        dialog.setHeaderText( title );
        final Optional< String > result = dialog.showAndWait();
        result.ifPresent( inputConsumer );
    }
}
