package it.soltaria.jades.dts;

import it.metaware.signa.asn.Buffer;
import it.metaware.signa.tsp.MessageImprint;
import it.metaware.signa.tsp.TimeStampReq;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

import java.util.Base64;

public class RFCClient extends Client {
	
	public static final String SHA1_ALG    = "SHA-1";
	public static final String SHA256_ALG    = "SHA-256";
	public static final String SHA1_ALG_OID = "1.3.14.3.2.26";
	public static final String SHA256_ALG_OID = "2.16.840.1.101.3.4.2.1";
	
	private static Logger logger = Logger.getLogger(RFCClient.class);
	/* algoritmo usato per calcolare l'hash dei documenti */
	private String hashAlgOID = SHA256_ALG;
	private String proxyAuth ;

	/**
	 * Costruisce un'istanza utilizzabile per recuperare le marche temporali.
	 *
	 * @param url URL del time stamp server a cui connettersi (obbligatoriamente http).
	 * @param name Userid per accedere al server.
	 * @throws MalformedURLException In caso di URL non correttamente formattato.
	 * @throws IllegalArgumentException Username non impostato.
	 */
	public RFCClient(String url, String name) throws MalformedURLException {
		super(url, name);
	}
	/**
	 * Costruisce un'istanza utilizzabile per recuperare le marche temporali.
	 *
	 * @param url URL del time stamp server a cui connettersi (obbligatoriamente http).
	 * @param name Userid per accedere al server.
	 * @param pass Password per accedere al server.
	 * @throws MalformedURLException In caso di URL non correttamente formattato.
	 * @throws IllegalArgumentException Username non impostato; password non
	 * 			impostata oppure non riferita all'username.
	 */
	public RFCClient(String url, String name, String pass) throws MalformedURLException {
		super(url, name, pass);
	}
	
	
	public RFCClient(String url, String name, String pass, Properties props) throws MalformedURLException {
		this(url, name, pass);
		if(props != null){
			PropertyConfigurator.configure(props);
		}
	}
	
	/**
	 * Imposta il livello del logger per visualizzare messaggi di debug durante
	 * lo svolgimento delle operazioni
	 *
	 * @param flag Decide se visualizzare messaggi di debug.
	 */
	@Override
	public void setDebug(boolean flag) {
		if (flag) {
			logger.setLevel(Level.DEBUG);
		} else {
			logger.setLevel(Level.WARN);
		}
	}
	
	@Override
	public String getUrl() {
		return url.toString();
	}
	@Override
	public String getUserName() {
		return userName;
	}
	@Override
	public void setUserName(String userName) {
		this.userName=userName;
	}
	
	@Override
	public String getPwd() {
		return pwd;
	}
	@Override
	public void setPwd(String pwd) {
		this.pwd=pwd;
	}
	@Override
	public void setHashAlgOID(String hashOID) {
		this.hashAlgOID = hashOID;
		
	}
	@Override
	public synchronized Token getTSToken(String file) throws IOException, NoSuchAlgorithmException, TimeStampException{
		return getTSToken(getHash(file));
	}
	@Override
	public synchronized Token getTSToken(InputStream is) throws IOException, NoSuchAlgorithmException, TimeStampException{
		return getTSToken(getHash(is));
	}
	@Override
	public synchronized byte[] getHash(String fname) throws IOException, NoSuchAlgorithmException {
		// controllo il nome del file
		File f = new File(fname);
		if (f.length() == 0L)
			throw new IOException("File di lunghezza nulla: " + fname);
		return getHash(new FileInputStream(f));
	}
	@Override
	public synchronized Token getTSToken(byte[] digest) throws IOException, TimeStampException{
		Token tk = new Token();
		// invio l'hash al server
		String encoded = sendRFC(digest, tk);
		tk.setTokenEncoded(encoded.getBytes());
		logger.info("Richiesta di marcatura completata"); 
		// salvo l'hash del documento all'interno della marca temporale
		tk.setDigest(digest);
		// la risposta deve concedere una marca firmata per questo hash
		checkToken(tk, digest);
		// nel caso in cui non si è verificato nessun eccezione la marca è verificata
		tk.setVerified(true); 
		return tk;
	}
	
	@Override
	public synchronized byte[] getHash(InputStream is) throws IOException, NoSuchAlgorithmException{
		MessageDigest md = MessageDigest.getInstance(hashAlgOID);
		int l;
		byte buf[];
		try {
			l = setDimBuffer(is.available());
		}
		catch (Exception e) {
			l = 100*1024;
		}
		buf = new byte[l];
		
		// Esegue l'hashing
		try {
			while ((l = is.read(buf)) != -1)
				md.update(buf, 0, l);
		}
		finally {
			if (is != null) {
				try { is.close(); }
				catch (IOException ioe){}
			}
		}
		return md.digest();
	}
	private String sendRFC(byte [] hash, Token tk) throws IOException, TimeStampException{
		if ((userName == null) || (userName.trim().length() == 0))
			throw new IllegalArgumentException("Impostare uno username valido");
		if (logger.isDebugEnabled()) {
			logger.debug("Hash Documento: " + toHexFormat(hash));
			logger.debug("Username: " + userName + " - Password length: " + (pwd == null ? 0 : pwd.length()));
		}
		byte [] encodedReq =null;
		String b64Reply = null;
		HttpURLConnection conn = null;
		BufferedOutputStream bout = null;
		BufferedInputStream bin = null;
		String cntType = null;
		int n = 0;
		try {
			logger.debug("Connecting to URL: " + url);

			conn = (HttpURLConnection)url.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);

			conn.setRequestProperty("Authorization", createAuthToken(userName, pwd));
			conn.setRequestProperty("Pragma", "no-cache");
			conn.setRequestProperty("Content-Type", "application/timestamp-query");
			if (proxyAuth != null) {
				conn.setRequestProperty("Proxy-Authorization", proxyAuth);
				logger.info("Impostati dati autenticazione Proxy");
			}

			bout = new BufferedOutputStream(conn.getOutputStream());
			
			// Costruisce la request ASN.1 RFC3161
			MessageImprint messageImprint = new MessageImprint();
			if (hash.length == 32) {
				messageImprint.setHashedMessage(hash);
				messageImprint.setHashAlgorithm(SHA256_ALG_OID);
			}else if (hash.length == 20) {
				messageImprint.setHashedMessage(hash);
				messageImprint.setHashAlgorithm(SHA1_ALG_OID);
			}else{
				throw new TimeStampException("Algoritmo di hash non supportato: lunghezza " + hash.length);
			}
			TimeStampReq  req = new TimeStampReq();
			req.setMessageImprint(messageImprint);
			req.setCertReq(true);
			Buffer buffer = new Buffer(128);
			req.wrapASN1(buffer);
			encodedReq = buffer.toByteArray();


			bout.write(encodedReq);
			bout.flush();
			String msgBase64 =  Base64.getMimeEncoder().encodeToString(encodedReq) ;  
			msgBase64 = msgBase64.replaceAll("[\t\r\n]", ""); 
			logger.debug("Inviata TsRequest (" + encodedReq.length + "): " + msgBase64);
			bin = new BufferedInputStream(conn.getInputStream());
			byte abuf[] = new byte[1024];
			ByteArrayOutputStream baout = new ByteArrayOutputStream(256);
			int rc = 0;
			while ((rc = bin.read(abuf)) != -1) {
				n += rc;
				baout.write(abuf, 0, rc);
			}
				cntType = conn.getContentType();
				logger.debug("Risposta HTTP: [" + conn.getResponseCode() + "] " + conn.getResponseMessage());
				logger.info("Risposta del server: " + cntType + ", " + n + " bytes");
					if (isTimeStampReply(cntType)) {
						// Fa un encoding in base 64 DER
						b64Reply = Base64.getMimeEncoder().encodeToString(baout.toByteArray());
				} else {
					if (n > 0)
						throw new TimeStampException(baout.toString());
					else
						throw new TimeStampException("TSA no reply");
				}
			}
		finally {
			if (bin != null)
				try { bin.close(); }
				catch (IOException ioe) { }
			if (bout != null)
				try { bout.close(); }
				catch (IOException ioe) { }
		}

		return b64Reply; 
	}
	
	public static String toHexFormat(byte[] buf) {
		// Stampa l'hash
		StringBuilder sb = new StringBuilder(40);
		String s;
		for (byte b : buf) {
			s = Integer.toHexString(b & 0xff);
			if (s.length() == 1)
				sb.append('0');
			sb.append(s);
		}
		return  sb.toString();
	}
	private static int setDimBuffer(long l) {
		l = (l > 1024 * 1024 ? 1024 * 1024 : l
			 < 10 * 1024 ? 10 * 1024 : l);
		return (int)l;
	}
	
	private static String createAuthToken(String user, String pwd) {
		StringBuilder sb = new StringBuilder(32);
		sb.append(user).append(":").append(pwd);
		String strTmp = sb.toString();
		sb = new StringBuilder("Basic ");

		sb.append(Base64.getEncoder().encodeToString(strTmp.getBytes()));
		return sb.toString();
	}
	
	@Override 
	public void setProxyInfo(String host, int port, String user, String pwd) {
		if ((host == null) || (port == 0))
			throw new IllegalArgumentException("Impostare correttamente host e porta del Proxy");
		if ((user != null) && (pwd != null))
			proxyAuth = createAuthToken(user, pwd);

		System.getProperties().put("proxySet", "true");
		System.getProperties().put("proxyHost", host);
		System.getProperties().put("proxyPort", String.valueOf(port));
		
		System.setProperty("http.proxyHost", host);
		System.setProperty("http.proxyPort", String.valueOf(port));
		System.setProperty("https.proxyHost", host);
		System.setProperty("https.proxyPort", String.valueOf(port));
	}
	@Override
	public  void setProxyInfo(String host, int port) {
		setProxyInfo(host, port, null, null );
	}
	
	/**
	 * Uso: RFCClient [urlTSA [file]]; utente, password e proxy dalle proprieta' di sistema
	 * tsa.user, tsa.password, tsa.proxyHost (vuota: nessun proxy), tsa.proxyPort, tsa.proxyUser,
	 * tsa.proxyPassword.
	 */
	public static void main(String[] args) {
		String tsAddress= args.length > 0 ? args[0] : "http://xades-portal.etsi.org/protected/tsp/TspRequest";
		String fileName = args.length > 1 ? args[1] : "/tmp/MyUtcTime.java";
		String proxyHost = System.getProperty("tsa.proxyHost", "proxy.example");
		Token tk;
///////////////////////////////////////
// Executing via Proxy
//////////////////////////////////////
		try {
			RFCClient client = new RFCClient (tsAddress, System.getProperty("tsa.user", "testuser"), System.getProperty("tsa.password", "<password>"));
			if (proxyHost.length() > 0)
				client.setProxyInfo(proxyHost, Integer.getInteger("tsa.proxyPort", 8080), System.getProperty("tsa.proxyUser", "proxyuser"), System.getProperty("tsa.proxyPassword", "<proxy-password>"));
			tk = client.getTSToken(fileName);
			System.out.println("test completato");
			System.out.println(tk.toString());
		} catch (Throwable t) {
			System.err.println("errore marcatura http");
			t.printStackTrace();
		}
		
		
		
	}
	
	
	
}
