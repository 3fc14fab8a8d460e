/*
 * Drives two-step remote signing for PDF (PAdES) and P7M (CAdES) files: step one returns a Base64
 * digest for an external token to sign, step two takes the signature back and writes the signed
 * file. Each format's step two must follow its step one with the same files. State between steps
 * lives either in the signObject field (PDF mono-node, so one instance must handle both steps) or
 * in a SessionBean serialized under the suffix "_sb" for a file path (PDF cluster mode and every
 * P7M call). CADESBuilder does the cryptographic work.
 */
package it.soltaria.samples.sign.core;

import it.soltaria.jades.dts.TSServerCfg;
import it.soltaria.samples.sign.utils.CADESSignatureCheck;
import it.soltaria.samples.sign.utils.ObjectSerializer;
import it.soltaria.samples.sign.utils.X509CertificateFactory;
import it.soltaria.samples.sign.utils.beans.PDFSignatureProfileBean;
import it.soltaria.samples.sign.utils.beans.SessionBean;
import it.soltaria.samples.sign.utils.beans.SignaturePolicyBean;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.Security;
import java.security.SignatureException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

/**
 * Core signing logic
 */
public class SignatureEngine {

	private static final Logger LOGGER = Logger
			.getLogger(SignatureEngine.class);

	/**
	 * Set by pdfSingleSignStepOne and read by mono-node pdfSingleSignStepTwo; cluster-mode step
	 * two replaces it with a fresh bean.
	 */
	private PDFSignatureProfileBean signObject;

	/**
	 * Registers Bouncy Castle once per JVM; the null check keeps repeated constructions from
	 * adding it again.
	 */
	public SignatureEngine() {
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	/**
	 * Prepares the PDF through the signer, then returns Base64 of the SHA-256 produced by
	 * CADESBuilder.creaHashPades. Throws IOException when preparation reports failure.
	 */
	public String pdfSingleSignStepOne(SignaturePolicyBean policy,
			String b64Cert, File fileIn, File fileOut) throws IOException {
		LOGGER.info("Inizio firma file PDF");

		signObject = new PDFSignatureProfileBean(policy, b64Cert);
		signObject.getSigner().setValidcert(
				new X509CertificateFactory(Base64.decode(b64Cert))
						.getThisCert());

		FileInputStream streamDaFirmare = new FileInputStream(fileIn);

		boolean hashCreato;
		try {
			hashCreato = signObject.getSigner().creaHashPades(streamDaFirmare, null);
		} finally {
			streamDaFirmare.close();
		}
		if (hashCreato) {
			String hashToSignByToken = new String(org.bouncycastle.util.encoders.Base64
							.encode(new CADESBuilder().creaHashPades((signObject.getSigner()))));

			// isOnCluster returns an int: 0 keeps all state in memory; any other value writes the
			// prepared PDF to fileOut and the session beside fileOut's path, so step two can start
			// from files alone.
			switch (policy.isOnCluster()) {

			case 0: // mono-node

				break;

			default: // cluster-mode

				FileOutputStream streamPreparato = new FileOutputStream(fileOut);
				try {
					IOUtils.write(signObject.getSigner().getContent(),
							streamPreparato);
				} finally {
					streamPreparato.close();
				}

				SessionBean sb = new SessionBean();
				sb.setCert(signObject.getSigner().getValidcert());
				sb.setOffset(signObject.getSigner().getOffset());
				sb.setThisDate(signObject.getSigner().getSignatureTime());
				// The bytes to hash are stored so step two can rebuild the same message without
				// the original stream.
				sb.setIsToHash(IOUtils.toByteArray(signObject.getSigner()
						.getFisToHash()));

				ObjectSerializer
						.saveParameter(fileOut.toString(), "_sb", sb);

				break;

			}

			return hashToSignByToken;

		} else {
			LOGGER.error("Errore durante la creazione Hash");
			throw new IOException("Errore durante la creazione hash");
		}

	}

	/**
	 * Completes a PDF: doPades builds the CMS into os, then pdfpackPadesPart3 embeds it and writes
	 * fileOut; the ternary runs pdfpackPadesPart3 only when doPades succeeded.
	 */
	public boolean pdfSingleSignStepTwo(SignaturePolicyBean policy,
			byte[] signedDigest, File fileOut) throws IOException,
			ClassNotFoundException {

		LOGGER.info("Inizio chiusura firma file PDF");
		CADESBuilder cic = new CADESBuilder();
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		boolean thisRoundRC;
		BufferedOutputStream signed = null;
		try {
			switch (policy.isOnCluster()) {

			case 0: // mono-node

				signed = new BufferedOutputStream(new FileOutputStream(fileOut));

				thisRoundRC = cic.doPades(signObject.getSigner()
						.getFisToHash(), os, signedDigest, signObject.getSigner());

				thisRoundRC = thisRoundRC ? signObject.getSigner()
						.pdfpackPadesPart3(os.toByteArray(), signed) : false;

				break;

			default: // cluster-mode

				signObject = new PDFSignatureProfileBean();

				SessionBean sb = (SessionBean) ObjectSerializer.loadParameter(
						fileOut.getPath(), "_sb");
				signObject.getSigner().setOffset(sb.getOffset());

				// The prepared content must be read before fileOut is reopened for writing below,
				// which truncates it; reversing the order would lose the prepared PDF.
				BufferedInputStream streamLetto = new BufferedInputStream(
						new FileInputStream(fileOut));
				try {
					signObject
							.getSigner()
							.setContent(
									IOUtils.toByteArray(streamLetto));
				} finally {
					streamLetto.close();
				}
				signObject.getSigner().setSignatureTime(sb.getThisDate());
				signObject.getSigner().setValidcert(sb.getCert());

				signed = new BufferedOutputStream(new FileOutputStream(fileOut));

				thisRoundRC = cic.doPades(sb.getIsToHash(), os, signedDigest,
						signObject.getSigner());

				thisRoundRC = thisRoundRC ? signObject.getSigner()
						.pdfpackPadesPart3(os.toByteArray(), signed) : false;

				break;

			}

		} finally {
			// signed stays null only if the switch threw before opening it.
			if (signed != null) {
				signed.close();
			}
		}

		if (!thisRoundRC) {
			LOGGER.error("Errore durante la generazione del pdf firmato");
			return false;
		} else {
			LOGGER.info("PADES creato correttamente");
			return true;
		}

	}

	/**
	 * Classifies the input with CADESSignatureCheck, where a result of 2 means the file is treated
	 * as CAdES. Computes the digest with the current time, saves certificate, flag and time in a
	 * session keyed by fileIn's path, and returns the digest in Base64. Failure becomes a
	 * SignatureException carrying CADESBuilder's message.
	 */
	public String p7mSingleSignStepOne(String b64Cert, File fileIn)
			throws SignatureException, IOException {

		Date thisDate = new Date();
		CADESBuilder cIc = new CADESBuilder();
		
		// A null fileIn gives null content and an empty name for the check.
		byte[] content = fileIn==null ? null : Files.readAllBytes(fileIn.toPath());
		CADESSignatureCheck csc = new CADESSignatureCheck();
        int isCades = csc.isSigned(content, fileIn==null ? "" :  fileIn.getName());

		if (cIc.creaHashCades(fileIn, b64Cert, thisDate, isCades == 2)) {

			SessionBean sb = new SessionBean();
			sb.setB64Cert(b64Cert);
			sb.setIsCades(isCades == 2);
	
			Calendar localDate = new GregorianCalendar();
			localDate.setTime(thisDate);
			sb.setThisDate(localDate);
			ObjectSerializer.saveParameter(
					fileIn.getPath(),
					"_sb", sb);
			LOGGER.info("Creato hash per il file locale");
			return new String(org.bouncycastle.util.encoders.Base64.encode(cIc.getDigest()));
		} else {
			LOGGER.error("Errore nella creazione hash per il file locale");
			throw new java.security.SignatureException(cIc.getMsgErr());
		}
			
	}

	public boolean p7mSingleSignStepTwo(SignaturePolicyBean policy,
			byte[] signature, File fileIn, File fileOut)
			throws IOException, ClassNotFoundException {

		CADESBuilder cIc = new CADESBuilder();
		TSServerCfg tsc = null;
		
		if (policy.isTimestamp()){
			tsc = new TSServerCfg();
        	tsc.setServerUrl(policy.getTimeStampURL());
        	tsc.setServerUsername(policy.getTimeStampUser());
			tsc.setServerPassword(policy.getTimeStampPassword());
		}

		LOGGER.debug("Creazione del file firmato ");

		// The session is looked up by fileIn's path, so fileIn must be the same file given to step
		// one.
		SessionBean sb = (SessionBean) ObjectSerializer.loadParameter(
					fileIn==null ? null : fileIn.getPath(), "_sb");
		String b64Cert = sb.getB64Cert();
		int isCades = sb.isIsCades() ? 2 : 0;
		// Reusing step one's time gives doCades the same signing time that produced the digest.
		Date thisDate = sb.getThisDate().getTime();
			
			
		// fileIn is read again here, so its content must match what step one hashed.
		if (!cIc.doCades(fileIn, fileOut, signature, b64Cert, tsc, thisDate, isCades == 2)) {
			return false;
		}else {
			LOGGER.info("CADES creato correttamente: "
					+ fileIn.getName());
			return true;
		}
		
	}

}
