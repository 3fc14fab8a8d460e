package it.soltaria.firma.apps.remoteclient.common.tools.cades;

import it.soltaria.firma.apps.remoteclient.common.tools.CheckSignature;
import it.soltaria.firma.apps.remoteclient.common.tools.InSignatureFileDetails;
import it.soltaria.firma.apps.remoteclient.common.tools.pdfbox.PDFBoxSignerUtil;
import it.soltaria.firma.apps.remoteclient.common.util.HexUtil;
import it.soltaria.jades.cms.CryptoDriver;
import it.soltaria.jades.cms.ISignMessage;
import it.soltaria.jades.crypto.CryptoEngine;
import it.soltaria.jades.crypto.Driver;
import it.soltaria.jades.crypto.PubCertsEngine;
import it.soltaria.jades.dts.TSServerCfg;
import it.soltaria.jades.reg.SecurityRegistry;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
Classe di cui si occupa di firmare file in formato cades.
 */
public class cadesSignerUtil {
	private static Logger logger = Logger.getLogger(cadesSignerUtil.class);
	/**
	 * Status text from the last creaHash call, overwritten on both success and failure.
	 */
	private String msghash;
	private boolean isSigningTimeRequired;
	private boolean isPreviousSignatureControl;
	private String digestAlgorithm;
	private boolean counterSign;
	private X509Certificate CounterSignCertificate;
	/**
	 * Must be non-null before creaHash or doPadesBes. Both build a PubCertsEngine from it, and
	 * creaHash also reads its key usage.
	 */
	private X509Certificate userCertificate;
	private String CounterSignSerialNumber;
	private String CounterSignCommonName;
	private CheckSignature sigChecker; // usato per i controlli
	
	// usati per i PADES
	private CryptoDriver driver;
	/**
	 * Must be set before doPadesBes, which reads its signature time and the stream to hash.
	 */
	private PDFBoxSignerUtil signer;
	/**
	 * Kept after doPadesBes so that getDetached can complete the same message.
	 */
	private ISignMessage sm;

	/**
	 * metodo usato per impostare se è richiesto il signing time
	 */
	public void setIsSigningTimeRequired(boolean isSigningTimeRequired) {
		this.isSigningTimeRequired = isSigningTimeRequired;
	}

	/**
	 * metodo usato per impostare se è richiesto il controllo sulla firma prcedente
	 */
	public void setIsPreviousSignatureControl(boolean isPreviousSignatureControl) {
		this.isPreviousSignatureControl = isPreviousSignatureControl;
	}

	/**
	 * metodo usato per impostare il tipo di algoritmo da utilizzare per il calcolo dell'hash.
	 */
	public void setDigestAlgorithm(String digestAlgorithm) {
		this.digestAlgorithm = digestAlgorithm;
	}

	/**
	 * metodo usato per impostare il countersign
	 */
	public void setCounterSign(boolean counterSign) {
		this.counterSign = counterSign;
	}

	/**
	 * metodo usato per impostare il certificato del countersign
	 */
	public void setCounterSignCertificate(X509Certificate counterSignCertificate) {
		CounterSignCertificate = counterSignCertificate;
	}

	/**
	 * metodo usato per impostare il serial number del countersign
	 */
	public void setCounterSignSerialNumber(String counterSignSerialNumber) {
		CounterSignSerialNumber = counterSignSerialNumber;
	}

	/**
	 * metodo usato per impostare il DN dell'emittente del countersign
	 */
	public void setCounterSignCommonName(String counterSignCommonName) {
		CounterSignCommonName = counterSignCommonName;
	}

	/**
	 * metodo usato per impostare il certificato del firmatario
	 */
	public void setUserCertificate(X509Certificate userCertificate) {
		this.userCertificate = userCertificate;
	}

	/**
	 * metodo usato per impostare il signer PDF usato per i PADES
	 */
	public void setSigner(PDFBoxSignerUtil signer) {
		this.signer = signer;
	}

	/**
	 * messaggio preparato da doPadesBes, da completare con getDetached
	 */
	public ISignMessage getSignMessage() {
		return sm;
	}

	/**
	 * driver preparato da doPadesBes, da passare a getDetached
	 */
	public CryptoDriver getDriver() {
		return driver;
	}

	/**
	 * metodo usato per impostare il signature checker
	 */
	public void setSigChecker(CheckSignature sigChecker) {
		this.sigChecker = sigChecker;
	}
	
	/**
	 * Metodo a chiusura tutto da fare in doPadesBes.
	 * @param sm
	 * @param digest
	 * @param driver
	 * @return
	 */
	public boolean getDetached(ISignMessage sm, byte[] digest, 
			CryptoDriver driver){
		
		// Completes a message prepared by doPadesBes by setting the signed digest and encoding it
		// to the output stream given there. Any failure is logged and returns false.
		try{
			sm.setSignedDigest(digest);
			sm.encode(driver);
			return true;
		
		} catch (Exception e) {
			logger.error("Errore chiusura PADES: " + e.getMessage(),e);
			return false;
		}
	}
	
	/**
	 * Firma PADES BES.
	 * @param os
	 * @param tsc
	 * @return
	 */
	public byte[] doPadesBes(OutputStream os, TSServerCfg tsc ){
		byte[] digest;
		CryptoEngine engine=null;
		byte[] hash = null; 
		digest = null;
		
		try {
			driver = new CryptoDriver();
			driver.setSignatureType(Driver.LEGAL_SIGNATURE);
			// External, detached signing: the signature value is supplied later through
			// getDetached.
			driver.setExternalSign(true);
			driver.setDetached(true);
			driver.setSigningTime(signer.getSignatureTime().getTime());
			// The timestamp server is optional. Passing null leaves the driver without one.
			if (tsc != null)
				driver.setTSServerCfg(tsc);
			
		} catch (Exception e) {
			logger.error("Errore nell'istanziazione del CryptoDriver: " + e.getMessage(),e);
			return null;
		}
		
		try {

			engine = new PubCertsEngine(userCertificate);
			engine.open();
			sm =SecurityRegistry.getInstance().getFactory(driver).createISignMessage(driver,engine);
			sm.setInputStream(signer.getFisToHash());
			sm.setOutputStream(os);
			hash = sm.getDigestToEncrypt(driver);

			// The message digest is hashed again with SHA-256 regardless of digestAlgorithm. This
			// second hash is what the method returns.
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
		    InputStream is = new ByteArrayInputStream(hash);

		    int read = 0;
		    // The buffer matches the input length, so the loop reads everything in one pass. For
		    // example, 32 input bytes give one read of 32 and then -1.
		    byte[] message = new byte[hash.length];
		    while((read=is.read(message))!=-1){
		        sha.update(message, 0, read);
		    }
		    digest = sha.digest();
		    is.close();
		    logger.debug("hash calcolato correttamente");

		} catch (GeneralSecurityException e) {
			logger.error("GeneralSecurityException nel calcolo dell'hash: " + e.getMessage(),e);
			return null;
		} catch (Exception e) {
			logger.error("Exception nel calcolo dell'hash: " + e.getMessage(),e);
			return null;
		}
		
		// Null on any failure, so callers must check.
		return digest;
	}

	/**
	 * Chiude messaggio ed engine ignorando eventuali errori di chiusura.
	 */
	private static void chiudi(ISignMessage sm, CryptoEngine engine) {
		try { if (sm != null) sm.close(); } catch (Exception e) { }
		try { if (engine != null) engine.close(); } catch (Exception e) { }
	}

	// ogni doc alla fine ha due valori: un hash e un flag --> mappa
	/**
	 * Metodo che crea l'hash.
	 * @param doc
	 * @param hash_filedetails
	 * @throws IOException
	 */
	private boolean creaHash(File doc, HashMap<byte[],InSignatureFileDetails> hash_filedetails, ArrayList<byte[]> hash_toBeSigned) throws IOException {

		// Loads the file, prepares a CAdES message, hashes its digest with digestAlgorithm and
		// records the result. On success the hash is appended to hash_toBeSigned and mapped to its
		// file details. On failure, msghash gets a reason and false is returned.
		CryptoEngine engine=null;
		CryptoDriver driver = null;
		ISignMessage sm=null;
		byte[] hash = null;
		Date signingTime = null;
		boolean isSigned = false;
		
		
		byte[] docBytes = null;
		
		InputStream fis = null;
		FileOutputStream fos = null;
		try {
			// The whole file is read into memory. The same bytes feed the previous-signature check
			// and the message input.
			docBytes = FileUtils.readFileToByteArray(doc);
			fis = new ByteArrayInputStream(docBytes);
			
		} catch (Exception e) {
			logger.error("Errore nell'apertura del file: " + doc.getAbsolutePath());
			logger.error("Exc msg: " + e.getMessage(),e);
			msghash="Errore nell'apertura del file "+doc.getName();
			return false;
		}
		
		try {
		
		
		driver = new CryptoDriver();
		// Index 1 of the key usage array is the nonRepudiation bit. getKeyUsage() returns null
		// when the extension is absent; that throws here and is reported as a driver error.
		if (userCertificate.getKeyUsage()[1]) 
			driver.setSignatureType(Driver.LEGAL_SIGNATURE);
		else {
			logger.debug("Attenzione: il certificato utilizzato non contiene il KeyUsage richiesto per la firma qualificata");
			driver.setSignatureType(Driver.SMIME_SIGNATURE);
		}

		driver.setExternalSign(true);
		// Counter-signing takes precedence, so the previous-signature check is skipped. A
		// counter-sign certificate wins over a serial number plus issuer name. With neither
		// available, the method fails.
		if (counterSign) {
			logger.info("Impostazione parametri controfirma");
			if (CounterSignCertificate!=null) {
				driver.setCounterSignSN(CounterSignCertificate.getSerialNumber());
				driver.setCounterSignDNIssuer(CounterSignCertificate.getIssuerDN().getName());
			}
			else if (CounterSignSerialNumber != null && CounterSignCommonName != null ) {
				// The serial number must be a decimal string that fits in a long, for example
				// "12345" becomes 12345. Anything else throws and is reported as an internal
				// error.
				driver.setCounterSignSN(BigInteger.valueOf(Long.parseLong(CounterSignSerialNumber)));
				driver.setCounterSignDNIssuer(CounterSignCommonName);
			}
			else
				throw new Exception ("Dati per la controfirma insufficenti");
		}
		else if (this.isPreviousSignatureControl) {
			// sigChecker must be set whenever this check is enabled.
			if (sigChecker.isSigned(docBytes, doc.getName())) {
				logger.debug("Il file di input " + doc.getName() + " risulta gia' firmato.");
				isSigned = true;
				driver.setNestedSign(false);
			}
			else
				logger.debug("File di input " + doc.getName() + " NON risulta firmato.");
		}

		if (isSigningTimeRequired) {
			// forza il cambiamento del timestamp minimo
			try { Thread.sleep(5); } catch (Exception e) {} 
			signingTime = new Date();
			driver.setSigningTime(signingTime);
		}
		
		} catch (Exception e) {
			logger.error("Errore nell'istanziazione del CryptoDriver: " + e.getMessage(),e);
			msghash = "Errore interno";
			return false;
		}
		
		engine = new PubCertsEngine(userCertificate);
		try {
			engine.open();
			sm =SecurityRegistry.getInstance().getFactory(driver).createISignMessage(driver,engine);
			sm.setInputStream(fis);
			// fos is never assigned, so the message gets a null output stream. Only its digest is
			// used here.
			sm.setOutputStream(fos);
			byte[] digest = sm.getDigestToEncrypt(driver);
			
			// digestAlgorithm must be a name MessageDigest accepts, such as "SHA-256". A null or
			// unknown name throws and the method returns false.
			MessageDigest sha = MessageDigest.getInstance(digestAlgorithm);
		    InputStream is = new ByteArrayInputStream(digest);

		    int read = 0;
		    byte[] message = new byte[digest.length];
		    while((read=is.read(message))!=-1){
		        sha.update(message, 0, read);
		    }
		    hash = sha.digest();
		    hash_toBeSigned.add(hash);
			InSignatureFileDetails isfd = new InSignatureFileDetails();
			isfd.setFileId(doc.getPath());
			if (isSigningTimeRequired)
				isfd.setSigningTimeAttr(signingTime);
			if (isPreviousSignatureControl)
				isfd.setIsSigned(isSigned);
			
			// byte[] keys compare by identity. Look entries up with the same array instance added
			// to hash_toBeSigned, not an equal copy.
			hash_filedetails.put(hash, isfd);
			if (signingTime != null)
				logger.debug("File " + doc.getName() + " hash " + HexUtil.byteArrayToHexString(hash) + " TS " + doc.lastModified() + " ST: " + signingTime.getTime());
			else
				logger.debug("File " + doc.getName() + " hash " + HexUtil.byteArrayToHexString(hash) + " TS " + doc.lastModified());

			msghash = "Hash calcolato correttamente";
			
			// The hash is already recorded at this point, so the method returns true even if
			// encoding fails.
			try {
				sm.setSignedDigest(digest);
				sm.encode(driver);
			} catch (Exception e) {
				// errori di chiusura del messaggio ignorati
			}
			
			sm.close();
			engine.close();
			
			return true;

		} catch (GeneralSecurityException e) {
			logger.error("GeneralSecurityException nel calcolo dell'hash: " + e.getMessage(),e);
			msghash="Errore nella creazione del messaggio CADES";
			chiudi(sm, engine);
			return false;
		} catch (Exception e) {
			logger.error("Exception nel calcolo dell'hash: " + e.getMessage(),e);
			msghash = "Errore nella creazione del messaggio CADES";
			chiudi(sm, engine);
			return false;
		}
		
		
	}

}
