/*
 * Table cell that shows each log-file row as a set of controls loaded from the LOG_CONTROLS
 * layout, with a LogControlsController bound to that row's path.
 */
package it.renvalor.transferclient.gui;

import it.renvalor.transferclient.gui.controller.LogControlsController;

import java.io.IOException;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TableCell;

public class LogTableCell extends TableCell< Path, Path >
{

    private Logger log = Logger.getLogger( getClass().getName() );

    /**
     * Cells are reused as the table scrolls, so every call must reset both graphic and text; each
     * non-empty update builds a new loader and controller for the current path.
     */
    @Override
    protected void updateItem( final Path item, final boolean empty )
    {
        super.updateItem( item, empty );
        if ( empty )
        {
            this.setGraphic( null );
            setText( null );
        }
        else
        {
            final FXMLLoader loader = new FXMLLoader( this.getClass().getResource( FxResources.LOG_CONTROLS ) );
            try
            {
                log.fine( "loading row account controller: " + item );
                loader.setController( new LogControlsController( item ) );
                final Parent root = loader.load();
                this.setGraphic( root );
            }
            catch ( final IOException e )
            {
                // A failed load leaves the cell blank instead of throwing out of the table's
                // layout pass.
                log.log( Level.SEVERE, "Impossibile creare la grafica dei bottoni", e );
                this.setGraphic( null );
            }
            // Clearing the text means only the graphic is shown.
            this.setText( null );
        }
    }

}
