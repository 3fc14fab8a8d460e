/*
 * Shows a Date in a tree table cell as dd/MM/yyyy text and swaps in a DatePicker while the cell is
 * edited. Conversions between Date and LocalDate use the system default time zone, so a picked day
 * commits as midnight of that day in that zone.
 */
package it.renvalor.transferclient.gui.utils;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import javafx.scene.control.DatePicker;
import javafx.scene.control.TreeTableCell;

/**
 * Tree table cell showing a date as dd/MM/yyyy and editing it with a DatePicker. Clearing the
 * picker commits null.
 */
public class DateEditingCell< S > extends TreeTableCell< S, Date >
{

    private DatePicker datePicker;

    @Override
    public void startEdit()
    {
        // An empty row has no item to edit, so editing never starts there.
        if ( isEmpty() )
        {
            return;
        }
        super.startEdit();
        // Each edit gets a new picker that starts from the current item; a null item opens it
        // blank.
        this.datePicker = new DatePicker( toLocalDate( getItem() ) );
        // Choosing a date in the picker commits at once, with no separate confirm step.
        this.datePicker.setOnAction( event -> commitEdit( toDate( this.datePicker.getValue() ) ) );
        setText( null );
        setGraphic( this.datePicker );
    }

    @Override
    public void cancelEdit()
    {
        super.cancelEdit();
        setText( format( getItem() ) );
        setGraphic( null );
    }

    @Override
    protected void updateItem( final Date item, final boolean empty )
    {
        super.updateItem( item, empty );
        if ( empty )
        {
            setText( null );
            setGraphic( null );
        }
        else if ( isEditing() )
        {
            // The row can be refreshed while it is being edited, so the picker follows the new
            // item instead of the cell showing text.
            this.datePicker.setValue( toLocalDate( item ) );
            setText( null );
            setGraphic( this.datePicker );
        }
        else
        {
            setText( format( item ) );
            setGraphic( null );
        }
    }

    private static String format( final Date date )
    {
        // A null date shows as empty text instead of failing in the formatter.
        return date == null ? "" : new SimpleDateFormat( "dd/MM/yyyy" ).format( date );
    }

    private static LocalDate toLocalDate( final Date date )
    {
        return date == null ? null : date.toInstant().atZone( ZoneId.systemDefault() ).toLocalDate();
    }

    private static Date toDate( final LocalDate date )
    {
        // The time of day is dropped: the committed Date is the start of the chosen day.
        return date == null ? null : Date.from( date.atStartOfDay( ZoneId.systemDefault() ).toInstant() );
    }
}
