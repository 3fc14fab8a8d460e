package it.soltaria.jpcsc;

/**
 * Stand-in for the reader state of the card-reader library (not served by any registry): only the
 * member the project reads.
 */
public class State {

	/** ATR of the card in the reader. */
	public byte[] rgbAtr;
}
