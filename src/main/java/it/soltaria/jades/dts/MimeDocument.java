package it.soltaria.jades.dts;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;
import java.util.Random;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

/**
 * Classe per la composizione e il parsing di files M7M,
 * ovvero documenti con marca temporale in formato MIME/Multipart.
 *
 */
public class MimeDocument {
	/* Separatore di linee */
	private static final String LINE_SEP = "\r\n";
	
	/* Codifica per i dati binari */
	private static final String B64 = "base64";
	
	/* Content-Type dei documenti firmati P7M */
	private static final String P7M_TYPE = "application/pkcs7-mime; smime-type=signed-data";

	/* Flag di debug */
	private boolean debug = Boolean.getBoolean("dtsc.debug");
	
	/* Mappa relativa all'associazioni Content-type/estensioni dei files */
	private Properties mtMap = new Properties();
	
	/* Stringa che delimita le parti del messaggio MIME (boundary) */
	private String boundary;

	/* Documento originale marcato */
	private File fdoc;
	
	/* Nome del documento originale marcato */
	private String docFilename;
	
	/* Nome del file con la marca temporale  */
	private String tokenFilename;

	/* Contenuto del documento (no per i files p7m) */
	private byte[] content;
	
	/* Content-Type del documento */
	private String contentType;

	/* Codifica da utilizzare per il documento MIME */
	private String encoding;
	
	/* Marca temporale, associata con il documento */
	private Token token;
	
	/* Hash del documento originale */
	private byte[] hash;

	/**
	 * Costruisce un'istanza della classe leggendo un documento in formato M7M
	 * da uno stream di input.
	 * 
	 * @param istream Stream di input del File M7M.
	 * 
	 * @throws IOException In caso di errori di lettura del File o errore nel
	 *         formato del documento.
	 * @throws NoSuchAlgorithmException In caso di algoritmo hash non valido.
	 * @throws TimeStampException In caso di marca temporale non valida.
	 */
	public MimeDocument(InputStream istream) throws IOException, NoSuchAlgorithmException, TimeStampException {
		initBoundary();
		try {
			Object obj = new MimeBodyPart(istream).getContent();
			if (!(obj instanceof MimeMultipart))
				throw new TimeStampException("Formato M7M non valido: " + obj.getClass().getName());
			parse((MimeMultipart)obj);
		}
		catch (MessagingException me) {
			throw new TimeStampException("Formato M7M non valido: " + me.toString());
		}
	}
	
	/**
	 * Costruisce un'istanza della classe leggendo un documento in formato M7M
	 * da un file.
	 * 
	 * @param file File di input, in formato M7M.
	 * 
	 * @throws IOException In caso di errori di lettura del File o errore nel
	 *         formato del documento.
	 * @throws NoSuchAlgorithmException In caso di algoritmo hash non valido.
	 * @throws TimeStampException In caso di marca temporale non valida.
	 */
	public MimeDocument(File file) throws IOException, NoSuchAlgorithmException, TimeStampException {
		this(new ByteArrayInputStream(Files.readAllBytes(file.toPath())));
	}
	
	/**
	 * Costruisce un'istanza della classe relativa ad un documento marcato.
	 * Il file del documento ed il file della relativa marca temporale possono
	 * essere salvati separatamente oppure possono essere incorporati in un
	 * documento M7M attraverso il metodo {@link #save(String)}.
	 * 
	 * @param doc 	File contenente il documento da marcare 
	 * @param filename 	Nome con il quale salvare il documento
	 * @param ts	Marca temporale associata al documento 
	 */
    public MimeDocument(File doc, String filename, Token ts) {
    	initBoundary();
    	initMimeTypes();
    	setDocument(doc, filename, null);
    	setToken(ts);
    }

	/**
	 * Costruisce un'istanza della classe relativa ad un documento marcato.
	 * Il file del documento ed il file della relativa marca temporale possono
	 * essere salvati separatamente oppure possono essere incorporati in un
	 * documento M7M attraverso il metodo {@link #save(String)}.
	 * 
	 * @param doc 	File contenente il documento da marcare 
	 * @param filename 	Nome con il quale salvare il documento
	 * @param encoding	Codifica da utilizzare per salvare il documento marcato:
	 * 					base64, 8bit oppure binary.			 	
	 * @param ts	Marca temporale associata al documento 
	 */
    public MimeDocument(File doc, String filename, String encoding, Token ts) {
    	initBoundary();
    	initMimeTypes();
    	setDocument(doc, filename, encoding);
    	setToken(ts);
    }

    /**
     * Equivale a:<br/>
     * <code>MimeDocument(doc, null, ts)</code>
     * 
	 * @param doc 	File contenente il documento da marcare (il nome
	 * 				con il quale e' stato salvato)
	 * @param ts	Marca temporale del file 
     */
    public MimeDocument(File doc, Token ts) {
    	this(doc, null, ts);
    }

    /**
	 * Restituisce uno stream per accedere al content (binario) del
	 * documento (<i>non</i> disponibile per i documenti P7M).
     * 
     * @return Stream per accedere al contenuto del documento.
     * 
     * @throws IOException In caso di errori di I/O.
     */
    public InputStream getDocumentStream() throws IOException {
    	if (content == null)
    		throw new IOException("Contenuto del documento non definito");
    	return new ByteArrayInputStream(content);
    }

    /**
     * Restituisce un accesso in lettura al token. <i>Il token non
     * &egrave; clonato, per cui deve rispettarne lo stato.</i>
     * 
     * @return Token del documento.
     */
    public Token getToken() {
    	return token;
    }
    
	/**
	 * Salva il documento concatenato alla marca temporale in formato M7M.
	 * 
	 * @param fname Nome del file M7M. 
	 * @throws IOException In caso di errore di I/O.
	 */
	public void save(String fname) throws IOException {
		writeTo(new FileOutputStream(fname));
	}

	/**
	 * Scrive il documento concatenato alla marca temporale in formato M7M.
	 * 
	 * @param out Stream di output sul quale scrivere.
	 * @throws IOException In caso di errore di I/O.
	 */
	public void writeTo(OutputStream out) throws IOException {
		
		// Costruisce l'intestazione
		StringBuffer sb = new StringBuffer(128);
		sb.append("Mime-Version: 1.0").append(LINE_SEP);
		sb.append("Content-Type: multipart/mixed;").append(LINE_SEP);
		sb.append("  boundary=\"").append(boundary).append("\"").append(LINE_SEP);
		sb.append(LINE_SEP).append(getMiddleBoundary()).append(LINE_SEP);
		sb.append("Content-Type: ").append(contentType).append(LINE_SEP);
		sb.append("Content-Transfer-Encoding: ").append(encoding).append(LINE_SEP);
		sb.append("Content-Disposition: attachment; filename=\"");
		sb.append(MimeUtility.encodeText(docFilename));
		sb.append('"').append(LINE_SEP);
		if (contentType.equals(P7M_TYPE))
			sb.append("Content-Description: Signed envelope").append(LINE_SEP);

		sb.append(LINE_SEP);
		BufferedInputStream bin = null;
		BufferedOutputStream bout = null;
		OutputStream bout2 = null;
		byte buf[] = new byte[1024];
		int n = 0;
		try {
			// Scrive l'intestazione MIME del singolo messaggio 
			bout = new BufferedOutputStream(out);
			bout.write(sb.toString().getBytes("ASCII"));
			bout.flush();
			
			// Scrive il content del messaggio
			bout2 = MimeUtility.encode(bout, encoding);
			// un documento letto da un M7M non ha file: si scrive il contenuto letto
			bin = new BufferedInputStream(fdoc != null ? new FileInputStream(fdoc) : new ByteArrayInputStream(content));
			while ((n = bin.read(buf)) != -1)
				bout2.write(buf, 0, n);
			bout2.flush();
			
			// Prepara l'intestazione della marca temporale (SEMPRE base64)
			sb = new StringBuffer(64);
			if (encoding.equals(B64))
				sb.append(LINE_SEP);
			sb.append(LINE_SEP).append(getMiddleBoundary()).append(LINE_SEP);
			sb.append("Content-Type: ").append("application/timestamp-reply").append(LINE_SEP);
			sb.append("Content-Transfer-Encoding: base64").append(LINE_SEP);
			sb.append("Content-Disposition: attachment; filename=\"");
			sb.append(MimeUtility.encodeText(tokenFilename));
			sb.append('"').append(LINE_SEP);
			sb.append("Content-Description: time-stamp response").append(LINE_SEP);
			sb.append(LINE_SEP);
			
			// Scrive l'intestazione della marca temporale
			bout.write(sb.toString().getBytes("ASCII"));

			// Scrive la marca temporale
			bout.write(token.getEncoded());

			// Scrive la parte finale del multipart
			sb = new StringBuffer(64);
			sb.append(LINE_SEP).append(LINE_SEP).append(getMiddleBoundary());
			sb.append("--").append(LINE_SEP);
			bout.write(sb.toString().getBytes("ASCII"));
			
			bout.flush();
		}
		catch (MessagingException me) {
			throw new IOException(me.toString());
		}
		finally {
			if (bout != null)
				try { bout.close(); }
				catch (IOException ioe) { }
			if (bin != null)
				try { bin.close(); }
				catch (IOException ioe) { }
		}
	}

	/**
	 * Salva il documento originale in formato binario.
	 * Per i documenti P7M comporta un'eccezione.
	 * 
	 * @param fname Nome di file con il quale salvare il documento.
	 * 
	 * @throws IOException In caso di errore di I/O oppure documento P7M.
	 */
	public void saveDocument(String fname) throws IOException {
		if (content == null)
			throw new IOException("Contenuto del documento non definito");
		BufferedOutputStream bout = null;
		try {
			bout = new BufferedOutputStream(new FileOutputStream(fname));
			bout.write(content);
			bout.flush();
		}
		finally {
			if (bout != null)
				try { bout.close(); }
				catch (IOException ioe) { }
		}
	}
	
	/**
	 * Salva la marca temporale associata al documento.
	 * 
	 * @param fname Nome di file con il quale salvare la marca temporale.
	 * 
	 * @throws IOException In caso di errore di I/O (marca non definita).
	 */
	public void saveToken(String fname) throws IOException {
		if (token == null)
			throw new IOException("Marca temporale non definita");
		token.save(fname);
	}

	/**
	 * Restituisce l'hash del documento.
	 * @param colons Inserisce i due punti tra una sequenza di due cifre
	 *               ed un'altra.
	 */
	public String getEncodedDigest(boolean colons) {
		if (hash != null)
			return toHexFormat(hash, colons);

		if (token != null)
			return token.getEncodedDigest(colons);
		
		return null;
	}

	/**
	 * Restituisce l'hash del documento.
     */
	public byte[] getDigest() {
		return hash;
	}

	/**
	 * Associa il documento marcato all'istanza.
	 * 
	 * @param doc Documento marcato.
	 * @param fname Nome con il quale salvare il documento.
	 * @param enc Codifica da utilizzare per il salvataggio del documento.  
	 */
	private void setDocument(File doc, String fname, String enc) {
		fdoc = doc;
		docFilename = (fname == null ? doc.getName() : fname);
		
		// Ricava il Content-Type
		int pos = docFilename.lastIndexOf('.');
		if (pos > 0) {
			trace("Estensione: " + docFilename.substring(pos+1));
			contentType = mtMap.getProperty(docFilename.substring(pos+1).toLowerCase());
			if (contentType == null)
				contentType = "application/octet-stream";
		}
		else
			contentType = "application/octet-stream";
		
		// Definisce il nome file per la marca temporale
		tokenFilename = docFilename + ".tsr";
		
		// Definisce la codifica
		if (enc != null) {
			enc = enc.toLowerCase();
			if (enc.equals(B64) || enc.equals("8bit") || enc.equals("binary"))
				encoding = enc;
			else
				throw new IllegalArgumentException("Codifica non valida: " + enc);
		}
		else
		if (contentType.indexOf("text/") != -1)
			encoding = "8bit";
		else
		if (contentType.equals(MimeDocument.P7M_TYPE))
			encoding = "binary";
		else
			encoding = B64; 

		trace("Content-Type:  " + contentType);
		trace("docFilename:   " + docFilename);
		trace("tokenFilename: " + tokenFilename);
	}

	/**
	 * Associa una marca temporale al documento.
	 */
	private void setToken(Token ts) {
		token = ts;
		if ((hash == null) && (ts.getDigest() != null))
			hash = ts.getDigest();
	}
	
	/**
	 * Esegue il parsing di un'istanza della classe a partire dal MultiParts.
	 *  
	 * @param mp Multipart del documento M7M.
	 * @throws IOException In caso di errore nel formato del documento.
	 * @throws NoSuchAlgorithmException Algoritmo hash non disponibile.
	 * @throws TimeStampException Errore nel formato MIME oppure nel formato
	 *         della marca temporale.
	 */
	private void parse(MimeMultipart mp) throws IOException, NoSuchAlgorithmException, TimeStampException {
		BodyPart bpart;
		BodyPart tspart;
		MimeBodyPart mbpart;
		InputStream istream;
		ByteArrayOutputStream bout = null;
		int n;
		byte buf[] = new byte[2048];
		MessageDigest md;
		ContentType cntType;
		try {
			
			// Estrae il documento ed effettua l'hash
			bpart = mp.getBodyPart(0);
			tspart = mp.getBodyPart(1);
			if (!(
					(bpart instanceof MimeBodyPart) &&
					(tspart instanceof MimeBodyPart) 
				))
			throw new TimeStampException("Formato M7M non valido");
			
			mbpart = (MimeBodyPart)bpart;
			md = MessageDigest.getInstance("SHA-256");
			
			docFilename = MimeUtility.decodeText(mbpart.getFileName());
			cntType = new ContentType(mbpart.getContentType());
			contentType = cntType.getBaseType();
			encoding = mbpart.getEncoding();
			tokenFilename = docFilename + ".tsr";
			istream = new BufferedInputStream(mbpart.getInputStream());
			bout = new ByteArrayOutputStream();
			while ((n = istream.read(buf)) != -1) {
				bout.write(buf, 0, n);
				md.update(buf, 0, n);
			}
			bout.flush();
			content = bout.toByteArray();
			bout.close();
			istream.close();
			hash = md.digest();
			
			// Estrae la marca temporale
			mbpart = (MimeBodyPart)tspart;
			cntType = new ContentType(mbpart.getContentType());
			if (!cntType.getBaseType().toLowerCase().startsWith("application/timestamp"))
				throw new TimeStampException("Content-Type della marca non valido: " + cntType.getBaseType()); 
			istream = new BufferedInputStream(mbpart.getRawInputStream());
			bout = new ByteArrayOutputStream();
			while ((n = istream.read(buf)) != -1)
				bout.write(buf, 0, n);
			bout.flush();
			token = new Token(bout.toByteArray());
			bout.close();
			istream.close();
		}
		catch (MessagingException me) {
			throw new TimeStampException("Formato M7M non valido: " + me.toString());
		}
	}
	/**
	 * Inizializza la stringa boundary.
	 */
	private void initBoundary() {
		byte buf[] = new byte[16];
		Random rnd = new Random();
		rnd.nextBytes(buf);
		boundary = "----=_IC_DTS_LIBS_" + toHexFormat(buf, false).toUpperCase();
	}
	/**
	 * Restituisce la stringa di separazione tra le sottoparti del MIME.
	 */
	private String getMiddleBoundary() {
		return "--" + boundary;
	}
	/**
	 * Restituisce il digest in formato stringa.
	 */
	private String toHexFormat(byte buf[], boolean skipSep) {
		// Stampa l'hash
		StringBuffer sb = new StringBuffer(40);
		String s;
		for (int i = 0; i < buf.length; i++) {
			if (skipSep && (i > 0)) sb.append(":");
			s = Integer.toHexString(buf[i] & 0xff);
  			if (s.length() == 1) sb.append('0');
  			sb.append(s);
		}
		return skipSep ? sb.toString().toUpperCase() : sb.toString();
	}
	/**
     * Associa Content-Type e tipo di documento.
     */
    private void initMimeTypes()
    {
    	mtMap = new Properties();
		mtMap.setProperty("p7m",  "application/pkcs7-mime; smime-type=signed-data");
		mtMap.setProperty("m7m",  "application/x_dts_Infocamere");
		mtMap.setProperty("asc",  "text/plain");
		mtMap.setProperty("htm",  "text/html");
		mtMap.setProperty("html", "text/html");
		mtMap.setProperty("txt",  "text/plain");
		mtMap.setProperty("xml",  "text/xml");
		mtMap.setProperty("doc",  "application/msword");
		mtMap.setProperty("eps",  "application/postscript");
		mtMap.setProperty("pdf",  "application/pdf");
		mtMap.setProperty("ppt",  "application/vnd.ms-powerpoint");
		mtMap.setProperty("ps",   "application/postscript");
		mtMap.setProperty("rtf",  "application/rtf");
		mtMap.setProperty("xls",  "application/vnd.ms-excel");
		mtMap.setProperty("zip",  "application/zip");
    	
		mtMap.setProperty("bmp",  "image/bmp");
		mtMap.setProperty("gif",  "image/gif");
		mtMap.setProperty("jpe",  "image/jpeg");
		mtMap.setProperty("jpeg", "image/jpeg");
		mtMap.setProperty("jpg",  "image/jpeg");
		mtMap.setProperty("tif",  "image/tiff");
		mtMap.setProperty("tiff", "image/tiff");
    }

    /**
     * Stampa i messaggi di debugging sullo standard output.
     * @param s Messaggio da stampare.
     */
    private void trace(String s) {
    	if (debug) System.out.println(s);
    }
}
