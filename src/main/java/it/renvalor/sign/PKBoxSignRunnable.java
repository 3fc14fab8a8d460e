/*
 * Signs each input file directly through a PKBox client, one call per file, using an XML, CAdES or
 * PAdES envelope according to the mode resolved for that file. run() holds the instance lock while
 * signDocument walks the input map, writes each signed file into folderOut and records both the
 * output file in outFiles and an "OK" or "KO|" outcome in mappaEsiti. Proxy settings go to this
 * instance's client, not to system properties.
 */
package it.renvalor.sign;

import it.pkbox.client.Envelope;
import it.pkbox.client.InvalidDataException;
import it.pkbox.client.InvalidEncodingException;
import it.pkbox.client.InvalidModeException;
import it.pkbox.client.InvalidPinException;
import it.pkbox.client.InvalidSignerException;
import it.pkbox.client.PKBox;
import it.pkbox.client.PKBoxException;
import it.pkbox.client.XMLEnvelope;
import it.pkbox.client.XMLReference;
import it.pkbox.client.XMLTransformation;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;

public class PKBoxSignRunnable implements SignRunnable {

	/**
	 * Shared numbering for threadID; the first instance gets 1.
	 */
	private static final AtomicInteger THREAD_COUNTER = new AtomicInteger(0);

	private int threadID;	
	private String alias;	
	private String pin;
	private String domain;
	private String host;
	private File folderOut;
	private PKBox pkBox;
	private HashMap<String, File> inputs = new HashMap<String, File>();
	private HashMap<String,String> mappaEsiti;
	/**
	 * Only serials whose signature completed get an entry, so getOutFile returns null for the
	 * rest.
	 */
	private HashMap<String, File> outFiles = new HashMap<String, File>();
	private Logger log = Logger.getLogger("MainLogger");
	private SignMode signMode = SignMode.DYNAMIC;
	
	
	public PKBoxSignRunnable(String alias, String pin, String domain, String host, Map<String, File> input, File folderOut) throws PKBoxException {
		this.threadID = THREAD_COUNTER.incrementAndGet();
		this.alias = alias;
		this.domain  = domain;
		this.pin = pin;
		this.host = host;
		this.folderOut = folderOut;
		this.pkBox = new PKBox();
        // Registers host as the only server of this client.
        this.pkBox.addServer(this.host, "", "", "");

		// Copies the caller's map, so later changes to it do not alter this batch.
		this.inputs.putAll(input);
		mappaEsiti = new HashMap<String,String>(input.size());
	}

	@Override
	public void setProxy(String proxyHost, int proxyPort, String proxyUser, String proxyPassword) {
		// Applies to this instance's client only, unlike system-wide proxy properties.
		this.pkBox.setProxy(proxyHost, proxyPort, 0, proxyUser, proxyPassword);
	}


	
	public void signDocument() {		
        Envelope env = null;
        
        // Declared outside the loop and closed in the finally block of each iteration.
        OutputStream outWriteFile = null;
        InputStream isReadFile = null;

        for(Map.Entry<String, File> entry : this.inputs.entrySet()) {        	
        	File tmpFileIn = entry.getValue();
        	
        	String fileName = tmpFileIn.getName();

			// With DYNAMIC, the mode is inferred from this file's path.
			SignMode currentSignMode = signMode == SignMode.DYNAMIC ? SignMode.inferSignMode(tmpFileIn.toPath()) : signMode;

        	try {
        		Matcher mt;
        		File tmpFileOut = null;
				switch (currentSignMode) {
					case XAdES:
						mt = SignMode.XAdES.getMatchingPattern().matcher(fileName);
						// The extension becomes ".sign.<ext>". Otherwise ".sign.xml" is appended,
						// so "x" becomes "x.sign.xml".
						if (mt.find()) {
							fileName = mt.replaceFirst("\\.sign\\.$1");
						} else {
							fileName += ".sign.xml";
						}
						XMLEnvelope xenv = new XMLEnvelope(pkBox);

						tmpFileOut = new File(this.folderOut,	fileName);
						isReadFile  = new BufferedInputStream(Files.newInputStream(tmpFileIn.toPath()));
						outWriteFile  = new BufferedOutputStream(Files.newOutputStream(tmpFileOut.toPath()));

						XMLReference[] xrefs =	{new XMLReference(null, false, null, "reference-document", "", "", false, false)};

						// Reads the input by its byte length and writes the signed XML straight
						// into the output stream.
						xenv.xmlsign(isReadFile, (int)tmpFileIn.length(), XMLTransformation.EXCLUSIVE, xrefs, null, alias, pin, null, 1, null, outWriteFile);
						break;
					case CAdES:
						env = new Envelope(pkBox);
						// CAdES output is the input name plus ".p7m", so "a.pdf" becomes
						// "a.pdf.p7m".
						fileName = fileName + ".p7m";
						tmpFileOut = new File(this.folderOut,	fileName);
						isReadFile  = new BufferedInputStream(Files.newInputStream(tmpFileIn.toPath()));
						outWriteFile  = new BufferedOutputStream(Files.newOutputStream(tmpFileOut.toPath()));
						env.sign(isReadFile, (int)tmpFileIn.length(), alias, pin, 1, 1, outWriteFile);
						break;
					case PAdES:
						mt = SignMode.PAdES.getMatchingPattern().matcher(fileName);
						// "a.pdf" becomes "a.sign.pdf". Otherwise ".sign.pdf" is appended, so "x"
						// becomes "x.sign.pdf".
						if (mt.find()) {
							fileName = mt.replaceFirst("\\.sign\\.$1");
						} else {
							fileName += ".sign.pdf";
						}
						env = new Envelope(pkBox);
						tmpFileOut = new File(this.folderOut,	fileName);
						isReadFile  = new BufferedInputStream(Files.newInputStream(tmpFileIn.toPath()));
						outWriteFile  = new BufferedOutputStream(Files.newOutputStream(tmpFileOut.toPath()));

						// Differs from the CAdES call only in its sixth argument.
						env.sign(isReadFile, (int)tmpFileIn.length(), alias, pin, 1, 4, outWriteFile);
						break;
				}

    			// Reached only when the sign call returned without throwing.
    			outFiles.put(entry.getKey(), tmpFileOut);
    			mappaEsiti.put(entry.getKey(), "OK");
    			
    			log.info(String.format("[%d] Firmato file %s (alias %s)", this.threadID, tmpFileIn.getName(), this.alias));
    		} catch(IOException | InvalidModeException | InvalidDataException | InvalidSignerException | PKBoxException | InvalidEncodingException | InvalidPinException e) {
    			log.error(String.format("[%d] Eccezione durante la firma PKBox (alias %s) del documento %s", this.threadID, this.alias, entry.getKey()), e);
    			e.printStackTrace();
    			// The outcome carries the exception text; only the listed exceptions are caught,
    			// so any other one leaves the loop and later files get no outcome.
    			mappaEsiti.put(entry.getKey(), "KO|Errore di firma " + e);
    		} finally {
    			if(isReadFile != null) {
	                try {
	                	isReadFile.close();
	                } catch (IOException e1) {
	                	log.error(String.format("[%d] Eccezione durante la firma PKBox (alias %s) del documento %s", this.threadID, this.alias, entry.getKey()), e1);
	        			e1.printStackTrace();
	                }
    			}
                if(outWriteFile != null) {
	                try {
	                	outWriteFile.close();
	                } catch (IOException e1) {
	                	log.error(String.format("[%d] Eccezione durante la firma PKBox (alias %s) del documento %s", this.threadID, this.alias, entry.getKey()), e1);
	        			e1.printStackTrace();
	        			// A failed close of the output may leave signed data unflushed, so an
	        			// earlier OK becomes KO and the output file is dropped.
	        			outFiles.remove(entry.getKey());
	        			mappaEsiti.put(entry.getKey(), "KO|Errore di firma " + e1);
	                }
                }
    		}
        }
	}

	@Override
	public int getThreadID() {
		return this.threadID;
	}

	@Override
	public HashMap<String, String> getEsiti() {
		// Returns the live map, not a copy.
		return mappaEsiti;
	}

	@Override
	public File getOutFile(String seriale) {
		// The file written by the sign switch, for the mode the file was signed with.
		return this.outFiles.get(seriale);
	}
	
	@Override
	public void setSignMode(SignMode sm) {
		if(sm != null) {
			synchronized (this) {
				this.signMode = sm;
			}
		}
	}

	@Override
	public String getEsito(String seriale) {
		// Null for a serial with no outcome.
		return mappaEsiti.get(seriale);
	}

	@Override
	public void run() {
		// Holds a lock on this instance for the whole batch.
		synchronized(this) {
			signDocument();
		}		
	}
}
