package it.soltaria.jpcsc;

/**
 * Stand-in for the PC/SC context of the card-reader library (not served by any registry): only the
 * members the project calls. One reader, named by the system property "jpcsc.reader"; a card is in
 * it when the system property "jpcsc.atr" gives its ATR in hex.
 */
public class Context {

	public void EstablishContext(int scope, String reserved1, String reserved2) {
	}

	public String[] ListReaders() {
		return new String[] { System.getProperty("jpcsc.reader", "Stand-in Reader 00 00") };
	}

	/** The card's state, or null when no card is set (the wait timed out). */
	public State WaitForCard(String reader, int timeout) {
		String atr = System.getProperty("jpcsc.atr");
		if (atr == null || atr.isEmpty()) {
			return null;
		}
		State state = new State();
		state.rgbAtr = new byte[atr.length() / 2];
		for (int i = 0; i < state.rgbAtr.length; i++) {
			state.rgbAtr[i] = (byte) Integer.parseInt(atr.substring(2 * i, 2 * i + 2), 16);
		}
		return state;
	}
}
