package it.soltaria.crypt;

import org.apache.log4j.Logger;

public class DataSignerl {

	protected Logger logger = Logger.getLogger(DataSignerl.class);
	
	public byte[] ATR;

	
	public static void main(String args[]) {

		DataSignerl dl = new DataSignerl();
		dl.loadDLL();
	}

	/**
	 * @return the ATR read by the native library, or null if GetATR fails
	 */
	public String loadDLL() {
		System.loadLibrary("DataSignerl");
		// GetATR is native. Only a return of 0 makes ATR be read, and it is decoded with the
		// platform charset.
		int value = GetATR() ;
		logger.trace("value from GetATR:" + value);
		if (value == 0) {
			return new String(ATR);
		}
		else return null;
	}

	private native int GetATR();
}
