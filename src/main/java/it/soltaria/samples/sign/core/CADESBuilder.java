/*
 * Builds CAdES/P7M and PAdES signatures in two phases around a signature computed outside this
 * process. creaHashCades and creaHashPades configure a CryptoDriver for external signing from the
 * signer certificate. They let the signing library produce the bytes to be signed and store a
 * SHA-256 of them in the shared digest field, which callers read through getDigest. doCades and
 * doPades rebuild the same driver and message from the same content and certificate, then inject
 * the externally produced signature and encode the final structure to the output. The instance is
 * stateful: msgErr and digest carry results from the latest call.
 */
package it.soltaria.samples.sign.core;

import it.soltaria.firma.apps.remoteclient.common.tools.pdfbox.PDFBoxSignerUtil;
import it.soltaria.jades.cms.CryptoDriver;
import it.soltaria.jades.cms.ISignMessage;
import it.soltaria.jades.crypto.CryptoEngine;
import it.soltaria.jades.crypto.Driver;
import it.soltaria.jades.crypto.PubCertsEngine;
import it.soltaria.jades.dts.TSServerCfg;
import it.soltaria.jades.reg.SecurityRegistry;
import it.soltaria.samples.sign.utils.X509CertificateFactory;
import it.metaware.JDesign.Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.apache.log4j.Logger;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

public class CADESBuilder  {

	private static Logger logger = Logger.getLogger(CADESBuilder.class);

	/**
	 * Algorithm creaHashCades uses to hash the library's digest-to-encrypt; creaHashPades names
	 * SHA-256 directly and does not read this field.
	 */
	private String digestAlgorithm = "SHA-256";
	/**
	 * Outcome text; creaHashCades, doCades and doPades overwrite it on every exit path, so it
	 * describes only the most recent of those calls.
	 */
	private String msgErr = "Operazione non eseguita";

	public String getMsgErr() {
		return msgErr;
	}

	/**
	 * Shared between calls: written by creaHashCades and creaHashPades, read by getDigest; a call
	 * that fails before the digest step leaves the previous value in place.
	 */
	byte digest[] = null;
	/**
	 * Phase one for CAdES/P7M: reads the whole file into memory, decodes the Base64 DER
	 * certificate and computes the value to be signed externally. Returns true and fills digest on
	 * success; on failure it returns false with msgErr set. The file, certificate, date and
	 * isCades flag must be the same ones later given to doCades, because doCades rebuilds the
	 * message from them.
	 */
	public boolean creaHashCades(File doc,
			String b64Cert, Date thisDate, boolean isCades) {
		
		CryptoEngine engine = null;
		CryptoDriver driver = null;
		ISignMessage sm = null;

		byte hash[] = null;
		byte content[] = new byte[(int) doc.length()];
		FileInputStream fis = null;
		FileOutputStream fos = null;
		X509Certificate thisCert = null;
	
		try {

			fis = new FileInputStream(doc);
			fis.read(content);
			fis.close();
		} catch (Exception e) {
			logger.error("Errore nell'apertura del file: " + doc.getAbsolutePath());
			this.msgErr = "Errore nell'apertura del file " + doc.getName();
			return false;
		}
		
		try {
			// Both Base64 decoding errors and certificate parsing errors end in this catch with
			// the same message, before any driver setup.
			X509CertificateFactory certificateFactory=new X509CertificateFactory(Base64.decode(b64Cert));
			thisCert=certificateFactory.getThisCert();
		} catch (Exception certificateException) {
			this.msgErr = "Certificato utente non valido.";
			return false;
		}

		try {

			// A certificate with no key usage extension makes getKeyUsage return null, so the
			// index below throws; the catch then reports an internal error and returns false.
			driver = new CryptoDriver();
			
			// key usage bit 1 (non repudiation) selects the qualified signature type
			if (thisCert.getKeyUsage()[1])
			{
				driver.setSignatureType(Driver.LEGAL_SIGNATURE);
			}
			else
			{
				logger.error("Attenzione: il certificato utilizzato non contiene il KeyUsage richiesto per la firma qualificata");
				driver.setSignatureType(Driver.SMIME_SIGNATURE);
			}

			driver.setExternalSign(true);

			// For CAdES input the signature is not nested, and content that tests as Base64 is
			// decoded first. Example: a file holding Base64 text is hashed as the bytes that text
			// decodes to, not as the text itself.
			if (isCades){
				driver.setNestedSign(false);
				if (checkB64Encoding(content))
					content = org.bouncycastle.util.encoders.Base64.decode(content);
			}

			// doCades receives its Date from the same caller flow, so both phases configure the
			// driver with one signing time.
			driver.setSigningTime(thisDate);

		} catch (Exception e) {
			logger.error("Errore nell'istanziazione del CryptoDriver: "  
					+ e.getMessage(), e);
			this.msgErr = "Errore interno";
			return false;
		}

		try {

			
			// The engine is opened before the message is created and is closed in finally on every
			// path after this point.
			engine = new PubCertsEngine(thisCert);

			// Apertura driver
			engine.open();
			// Factory per la creazione dei messaggi
			sm = SecurityRegistry.getInstance().getFactory(driver)
					.createISignMessage(driver, engine);
			sm.setInputStream(new BufferedInputStream(new ByteArrayInputStream(
					content)));

			sm.setOutputStream(fos);

			// The library returns the bytes that must be signed; they are hashed once more with
			// digestAlgorithm, and that result is what the external signer receives.
			hash = sm.getDigestToEncrypt(driver);
			
			MessageDigest sha = MessageDigest.getInstance(this.digestAlgorithm);
			InputStream is = new ByteArrayInputStream(hash);
			// The buffer has hash.length bytes, so one read copies the whole array and message
			// equals hash.
			byte[] message = new byte[hash.length];
			is.read(message);
			digest = sha.digest(message);

			is.close();
			// Provisional encode using the digest itself; any exception here is discarded, so the
			// return value depends only on computing digest.
			try{
				sm.setSignedDigest(this.digest);
				sm.encode(driver);
			} 
			catch (Exception e) 
			{
			}
			logger.debug("calcolato hash correttamente: "+ new String(Hex.encode(this.digest)));
			this.msgErr = "Hash calcolato correttamente";
			return true;
		} 
		catch (GeneralSecurityException e) 
		{
			logger.error("GeneralSecurityException nel calcolo dell'hash: "+ e.getMessage(), e);
			this.msgErr = "Errore nella creazione del messaggio CADES";
			return false;
		} 
		catch (Exception e) 
		{
			logger.error("Exception nel calcolo dell'hash: "+ e.getMessage(), e);
			this.msgErr = "Errore nella creazione del messaggio CADES";
			return false;
		}
		finally
		{
			closeEngine(engine);
		}

	}

	/**
	 * Phase two for CAdES/P7M: repeats phase one's configuration with the same file, certificate,
	 * date and flag, adds an optional timestamp server, then injects signature and writes the
	 * encoded result to fout. Returns false with msgErr set on failure. fout is opened before the
	 * certificate is checked, so a false result can leave it created and empty.
	 */
	public boolean doCades(File fin,
			File fout, byte[] signature, String b64Cert, TSServerCfg tsc, Date thisDate, 
			boolean isCades) {

		CryptoEngine engine = null;
		CryptoDriver driver = null;
		ISignMessage sm = null;

		byte content[] = new byte[(int) fin.length()];
		FileInputStream fis = null;
		FileOutputStream fos = null;
	
		try {

			fis = new FileInputStream(fin);
			fis.read(content);
			fis.close();
		} catch (Exception e) {
			logger.error("Errore nell'apertura del file di input :"
					+ fin.getName());
			this.msgErr = "Errore nell'apertura del file di input :"
					+ fin.getName();
			return false;
		}

		X509Certificate thisCert=null;
		try {

			fos = new FileOutputStream(fout);
		} catch (Exception e) {
			logger.error("Errore nell'apertura del file di output :"
					+ fout.getName());
			this.msgErr = "Errore nell'apertura del file di output:"
					+ fout.getName();
			return false;
		}

		try {
			X509CertificateFactory certificateFactory=new X509CertificateFactory(Base64.decode(b64Cert));
			thisCert=certificateFactory.getThisCert();
		} catch (Exception certificateException) {
			// fos is already open, so each failure exit from here on closes it, directly or
			// through finally.
			closeStream(fos);
			this.msgErr = "Certificato utente non valido.";
			return false;
		}

		try {

			driver = new CryptoDriver();
			
			if (thisCert.getKeyUsage()[1])
			{
				driver.setSignatureType(Driver.LEGAL_SIGNATURE);
			}
			else
				{
				logger.error("Completamento firma elettronica avanzata.");
				driver.setSignatureType(Driver.SMIME_SIGNATURE);
				}

			driver.setExternalSign(true);

			if (isCades){
				driver.setNestedSign(false);
				if (checkB64Encoding(content))
					content = org.bouncycastle.util.encoders.Base64.decode(content);
			}
		
			// A null tsc leaves the driver's timestamp configuration untouched.
			if (tsc != null) {
				driver.setTSServerCfg(tsc);	
			}
			driver.setSigningTime(thisDate);

		} catch (Exception e) {
			logger.error("Errore software nella finalizzazione del file in firma: ");
			closeStream(fos);
			this.msgErr = "Errore software nella finalizzazione del file in firma";
			return false;
		}

		try {

			engine = new PubCertsEngine(thisCert);

			// Apertura driver
			engine.open();
			// Factory per la creazione dei messaggi
			sm = SecurityRegistry.getInstance().getFactory(driver)
					.createISignMessage(driver, engine);
			sm.setInputStream(new ByteArrayInputStream(content));

			sm.setOutputStream(fos);

			// Called for its effect on sm; the returned bytes are not used, and the signature set
			// next must be the one made over phase one's digest.
			sm.getDigestToEncrypt(driver);
			sm.setSignedDigest(signature);
			sm.encode(driver);

			// Closed here so write errors surface before success is reported; the second close in
			// finally goes through closeStream, which only logs errors.
			fos.close();


			logger.debug("File firmato creato correttamente");
			this.msgErr = "Operazione correttamente eseguita";
			return true;
		} 
		catch (GeneralSecurityException e) 
		{
			logger.error("GeneralSecurityException nella finalizzazione del file in firma: ");
			this.msgErr = "Errore software nella chiusura del file in firma";
			return false;
		} 
		catch (Exception e) 
		{
			logger.error("Exception nella finalizzazione del file in firma: ");
			this.msgErr = "Errore software nella chiusura del file in firma";
			return false;
		}
		finally
		{
			closeStream(fos);
			closeEngine(engine);
		}

	}

	/**
	 * Phase one for PAdES: works on a PDFBoxSignerUtil already prepared by the caller, using its
	 * valid certificate and its stream of bytes to hash, with a detached signature. Returns the
	 * SHA-256 of the library's digest-to-encrypt (also stored in digest), or null on failure;
	 * msgErr is set only when driver setup fails.
	 */
	public byte[] creaHashPades(PDFBoxSignerUtil signer) {
		
		CryptoEngine engine = null;
		CryptoDriver driver = null;
		ISignMessage sm = null;

		byte hash[] = null;

		try {

			driver = new CryptoDriver();
			
			// As in creaHashCades, a missing key usage extension makes this throw and the method
			// return null.
			if (signer.getValidcert().getKeyUsage()[1])
			{
				driver.setSignatureType(Driver.LEGAL_SIGNATURE);
			}
			else
			{
				logger.error("Completamento firma elettronica avanzata.");
				driver.setSignatureType(Driver.SMIME_SIGNATURE);
			}

			driver.setExternalSign(true);
			// Detached: the CMS does not carry the hashed PDF bytes, which PAdES keeps in the PDF
			// itself.
			driver.setDetached(true);


		} catch (Exception e) {
			logger.error("Errore nell'istanziazione del CryptoDriver: "  
					+ e.getMessage(), e);
			this.msgErr = "Errore interno";
			return null;
		}

		try {
			
			engine = new PubCertsEngine(signer.getValidcert());	
			engine.open();
			sm = SecurityRegistry.getInstance().getFactory(driver)
					.createISignMessage(driver, engine);
			sm.setInputStream(signer.getFisToHash());
			// Encoded output goes to a throwaway in-memory buffer; only the digest is kept.
			sm.setOutputStream(new ByteArrayOutputStream());
			hash = sm.getDigestToEncrypt(driver);
			
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            InputStream is = new ByteArrayInputStream(hash);
            int read = 0;
            byte[] message = new byte[hash.length];
            // The buffer matches the input size, so the first read takes every byte and the next
            // returns -1, ending the loop.
            while ((read = is.read(message)) != -1)
            {
            sha.update(message, 0, read);
            }
            digest = sha.digest();
            is.close();
            
            // Provisional encode with the digest; failures are swallowed as in creaHashCades.
            try{
				sm.setSignedDigest(digest);
				sm.encode(driver);
			} 
			catch (Exception e) 
			{
			}
            
			logger.debug("hash calcolato correttamente");
						
		} 
		catch (GeneralSecurityException e) 
		{
			logger.error("GeneralSecurityException nel calcolo dell'hash: "+ e.getMessage(), e);
			return null;
		} 
		catch (Exception e) 
		{
			logger.error("Exception nel calcolo dell'hash: "+ e.getMessage(), e);
			return null;
		}
		finally
		{
			closeEngine(engine);
		}
			// Reached only when the try completes, so the digest returned here was computed by
			// this call.
			return digest;
			
		
	}

	/**
	 * Phase two for PAdES: rebuilds the detached driver from signer, reads doc, injects signature
	 * and writes the encoded CMS to os. doc and os belong to the caller and are not closed here;
	 * only the engine is. Returns false with msgErr set on failure.
	 */
	public boolean doPades(InputStream doc,
			OutputStream os, byte[] signature, PDFBoxSignerUtil signer) {

		CryptoEngine engine = null;
		CryptoDriver driver = null;
		ISignMessage sm = null;

		try {

			driver = new CryptoDriver();
			
			if (signer.getValidcert().getKeyUsage()[1])
			{
				driver.setSignatureType(Driver.LEGAL_SIGNATURE);
			}
			else
				{
				logger.error("Completamento firma elettronica avanzata.");
				driver.setSignatureType(Driver.SMIME_SIGNATURE);
				}

			driver.setExternalSign(true);
			driver.setDetached(true);
			// Timestamp settings come from the signer's credentials, unlike doCades where the
			// caller passes a ready TSServerCfg.
			if (signer.getTimeStampCred() != null){
				TSServerCfg tsc = new TSServerCfg();
				tsc.setServerUsername(signer.getTimeStampCred().getTimestampUser());
				tsc.setServerPassword(signer.getTimeStampCred().getTimestampPassword());
				tsc.setServerUrl(signer.getTimeStampCred().getTimestampUrl());
				driver.setTSServerCfg(tsc);
			}
			
		} catch (Exception e) {
			logger.error("Errore software nella finalizzazione del file in firma: ");
			this.msgErr = "Errore software nella finalizzazione del file in firma";
			return false;
		}

		try {

			engine = new PubCertsEngine(signer.getValidcert());

			// Apertura driver
			engine.open();
			// Factory per la creazione dei messaggi
			sm = SecurityRegistry.getInstance().getFactory(driver)
					.createISignMessage(driver, engine);
			sm.setInputStream(doc);
			sm.setOutputStream(os);

			sm.getDigestToEncrypt(driver);
			sm.setSignedDigest(signature);
			sm.encode(driver);

			logger.debug("Firma detached creata correttamente");
			this.msgErr = "Operazione correttamente eseguita";
			return true;
		} 
		catch (GeneralSecurityException e) 
		{
			logger.error("GeneralSecurityException nella finalizzazione del file in firma: ");
			this.msgErr = "Errore software nella chiusura del file in firma";
			return false;
		} 
		catch (Exception e) 
		{
			logger.error("Exception nella finalizzazione del file in firma: ");
			this.msgErr = "Errore software nella chiusura del file in firma";
			return false;
		}
		finally
		{
			closeEngine(engine);
		}

	}
	
	/**
	 * Holds the value from the latest successful creaHashCades or creaHashPades, or whatever
	 * setDigest stored last.
	 */
	public byte[] getDigest() {
		return digest;
	}

	public void setDigest(byte[] digest) {
		this.digest = digest;
	}
	
	/**
	 * Decides whether CAdES content is decoded before hashing; the test itself is
	 * Util.isBase64Encoded.
	 */
	private boolean checkB64Encoding(byte[] content)
    {
        return Util.isBase64Encoded(content);
    }

	/**
	 * Null means the engine was never created; close errors are logged and not rethrown, so they
	 * cannot replace the method's return value.
	 */
	private static void closeEngine(CryptoEngine engine) {
		if (engine != null) {
			try {
				engine.close();
			} catch (Exception e) {
				logger.error("Errore nella chiusura del CryptoEngine: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Same pattern for output streams; called on failure exits and again after an explicit close,
	 * which is why errors are only logged.
	 */
	private static void closeStream(OutputStream out) {
		if (out != null) {
			try {
				out.close();
			} catch (Exception e) {
				logger.error("Errore nella chiusura del file di output: " + e.getMessage(), e);
			}
		}
	}
}
