package it.soltaria.jades.dts;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

import java.util.Base64;

/**
 * Client Java per il servizio di Time Stamping
 *
 */
public class Client {

	/** SHA-1 hash algorithm */
	public static final String SHA1_ALG_OID = "SHA-1";              // hash algorithm Object ID

	/** SHA-256 hash algorithm (default algorithm) */
	public static final String SHA256_ALG_OID = "SHA-256";

	/** Line separator (\r\n on Windows, \n on Unix) */
	private static final String NL = System.getProperty("line.separator", "\n");

	/** Logging object */
	private static Logger logger = Logger.getLogger(Client.class);

	/**
	 * True when the reply's content type, in any case, is application/timestamp-reply; false
	 * when the header is missing.
	 */
	protected static boolean isTimeStampReply(String contentType) {
		return contentType != null && contentType.toLowerCase().startsWith("application/timestamp-reply");
	}

	/**
	 * Throws unless the reply grants a token for hash, signed by the certificate that the token
	 * carries.
	 */
	protected static void checkToken(Token token, byte[] hash) throws TimeStampException {
		TimeStampResponse resp = token.getTimestampResponse();
		TimeStampToken tst = resp == null ? null : resp.getTimeStampToken();
		if (tst == null)
			throw new TimeStampException("Marca temporale non rilasciata: " + (resp == null ? "risposta non valida" : resp.getStatusString()));
		if (!Arrays.equals(hash, tst.getTimeStampInfo().getMessageImprintDigest()))
			throw new TimeStampException("La marca non riguarda l'hash richiesto");
		try {
			X509CertificateHolder cert = (X509CertificateHolder) tst.getCertificates().getMatches(tst.getSID()).iterator().next();
			tst.validate(new JcaSimpleSignerInfoVerifierBuilder().build(cert));
		} catch (Exception e) {
			throw new TimeStampException("Firma della marca non valida: " + e);
		}
	}

	/** Hash algorithm used to create document fingerprint */
	private String hashAlgOID;

	/** URL della TSA */
	protected URL url;

	/** Username */
	protected String userName;

	/** Password */
	protected String pwd;


	/** Proxy authentication handler */
	protected String proxyAuth;

	// Keywords for Time Stamp Authority commands
	/** GET token */
	private static final String REQ_TOKEN = "HASH-MARCA";

	/** Digest token verification */
	private static final String VER_TOKEN = "VERIFICAHASH-ESITO";

	/** Count available tokens */
	private static final String CNT_TOKEN = "CONTA-MARCA";


	// Keywords for TSA request parameters
	/** Request Type Parameter name */
	private static final String REQ_PARAM_TYPE = "fTIPO";

	/** Document hash Parameter name */
	private static final String REQ_PARAM_HASH = "fHASH";

	/** User name Parameter name */
	private static final String REQ_PARAM_USER = "fUSER";

	/** Password Parameter name */
	private static final String REQ_PARAM_PWD = "fPSW";

	/** Token timestamp Parameter name */
	private static final String REQ_PARAM_TOKEN = "fMARCA";


	/**
	 * Istanziazione del Client per l'accesso al servizio di marcatura temporale
	 *
	 * @param address Indirizzo della TSA
	 * @param userName Username
	 *
	 */
	public Client(String address, String userName) throws MalformedURLException {

		// Inizializzazione valori di default
		url = new URL(address);
		this.userName = userName;
		// SHA-256 is the default until setHashAlgOID is called.
		hashAlgOID = SHA256_ALG_OID;
	}

	/**
	 * Istanziazione del Client per l'accesso al servizio di marcatura temporale
	 *
	 * @param address Indirizzo della TSA
	 * @param userName Username
	 * @param pwd Password
	 *
	 */
	public Client(String address, String userName, String pwd) throws MalformedURLException {
		this(address, userName);

		this.pwd = pwd;
	}

	/**
	 * Istanziazione del Client per l'accesso al servizio di marcatura temporale
	 *
	 * @param address Indirizzo della TSA
	 * @param userName Username
	 * @param pwd Password
	 * @param logProperties Properties per inizializzare il sistema di log4j
	 *
	 */
	public Client(String address, String userName, String pwd, Properties logProperties) throws MalformedURLException {
		this(address, userName, pwd);

		// E' stato impostato un set di proprieta' per il log4j: configura log4j con esse
		if (logProperties != null)
			PropertyConfigurator.configure(logProperties);
	}


	/**
	 * Attiva/disattiva la log4j in debug mode
	 *
	 * @param debug true per attivare il livello debug, false altrimenti
	 */
	public void setDebug(boolean debug) {

		// The logger is static, so this changes the level for every Client instance.
		if (debug)
			logger.setLevel(Level.DEBUG);

		else
			logger.setLevel(Level.WARN);
	}


	/**
	 * Restituisce l'url utilizzata per l'accesso al servizio
	 *
	 * @return Url del servizio
	 */
	public String getUrl() {
		return url.toString();
	}


	/**
	 * Restituisce username associato
	 *
	 * @return Username utilizzato
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * Set delle variabili utente per il servizio
	 *
	 * @param userName Username
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * Restituisce password associata
	 *
	 * @return Password utilizzata
	 */
	public String getPwd() {
		return pwd;
	}

	/**
	 * Set delle variabili utente per il servizio
	 *
	 * @param pwd Password
	 */
	public void setPwd(String pwd) {
		this.pwd = pwd;
	}


	/**
	 * Set dell'algoritmo su cui calcolare l'impronta del documento
	 *
	 * @param hashAlgOID Ogetto Id dell'algoritmo utilizzato
	 */
	public void setHashAlgOID(String hashAlgOID) {
		this.hashAlgOID = hashAlgOID;
	}


	/**
	 * Set delle informazioni per l'uso di un proxy
	 *
	 * @param host Nome dell'host che fa da proxy
	 * @param port Porta del proxy
	 * @param user Username per autenticazione al proxy (o null se autenticazione non necessaria)
	 * @param password Password per autenticazione al proxy
	 */
	public void setProxyInfo(
							String host,
							int port,
							String user,
							String password) {

		// Controllo sull'host e sulla porta del proxy
		if ((host == null) || (port == 0))
			throw new IllegalArgumentException("Impostare correttamente host e porta del Proxy");

		// Set dell'autenticazione a proxy se necessario
		if ((user != null) && (password != null)) {

			// The Basic credential is "user:password" in Base64, built from the platform default
			// charset. It is set only when both values are given. Otherwise any value from an
			// earlier call stays in effect.
			proxyAuth = user + ":" + password;
			proxyAuth = "Basic " + Base64.getEncoder().encodeToString(proxyAuth.getBytes());
		}

		// Set del Proxy
		Properties prop = System.getProperties();
		// These are JVM-wide system properties, so they affect every connection in the process,
		// not just this client.
		prop.put("proxySet", "true");
		prop.put("proxyHost", host);
		prop.put("proxyPort", String.valueOf(port));
		System.setProperty("http.proxyHost", host);
		System.setProperty("http.proxyPort", String.valueOf(port));

		// (Solo per https)
		System.setProperty("https.proxyHost", host);
		System.setProperty("https.proxyPort", String.valueOf(port));

		// Tracciamento messaggi
		logger.info("Impostato l'uso del proxy (anche per https)");
	}

	/**
	 * Set delle informazioni per l'uso di un proxy senza autenticazione
	 *
	 * @param host Nome dell'host che fa da proxy
	 * @param port Porta del proxy
	 */
	public void setProxyInfo(String host, int port) {

		setProxyInfo(host, port, null, null);
	}


	/**
	 * Richiede alla TSA la marca temporale del file passato come parametro
	 *
	 * @param fileName Nome del file di cui richiedere la marca temporale
	 * @return La marca temporale
	 */
	public synchronized Token getTSToken(String fileName) throws IOException, NoSuchAlgorithmException, TimeStampException {

		return getTSToken(getHash(fileName));
	}

	/**
	 * Richiede alla TSA la marca temporale del file passato come parametro
	 *
	 * @param is InputStream del file di cui richiedere la marca temporale
	 * @return La marca temporale
	 */
	public synchronized Token getTSToken(InputStream is) throws IOException, NoSuchAlgorithmException, TimeStampException {

		return getTSToken(getHash(is));
	}

	/**
	 * Richiede alla TSA la marca temporale dell'hash passato come parametro
	 *
	 * @param hash Hash da marcare
	 * @return La marca temporale
	 */
	public synchronized Token getTSToken(byte[] hash) throws IOException, TimeStampException {

		Token token = new Token();

		// Richiesta di marca temporale
		send(REQ_TOKEN, toHexFormat(hash), token);

		logger.info("Richiesta di marcatura completata");

		token.setDigest(hash);	// memorizza l'hash del documento
		// Reached only if send returned normally with the timestamp content type and the reply
		// grants a signed token for this hash. The TSA is not asked to verify here.
		checkToken(token, hash);
		token.setVerified(true);

		return token;
	}


	/**
	 * Verifica la validita' di una marca temporale.
	 * La funzione lancia opportune eccezioni nel caso in cui la marca non sia valida.
	 *
	 * @param token Marca temporale da verificare
	 * @param hash Hash (byte[]) del documento da verificare
	 */
	public synchronized void verifyTSToken(Token token, byte[] hash) throws IOException, TimeStampException {

		// Per verificare una marca e' necessario inviare l'hash dei dati alla TSA
		// in formato HEX
		String hashHex = toHexFormat(hash);

		// Invia la richiesta 'verifica per hash' ed elabora la risposta
		String result = send(VER_TOKEN, hashHex, token);
		// parse throws unless the reply starts with "UTCTime", so setVerified is reached only for
		// a parsed reply.
		parse(result, token);


		// La marca puo' essere considerata valida
		token.setVerified(true);
	}

	/**
	 * Verifica la validita' di una marca temporale.
	 * La funzione lancia opportune eccezioni nel caso in cui la marca non sia valida.
	 *
	 * @param tokenFileName Nome del file contenente la marca temporale da verificare
	 * @param dataFileName Nome del file contenente i dati di cui verificare la marca
	 *
	 * @return Token timestamp
	 */
	public synchronized Token verifyTSToken(String tokenFileName, String dataFileName) throws IOException, NoSuchAlgorithmException, TimeStampException {

		// Crea la marca temporale a partire dal suo file
		Token tr = new Token(new File(tokenFileName));

		// Calcola l'hash del documento da verificare
		verifyTSToken(tr, getHash(dataFileName));

		// La marca puo' essere considerata valida
		return tr;
	}


	/**
	 * Conta il numero di marche temporali ancora disponibili per l'utenza.
	 *
	 * @return Il numero totale di marche richieste in fase d'acquisto
	 * e il numero di marche ancora disponibili (rispettivamente per indice 0 e 1)
	 */
	public synchronized int[] countTSTokens() throws IOException, TimeStampException {

		// Invia una richiesta di tipo CNT_TOKEN
		String response = send(CNT_TOKEN, null, null);


        // +++ Elabora la risposta

		// Variabili temporanee
		String msgCodeString = null;
		int msgCode = -1;
		String msgDescription = null;
		// -1 marks a count that is absent or malformed.
		int[] contaMarca = { -1, -1 };		// non erano disponibili o comunque malformati

		if (logger.isDebugEnabled()) {
			StringBuffer msg = new StringBuffer("***** Messaggio di risposta della TSA:");
			msg.append(NL).append(response);
			msg.append(NL).append("***** Fine messaggio");
			logger.debug(msg.toString());
		}

		if (response.startsWith("MSGNO")) {
			// At least two lines are required: the MSGNO code line and the description line.
			StringTokenizer st = new StringTokenizer(response, "\r\n");
			if (st.countTokens() < 2)
				throw new TimeStampException("Risposta della TSA non valida: " + response, 32);

			msgCodeString = getValue(st.nextToken());
			logger.debug("Message code: " + msgCodeString);
			// A code that is not numeric throws an unchecked NumberFormatException, not a
			// TimeStampException.
			msgCode = Integer.parseInt(msgCodeString);

			msgDescription = getValue(st.nextToken());
			logger.debug("Description: " + msgDescription);

            // +++ Costruisce la lista con i dati delle marche

            if (msgCode == 100) {						// comando andato a buon fine
				// On code 100 the description holds the total and the remaining counts. setValue
				// skips words that are not integers, so "marche 500 disponibili 123" gives {500,
				// 123}.
				st = new StringTokenizer(msgDescription, " \t");
				contaMarca[0] = setValue(st);
				contaMarca[1] = setValue(st);

				logger.debug("Dati marche: " + contaMarca[0] + "/" + contaMarca[1]);

				// With only one integer, the second slot stays -1. With none, both do. Either case
				// is rejected here.
				if (contaMarca[1] < 0)
					throw new TimeStampException("dati disponibilita' incompleti", 36);
			}

			// Any MSGNO code other than 100 returns {-1, -1} without an exception.
			return contaMarca;
		}

		else if (response.startsWith("ERRNO"))
			throw TimeStampException.parse(response);

		else
			throw new TimeStampException("Risposta della TSA non valida: " + response, 34);
	}


	/**
	 * Calcola e restituisce l'hash del file passato come parametro
	 *
	 * @param fileName Nome del file da analizzare
	 * @return Impronta Hash
	 */
	public synchronized byte[] getHash(String fileName) throws IOException, NoSuchAlgorithmException {

		// Esegue la lettura del file
		File fileData = new File(fileName);
		// File.length() also returns 0 for a file that does not exist, so a missing file is
		// reported here as empty.
		if (fileData.length() == 0L) {
			throw new IOException("File di lunghezza nulla: " + fileName);
		}

		// Calcola l'hash del file
		return getHash(new FileInputStream(fileData));
	}

	/**
	 * Calcola e restituisce l'hash (con l'algoritmo impostato) dello stream passato come parametro
	 *
	 * @param is InputStream del file da analizzare
	 * @return Impronta Hash
	 */
	public synchronized byte[] getHash(InputStream is) throws IOException, NoSuchAlgorithmException {

		// Inizializza il processo di impronta del file
		MessageDigest md = MessageDigest.getInstance(hashAlgOID);

		// Legge il file a blocchi di dimensioni variabili per impronta
		byte[] chunk = null;
		try {
			// available() is only an estimate. setDimBuffer keeps the buffer between 10 KB and 1
			// MB. If available() throws, a 100 KB buffer is used instead.
			int sz = setDimBuffer(is.available());
			chunk = new byte[sz];
		}
		catch (Exception e) {
			chunk = new byte[1024 * 100];	// utilizza un buffer di 100K
		}

		int read;
		try {
			// read may fill only part of the buffer, so only the first 'read' bytes are hashed.
			while ((read = is.read(chunk)) != -1)	// finche' ci sono byte
				md.update(chunk, 0, read);			// elabora chunk di dati
		}
		finally {
			// Prova ad uscire dalla procedura di lettura dati
			// chiudendo lo stream di input
			if (is != null) {
				// The stream is always closed, including one passed in by the caller. A close
				// failure is ignored, so it cannot replace a read error or the computed digest.
				try {
					is.close();				// closing can throw IOException
				}
				catch (IOException e) {
					// close failure
				}
			}
		}

		// Vera e propria impronta del documento
		return md.digest();		// restituisce l'hash inizializzato con update(..)
	}


	/*************************************************
	 * Collezione di metodi di utilita' *
	 *************************************************/


	/**
	 * Invia una richiesta alla TSA
	 *
	 * @param reqType Tipo di richiesta (vedi static Strings dichiarate in testa alla classe)
	 * @param hashHex Hash del documento da marcare/verificare/contare
	 * @param tr Marca ritornata dalla TSA (eventualmente)
	 *
	 * @return La risposta della TSA
	 */
	private String send(String reqType, String hashHex, Token tr)  throws IOException, TimeStampException {

		// Si certifica che lo username non sia null
		if (userName == null || userName.trim().length() == 0)
			throw new IllegalArgumentException("Impostare uno username valido");

		// Tracciamento della richiesta in debug
		if (logger.isDebugEnabled()) {
			logger.debug("Tipo Richiesta: " + reqType);
			logger.debug("Hash Documento: " + hashHex);
			logger.debug("Username: " + userName);
			// Only the password length is logged, never its value.
			logger.debug("Password length: " + (pwd == null ? 0 : pwd.length()));
		}


		// Apertura connessione remota
		HttpURLConnection con = null;
		String response;
		PrintStream output = null;		// send POST parameters to URL
		BufferedReader input = null;	// read server response

		try {
			con = (HttpURLConnection)url.openConnection();
			// Output must be enabled before getOutputStream is called, so the parameters can be
			// sent as a POST body.
			con.setDoOutput(true);
			con.setUseCaches(false);

			// Imposta il content type
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

			// Se il proxy e' autenticato ne setta i dati
			if (proxyAuth != null) {
				con.setRequestProperty("Proxy-Authorization", proxyAuth);
				logger.debug("Impostati dati autenticazione Proxy");
			}


			// Parametri della richiesta
			StringBuilder req = new StringBuilder(4096);
			req.append(REQ_PARAM_TYPE).append("=").append(reqType).append("&");
			req.append(REQ_PARAM_USER).append("=");
			// The one-argument URLEncoder.encode uses the platform default charset. The type and
			// parameter names are constants and are not encoded.
			req.append(URLEncoder.encode(userName)).append("&");

			if (pwd != null) {
				req.append(REQ_PARAM_PWD).append("=");
				req.append(URLEncoder.encode(pwd)).append("&");
			}

			// Set dell'hash del documento da marcare/verificare/contare
			if (hashHex != null) {
				req.append(REQ_PARAM_HASH).append("=");
				req.append(URLEncoder.encode(hashHex)).append("&");
			}

			// Marca temporale da verificare
			if (tr != null && !reqType.equals(REQ_TOKEN)) {
				// The stored token bytes are read as ASCII and CR/LF are stripped, so the whole
				// token travels as a single form value. For example, a two-line token "AB\r\nCD"
				// is sent as "ABCD".
				String trString = new String(tr.getEncoded(), "ASCII");
				req.append(REQ_PARAM_TOKEN).append("=");
				req.append(URLEncoder.encode(mergeLines(trString)));
			}

			// Output
			output = new PrintStream(con.getOutputStream());
			output.print(req.toString());
			output.flush();
			logger.debug("Inviata richiesta al server");


			// Input dalla connessione
			StringBuilder sb = new StringBuilder();
			// The reply is decoded with the platform default charset.
			input = new BufferedReader(new InputStreamReader(con.getInputStream()));

			int i;
			char[] buf = new char[2048];
			while ((i = input.read(buf)) != -1)
				sb.append(buf, 0, i);

			response = sb.toString();

			logger.debug("Header HTTP: " + con.getHeaderField(0));
			logger.debug("HTTP Cont-Type: " + con.getContentType() + " (" + con.getResponseCode() + ")");
			logger.debug("Risposta:" + response);
			logger.debug("***** Fine risposta del server *****");

			// Comando diverso dalla richiesta di marca temporale. Restituisce una stringa
			if (!reqType.equals(REQ_TOKEN))	{
				return response;
			}

			// ===========================================
			// Qui l'invio e' andato ad acquisire la marca
			// ===========================================

			// Quello ricevuto NON e' un TimeStamp. Spara eccezioni in caso di errore
			if (!isTimeStampReply(con.getContentType()))
				throw TimeStampException.parse(response);

			// setta il token ricevuto
			tr.setTokenEncoded(response.getBytes("ASCII"));


			// Utc Time
			String utcTime = con.getHeaderField("ICTSA-UCTTime");
			logger.debug("Header 'ICTSA-UCTTime': " + utcTime);
			try {
				if (utcTime != null)
					tr.setUtcTime(utcTime);
			}
			catch (Exception e) {
				logger.warn("Parsing UTC time: " + e);
			}


			// Seriale
			String sn = con.getHeaderField("ICTSA-SN");
			logger.debug("Header 'ICTSA-SN': " + sn);
			try {
				if (sn != null)
					tr.setSerialNumber(Long.parseLong(sn));
			}
			catch (Exception e) {
				logger.warn("Parsing SN: " + e);
			}


			// Nome della TSA
			String tsName = con.getHeaderField("ICTSA-TSAName");
			logger.debug("Header 'ICTSA-TSAName': " + tsName);
			if (tsName != null)
				tr.setTsaName(tsName);

			return response;
		}
		finally {
			// Chiude sempre gli stream, anche dopo una risposta completa o un'eccezione della TSA
			if (output != null) {
				output.close();
			}

			if (input != null) {
				try {
					input.close();				// closing can throw IOException
				}
				catch (IOException e1) {
					// close failure
				}
			}
		}
	}


	/**
	 * Ritorna la stringa in formato esadecimale, un byte alla volta
	 *
	 * @param b byte array da trasformare in stringa esadeciamale
	 * @return Stringa esadecimale in formato ASCII corrispondente al byte array passato come parametro
	 */
	private static String toHexFormat(byte[] b) {

		// 40 characters fit a SHA-1 digest of 20 bytes. A SHA-256 digest needs 64, and the builder
		// grows to fit.
		StringBuilder sb = new StringBuilder(40);
		String s;
		for (int i = 0; i < b.length; i++) {
			// The mask gives the unsigned value 0..255. For example, byte -1 becomes "ff", and
			// byte 10 becomes "a", which is padded to "0a".
			s = Integer.toHexString(b[i] & 0x00000000000000FF);
			if (s.length() == 1)
				sb.append('0');
			sb.append(s);		// aggiunge 2 caratteri
		}
		return sb.toString();
	}


	/**
	 * Mette su un'unica riga la stringa passata
	 *
	 * @param str Stringa da linearizzare
	 *
	 * @return La stringa passata come parametro resa lineare
	 */
	private static String mergeLines(String str) {
		// Null or empty input is returned unchanged.
		if (str == null || str.length() == 0)
			return str;

		StringBuilder newStrBuf = new StringBuilder(str.length());

		for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) == '\n' || str.charAt(i) == '\r')
				continue;

			newStrBuf.append(str.charAt(i));
		}

		return newStrBuf.toString();
	}


	/**
	 * Copia la stringa passata nella variabile tr o spara un'opportuna eccezione se la stringa non e' valida
	 *
	 * @param s Stringa da parsare
	 * @param tr Marca temporale da valorizzare con la stringa
	 */
	private void parse(String s, Token tr) throws TimeStampException {

		// (debug) Visualizza la risposta della TSA ricevuta
		if (logger.isDebugEnabled()) {
			StringBuffer msg = new StringBuffer("***** Messaggio di risposta della TSA:");
			msg.append(NL).append(s);
			msg.append(NL).append("***** Fine messaggio");
			logger.debug(msg.toString());
		}


        // Il token NON E' VALIDO. Spara eccezioni in caso di errore
		if (!s.startsWith("UTCTime")) {
			throw TimeStampException.parse(s);
		}


        // Il token E', potenzialmente, VALIDO.

		if (tr == null)		// buona norma...
			throw new IllegalArgumentException("TS Token non valorizzato");

		// Parsing token in formato testo
		StringTokenizer st = new StringTokenizer(s, "\r\n");
		// A valid reply has at least three lines, each "key=value": UTC time, serial number and
		// TSA name, in that order.
		if (st.countTokens() < 3)
			throw new TimeStampException("Risposta della TSA non valida: " + s, 32);


		// +++ Estrae Utc Time

		String utcTime = getValue(st.nextToken());
		logger.debug("UTC Time: " + utcTime);

		// Imposta il tempo
		try {
			tr.setUtcTime(utcTime);
		}
		catch (Exception e) {
			throw new TimeStampException("Lettura UTC time fallita: " + e.toString(), 38);
		}


		// +++ Estrae seriale

		String serialNumber = getValue(st.nextToken());
		logger.debug("Serial Number: " + serialNumber);
		if (serialNumber != null)
			serialNumber = serialNumber.trim();
		// A serial that is null or not numeric throws an unchecked NumberFormatException.
		tr.setSerialNumber(Long.parseLong(serialNumber));


		// +++ Estrae il nome della TSA

		String tsaName = getValue(st.nextToken());
		logger.debug("TSA Name: " + tsaName);
		tr.setTsaName(tsaName);
	}


	/**
	 * Restituisce la parte della stringa passata successiva all'uguale
	 *
	 * @param str Stringa di cui restituire la parte successiva all'uguale
	 *
	 * @return null se la stringa e' null; tutta la stringa se non c'e' l'uguale; la parte successiva all'uguale altrimenti
	 */
	private static String getValue(String str) {
		if (str == null)
			return null;
		// Only the first '=' splits the line, so "k=a=b" yields "a=b".
		int ind = str.indexOf('=');
		if (ind == -1)
			return str.trim();
		else
			return str.substring(ind + 1).trim();
	}


	/**
	 * Legge il primo token intero valido dal tokenizer
	 *
	 * @param s Tokenizer da analizzare
	 *
	 * @return L'intero letto, -1 se non presente
	 */
	private int setValue(StringTokenizer s) {

		// Each call consumes tokens, so successive calls return successive integers from the same
		// tokenizer.
		while (s.hasMoreTokens()) {
			try {
				return Integer.parseInt(s.nextToken());		// ritorna il primo intero valido
			}
			catch (NumberFormatException e) {	}
		}

		return -1;
	}


	/**
	 * Settaggio della dimensione del buffer usato per il calcolo dell'impronta del documento
	 *
	 * @param value Dimensione del file di cui calcolare l'hash
	 *
	 * @return Dimensione "valida" del dato in input per il file
	 */
	private static int setDimBuffer(long value) {

		// For example, 3000 becomes 10240, 5 MB becomes 1048576, and 200000 is kept as is.
		if (value > 1024l * 1024l)			// 1 MB
			value = 1024l * 1024l;

		else if (value < 1024l * 10l)		// 10 KB
			value = 1024l * 10l;

		// The cast cannot overflow because the value is at most 1048576.
		return (int)value;
	}
}
