/*
 * Filters text edits so a field holds only empty text or a number parsed by a plain "0" pattern
 * that is no larger than maxValue. A rejected edit returns null, which leaves the field's text
 * unchanged.
 */
package it.renvalor.transferclient.gui.utils;

import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.util.function.UnaryOperator;

import javafx.scene.control.TextFormatter;

public class BoundedIntegerConverter implements UnaryOperator<TextFormatter.Change> {

	private int maxValue;
	private static final DecimalFormat format = new DecimalFormat("0");
	
	public BoundedIntegerConverter(int maxValue) {
		this.maxValue = maxValue;
	}
	
	@Override
	public TextFormatter.Change apply(TextFormatter.Change c) {
        if (c.getControlNewText().isEmpty()) {
            return c;
        }

        ParsePosition parsePosition = new ParsePosition(0);
        Number object = format.parse(c.getControlNewText(), parsePosition);

        // The whole text must be consumed. For "12a", parsing stops at index 2, which is less than
        // the length of 3, so the edit is rejected. Any comma is refused outright.
        if (object == null || c.getControlNewText().contains(",") || parsePosition.getIndex() < c.getControlNewText().length()) {
            return null;
        } else {
        	if (object.doubleValue() > maxValue) {
        		return null;
        	} else {
        		return c;
        	}        	
        }
	}

}
