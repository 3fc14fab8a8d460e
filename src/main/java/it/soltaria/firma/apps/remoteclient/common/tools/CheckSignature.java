/*
 * Checks whether a document already carries a CAdES signature, using a JDesign verifier with
 * certificate-validity and CRL checks turned off. The constructor silences System.out and
 * System.err, and close puts the original streams back, so close must follow once checking is
 * done. isSigned runs a PKCS7 verification, parses the XML report with ParserEsito, and answers
 * from the first verified entry.
 */
package it.soltaria.firma.apps.remoteclient.common.tools;

import it.soltaria.firma.apps.remoteclient.common.util.ParserEsito;
import it.metaware.JDesign.JDesign;

import java.io.OutputStream;
import java.io.PrintStream;

import org.apache.log4j.Logger;

/**
 Verifica se i documenti in input risultano gia' firmati in formato CAdES.
 */
public class CheckSignature {
	private static Logger logger = Logger.getLogger(CheckSignature.class);
	JDesign localClient=null;
	/**
	 * Captured during field initialisation, before the constructor replaces the streams, so close
	 * restores the real console.
	 */
	private PrintStream originalOut = System.out;
	private PrintStream originalErr = System.err;
	
	public CheckSignature(){
		// qua si e' del tutto disabilitato l'output di debug della localclient
        System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {}
        }));
        System.setErr(new PrintStream(new OutputStream() {
    		@Override
    		public void write(int b) {}
        	}));
		
        
		localClient = new JDesign();
		localClient.disableLog();
		localClient.skipControlloCACRL(true);
		localClient.skipControlloCRLPKCS7(true);
		localClient.skipControlloCRLTS(true);
		localClient.skipControlloValiditaCertificato(true);
		localClient.skipControlloSigningCertificateAttr(false);
	}
	
	public void close(){
		System.setOut(originalOut);
		System.setErr(originalErr);
	}
	
	/**
	 * metodo che verifica se un file e' gia' firmato.
	 * @param content
	 * @param fileName
	 * @return
	 */
	public boolean isSigned(byte[] content, String fileName){
	
		boolean rc = false;
	
		try{
			// Clears the report from the previous call so reused instances do not mix results.
			localClient.resetXMLReport();
			localClient.verifyPKCS7Document(content,fileName,(String) null);
		
			ParserEsito pe = new ParserEsito(localClient.getXMLResult());
			pe.parseContent();
			// Only the first list entry is read; a signed file that is not PKCS7 or not
			// CAdES-compliant leaves rc false.
			if (pe.getVerifiedFileList().get(0).isSigned()){
				if (pe.getVerifiedFileList().get(0).isPKCS7type() && pe.getVerifiedFileList().get(0).getCadesCompliant()) {
					rc = true;
					logger.debug("File firmato in formato CADES");
				}
			} else {
				logger.debug("Il file NON risulta essere firmato in formato PKCS7.");
				rc = false;
			}
		}catch (Exception e) {
			logger.debug("Il file NON risulta essere firmato.");
			rc = false;
		}
		
		return rc;
	}
	
}
