package it.soltaria.jades.dts;

import java.util.StringTokenizer;

/**
 * Eccezione relativa alla generazione della marca temporale.
 * In genere si tratta dei messaggi di errore provenienti dal server.
 * 
 */
@SuppressWarnings("serial")
public class TimeStampException extends Exception {
	public static final String _VERSION = "$Revision: 1.1.1.1 $,$Date: 2010-06-23 11:57:03 $";
	
	private Exception cause;
	private int errCode;
	
	/**
	 * Equivale a:<br/>
	 * <code>TimeStampException(null, message, code)</code>
	 * 
	 * @param message Messaggio d'errore.
	 * @param code Codice di ritorno del messaggio d'errore.
	 */
	public TimeStampException(String message, int code) {
		this(null, message, code);
	}

	/**
	 * Crea un messaggio d'errore senza codice di ritorno.
	 * 
	 * @param message Messaggio d'errore.
	 */
	public TimeStampException(String message) {
		super(message);
	}

	/**
	 * Crea un messaggio d'errore con eccezione annidata e codice di ritorno.
	 * 
	 * @param cause Exception originaria causa di questa.
	 * @param message Messaggio d'errore.
	 * @param errCode Codice di ritorno del messaggio d'errore.
	 */
	public TimeStampException(Exception cause, String message, int errCode) {
		super(message);
		this.cause = cause;
		this.errCode = errCode;
	}

	/**
	 * Costruisce una TimeStampException dal messaggio di errore fornito
	 * dal server. Il messaggio e' composto da due righe di testo: la prima
	 * contiene il codice d'errore, la seconda il messaggio.
	 * 
	 * @param msg Messaggio proveniente dal server.
	 * @return Eccezione corrispondente al messaggio.
	 */
	public static TimeStampException parse(String msg) {
		if ((msg == null) || (msg.trim().length() == 0))
			return new TimeStampException("messaggio vuoto");
		
		StringTokenizer st = new StringTokenizer(msg, "\r\n");
		if (st.countTokens() < 2)
			return new TimeStampException(msg);
		int code = -1;
		try {
			code = Integer.parseInt(getValue(st.nextToken()));
		}
		catch (Exception e) { }
		return new TimeStampException(getValue(st.nextToken()), code);
	}

	/**
	 * Restituisce il codice di ritorno dell'eccezione.
	 */
	public int getCode() {
		return errCode;
	}
	
	/**
	 * Restituisce il messaggio dell'eccezione.
	 */
	@Override
	public String getMessage() {
		return cause == null ? super.getMessage() : super.getMessage() + "; nested exception:" + System.getProperty("line.separator") + cause.toString();
	}

	/**
	 * Restituisce il valore di una linea del tipo<br/>
	 * <code>chiave=valore</code>
	 * @param s Stringa con lo schema sopra descritto.
	 * @return Il valore successivo al separatore.
	 */
	private static String getValue(String s) {
		if (s == null)
			return "";
		int sep = s.indexOf((int)'=');
		return (sep == -1) ? s.trim() : s.substring(sep + 1).trim();
	}
}
