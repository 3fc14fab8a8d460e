package it.soltaria.firma.apps.remoteclient.common.tools;

/**
Classe di cui si occupa di gestire le credenziali del timestamp.
 */
public class TimeStampCred {
	/**
	 * There are no setters, so these values change only through a constructor.
	 */
	private String TimestampUser;
	private String TimestampPassword;
	private String TimestampUrl;
	private String TimestampAlgorithm;
	
	/**
	 * Costruttore della classe che inizializza le credenziali del timestamp.
	 * @param user
	 * @param password
	 * @param url
	 * @param alg
	 */
	public TimeStampCred(String user,String password,String url,String alg) {
		// Values are stored as given. None is checked for null or empty.
		TimestampUrl=url;
		TimestampUser=user;
		TimestampPassword=password;
		TimestampAlgorithm = alg;
	}
	
	/**
	 * Costruttore della classe che inizializza le credenziali del timestamp inserendo come algoritmo di default lo SHA-1.
	 * @param user
	 * @param password
	 * @param url
	 */
	public TimeStampCred(String user,String password,String url) {
		TimestampUrl=url;
		TimestampUser=user;
		TimestampPassword=password;
		// SHA-1 is the default hash algorithm. Use the four-argument constructor to choose
		// another.
		TimestampAlgorithm = "SHA-1";
	}

	/**
	 * metodo getter che restituisce l'algoritmo di hash del timestamp.
	 */
	public String getTimestampAlgorithm() {
		return TimestampAlgorithm;
	}

	/**
	 * metodo getter che restituisce la url del timestamp.
	 */
	public String getTimestampUrl() {
		return TimestampUrl;
	}
	
	/**
	 * metodo getter che restituisce la password del timestamp.
	 */
	public String getTimestampPassword() {
		return TimestampPassword;
	}
	
	/**
	 * metodo getter che restituisce lo user del timestamp.
	 */
	public String getTimestampUser() {
		return TimestampUser;
	}

}
