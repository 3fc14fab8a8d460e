/*
 * Provides a modal utility window with a label and a progress bar for a download. The bar starts
 * indeterminate and, after activateProgressBar, follows a Task's progress, and closing the window
 * cancels that task.
 */
package it.renvalor.transferclient.gui;

import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class ProgressForm
{
    private final Stage dialogStage;
    private final ProgressBar pb = new ProgressBar();

    public ProgressForm()
    {
        dialogStage = new Stage();
        dialogStage.initStyle( StageStyle.UTILITY );
        dialogStage.setResizable( false );
        dialogStage.initModality( Modality.APPLICATION_MODAL );

        dialogStage.setTitle( "Download della nuova versione" );

        // PROGRESS BAR
        pb.setProgress( -1F );

        final VBox vb = new VBox();
        vb.setPadding( new Insets( 10, 10, 10, 10 ) );
        vb.setSpacing( 5 );
        vb.setAlignment( Pos.CENTER );

        final Node downloadLabel = new Label( "Download della nuova versione in corso, attendere..." );
        vb.getChildren().addAll( downloadLabel, pb );
        final Scene scene = new Scene( vb );

        this.dialogStage.setScene( scene );

    }

    /**
     * Once bound, the bar's progress cannot be set directly. Nothing here closes the window when
     * the task finishes, and getDialogStage exposes the stage for that.
     */
    public void activateProgressBar( final Task< ? > task )
    {
        pb.progressProperty().bind( task.progressProperty() );
        this.dialogStage.show();
        // A close request cancels the task; the event is not consumed, so the window still closes.
        this.dialogStage.setOnCloseRequest( event -> task.cancel() );
    }

    public Stage getDialogStage()
    {
        return this.dialogStage;
    }
}
