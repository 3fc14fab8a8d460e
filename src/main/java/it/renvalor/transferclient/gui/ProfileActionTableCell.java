/*
 * Table cell that fills each row of a profile-name table with controls from the ACCOUNT_CONTROLS
 * layout, wiring an AccountControlsController with the cell's profile type and the row's profile
 * name.
 */
package it.renvalor.transferclient.gui;

import it.renvalor.transferclient.gui.controller.AccountControlsController;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TableCell;

public class ProfileActionTableCell extends TableCell< String, String >
{

    private final Logger log = Logger.getLogger( getClass().getName() );
    /**
     * Fixed when the cell is constructed, so every row this cell renders uses the same profile
     * type.
     */
    private ProfileType type;

    public ProfileActionTableCell( final ProfileType type )
    {
        this.type = type;
    }

    @Override
    protected void updateItem( final String item, final boolean empty )
    {
        super.updateItem( item, empty );
        // A null item counts as empty too, so no controller is ever built without a profile name.
        if ( empty || item == null )
        {
            this.setGraphic( null );
            setText( null );
        }
        else
        {
            final FXMLLoader loader = new FXMLLoader( this.getClass().getResource( FxResources.ACCOUNT_CONTROLS ) );
            try
            {
                log.fine( "loading row account controller: " + item );
                // The controller is set before load, which injects its @FXML fields. A fresh
                // controller is made on each update because cells are reused for different rows.
                loader.setController( new AccountControlsController( type, item ) );
                final Parent root = loader.load();
                this.setGraphic( root );
            }
            catch ( final IOException e )
            {
                // On failure the row shows no controls, and the error goes to the log only.
                log.log( Level.SEVERE, "Impossibile creare la grafica dei bottoni", e );
                this.setGraphic( null );
            }
            this.setText( null );
        }
    }

}
