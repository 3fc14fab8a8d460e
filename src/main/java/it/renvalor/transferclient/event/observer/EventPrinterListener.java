/*
 * Callback that receives each formatted message together with its style string.
 */
package it.renvalor.transferclient.event.observer;

public interface EventPrinterListener {

	void appendText(String text, String style);
}
