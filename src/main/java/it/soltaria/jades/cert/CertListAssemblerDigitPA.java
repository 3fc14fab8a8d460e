/*
 * Builds one file of concatenated PEM certificates from a zip of CA certificates, optionally
 * wrapped in a signed envelope that is verified first against a given signer certificate. Work
 * happens in a per-instance temporary directory: the zip is extracted there, every non-RTF file is
 * parsed as an X.509 certificate and rewritten as a PEM file named after its key identifier, and
 * those PEM files are appended to the caller's stream. Each assemble method removes the temporary
 * directory at its end.
 */
package it.soltaria.jades.cert;

import it.soltaria.jades.cms.ISignMessageVerifier;
import it.soltaria.jades.cms.SignMessageVerifierFactory;
import it.soltaria.jades.cms.SignMessageVerifyCfg;
import it.soltaria.jades.cms.SignatureInfo;
import it.soltaria.jades.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

/**
 * Utility class to build the file of Root Certificates;
 * it gets CA's certs from the DigitPA zip file
 */
public
class CertListAssemblerDigitPA {
	private static final Logger logger = Logger.getLogger(CertListAssemblerDigitPA.class);
	private static final byte[] X509_PEM_HEADER=
			"-----BEGIN CERTIFICATE-----".getBytes();
		private static final byte[] X509_PEM_FOOTER=
			"-----END CERTIFICATE-----".getBytes();

		/**
		 * Digit lookup for bytesToHexString, indexed by a nibble value from 0 to 15.
		 */
		final static String HEXES = "0123456789ABCDEF";
		/**
		 * Named with the creation time in milliseconds and created in the constructor; all working
		 * files live under it.
		 */
		private String tempDir = null;
		
		public CertListAssemblerDigitPA() {
			File tempDirFile = new File(new StringBuilder(System.getProperty("java.io.tmpdir"))
			                                .append(File.separator) .append("jades-").append(System.currentTimeMillis()).toString());
			tempDirFile.mkdirs(); 
			tempDir = tempDirFile.getPath();		
			// Registers the BouncyCastle provider that getX509PEM requests by the name BC; without
			// it, certificate parsing fails with NoSuchProviderException.
			Security.addProvider(new BouncyCastleProvider()); 
		}

		/**
		 * Decompress CA's zip file + signature (.zip.p7m)
		 * Verifies the signature content
		 * Extract all DER certificates and transform in PEM, first saved some memory location than concatenated in the caPemsStream
		 * param caZipP7mFile (input)
		 * param trustCert (input: the CA's certificate that signed the zip.p7m)
		 * param caPemsStream (input-output)
		 */
		public void assemblePEMsByZipP7m(File caZipP7mFile, File trustCert, FileOutputStream caPemsStream) throws IOException, GeneralSecurityException {
			File zipFile = new File(new StringBuilder(this.tempDir).append(File.separator).append("caCerts.zip").toString());
			File zipOutDir = new File(new StringBuilder(this.tempDir).append(File.separator).append("caZipDir").toString());
			zipOutDir.mkdirs();
			File caPemsDir = new File(new StringBuilder(this.tempDir).append(File.separator).append("caPemsDir").append(File.separator).toString());
			caPemsDir.mkdirs();
			// --- get DigitPA Signing certificate
			File digitPaSigner  = getX509PEM(trustCert, caPemsDir);
			
			// The extracted zip must be fully written and closed before decompressZip reopens it,
			// hence the close in finally ahead of extraction.
			FileOutputStream zipOS = new FileOutputStream(zipFile);
			try {
				verifyZip(caZipP7mFile, zipOS, digitPaSigner);
			} finally {
				zipOS.close();
			}
			decompressZip(zipFile, zipOutDir);
			convertX509PEMsFromDir(zipOutDir, caPemsDir);
			// PEM files are appended in whatever order listFiles returns them; the caller owns and
			// closes caPemsStream.
			File pems[] = caPemsDir.listFiles();
			byte[] buffer = new byte[1024];
			logger.debug("Certificates to import: " + (pems.length - 1));
			// yes, it is -1, the PEM for encode digitPa signing cert
			for (File file : pems) {
				int bytesRead = 0;
				FileInputStream certPemFis = new FileInputStream(file);
				while ((bytesRead = certPemFis.read(buffer)) != -1) 
					caPemsStream.write(buffer, 0 , bytesRead);
				certPemFis.close();
			}
			FileUtils fu = new FileUtils();
			// Reached only when every step above succeeded; an exception leaves the temporary
			// files in place.
			fu.cleanUpDir(new File(this.tempDir), true, false);
		}

		/**
		 * Decompress CA's zip file (.zip)
		 * Extract all DER certificates and transform in PEM, first saved some memory location than concatenated in the caPemsStream
		 * param caZipFile (input)
		 * param caPemsStream (input-output)
		 */
		public void assemblePEMsByZip(File caZipFile, FileOutputStream caPemsStream) throws IOException, GeneralSecurityException {
			File zipOutDir = new File(new StringBuilder(this.tempDir).append(File.separator).append("caZipDir").toString());
			zipOutDir.mkdirs();
			File caPemsDir = new File(new StringBuilder(this.tempDir).append(File.separator).append("caPemsDir").append(File.separator).toString());
			caPemsDir.mkdirs();
			
			// Same flow as the signed variant but without verification, so every PEM counted here
			// comes from the zip.
			decompressZip(caZipFile, zipOutDir);
			convertX509PEMsFromDir(zipOutDir, caPemsDir);
			File pems[] = caPemsDir.listFiles();
			byte[] buffer = new byte[1024];
			logger.debug("Certificates to import: " + pems.length);
			for (File file : pems) {
				int bytesRead = 0;
				FileInputStream certPemFis = new FileInputStream(file);
				while ((bytesRead = certPemFis.read(buffer)) != -1) 
					caPemsStream.write(buffer, 0 , bytesRead);
				certPemFis.close();
			}
			FileUtils fu = new FileUtils();
			fu.cleanUpDir(new File(this.tempDir), true, false);
		}

		
		/**
		 * Decodes the signed file, rejects it with a GeneralSecurityException listing the
		 * verifier's messages when invalid, and only then writes the enveloped content, the zip,
		 * to zipOS; CRL checking is requested and the given certificate is set as the trusted CA.
		 */
		private void verifyZip(File zipP7m, FileOutputStream zipOS, File trustCert) throws IOException, GeneralSecurityException {
			SignMessageVerifyCfg verCfg = new SignMessageVerifyCfg();
			verCfg.setTrustedCA(trustCert);
			verCfg.setCheckCRL(true);
			ISignMessageVerifier msgVer =
					SignMessageVerifierFactory.getInstance().createISignMessageVerifier(verCfg);
			try {
				FileInputStream fis = new FileInputStream(zipP7m);
				try {
					msgVer.decode(fis);
				} finally {
					fis.close();
				}
				if (!msgVer.isValid()) {
					String msg = String.format("Error message: [%s]", Arrays.toString(msgVer.getErrorMessages()));
					logger.error(msg);
					throw new GeneralSecurityException(msg);
				}
				// Reached only after a valid signature, so unverified content is never written to
				// the zip file.
				msgVer.saveOriginalContent(zipOS);
				
				if (msgVer.isSignedDataFile())
					dumpSignatureInfos(msgVer.getSignerInfos()); 
				if (msgVer.isTimeStampDataFile())
						logger.error("CA's zip file is a TSD? something wrong");
			} finally {
				// Closed in finally so the verifier is released on both success and failure.
				msgVer.close();
			}
		}
		
		/**
		 * Parses one certificate with the BC provider and writes it as a PEM file in outDir,
		 * returning that file.
		 */
		private File getX509PEM(File origCert, File outDir) throws CertificateException, NoSuchProviderException, IOException {
			CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
			logger.debug("Converting file: " + origCert);
			FileInputStream fis = new FileInputStream(origCert);
			X509Certificate cert;
			try {
				cert = (X509Certificate) cf.generateCertificate(fis);
			} finally {
				fis.close();
			}
			// 2.5.29.14 = SubjectKeyIdentifier extension
			byte subjKeyId[] = cert.getExtensionValue("2.5.29.14");
			// getExtensionValue returns the DER-encoded extension octet string, so the hex in the
			// file name includes its wrapper bytes; certificates without the extension fall back
			// to a SHA-256 of their encoding. Two certificates with the same identifier map to the
			// same file name, and the later one overwrites the earlier.
			if (subjKeyId == null) {
				logger.warn(String.format("Certificate [%s] has no SubjectKey Identifier", origCert));
				subjKeyId = calculateCertHash(cert);
			}
			File certPemFile = new File(outDir, new StringBuilder("cert-")
											.append(bytesToHexString(subjKeyId)).append(".pem").toString() );
			FileOutputStream fos = new FileOutputStream(certPemFile);
			fos.write(X509_PEM_HEADER);
			fos.write("\n".getBytes());
			byte[] b64Cert = Base64.encode(cert.getEncoded());
			/*
			 * PEM encode: base64 in lines of 64 characters
			 */
			int lenght=0,wrote=0,lineLength=64;
			// Writes 64-character lines: for 150 base64 characters it writes 64, newline, 64,
			// newline, 22; no newline follows the last chunk inside the loop, the write after the
			// loop ends it.
			while(wrote<b64Cert.length) {
				if(b64Cert.length>wrote+lineLength){
					lenght=lineLength;
				}
				else lenght=b64Cert.length-wrote;

				fos.write(b64Cert,wrote,lenght);
				wrote+=lineLength;
				if(b64Cert.length>wrote){
					fos.write("\n".getBytes());
				}
			}
			fos.write("\n".getBytes());
			fos.write(X509_PEM_FOOTER);
			fos.write("\n".getBytes());
			fos.flush();
			fos.close();
			return certPemFile;
		}
		
		/**
		 * Supplies the name source when a certificate lacks a subject key identifier; if SHA256 is
		 * unavailable it returns null, bytesToHexString passes null through, and the file name
		 * then contains the text null.
		 */
		private byte[] calculateCertHash(X509Certificate cert) throws CertificateEncodingException {
			byte[] derEnc = cert.getEncoded();
			MessageDigest md;
			try {
				md = MessageDigest.getInstance("SHA256");
				md.update(derEnc);
				return md.digest();
			} catch (NoSuchAlgorithmException e) {
				logger.error("SHA256 not supported????", e);
				return null;
			}
		}
	
	/**
	 * Produces two uppercase hex digits per byte, high nibble first: 0xA5 gives A5 and 0x0F gives
	 * 0F; masking before shifting keeps negative bytes in range.
	 */
	private String bytesToHexString(byte[] raw) {
		if (raw == null) {
			return null;
		}
		final StringBuilder hex = new StringBuilder(2 * raw.length);
		for (final byte b : raw) {
			hex.append(HEXES.charAt((b & 0xF0) >> 4))
					.append(HEXES.charAt((b & 0x0F)));
		}
		return hex.toString();
	}

	/**
	 * Walks rootDir recursively and converts every file whose name does not end in rtf; any such
	 * file that is not a parsable certificate throws and stops the whole conversion.
	 */
	private void convertX509PEMsFromDir(File rootDir, File outDir) throws CertificateException, NoSuchProviderException, IOException {
			File children[] = rootDir.listFiles();
			for (File file : children) {
				if (file.isDirectory()) {
					convertX509PEMsFromDir(file, outDir);
					continue;
				}
				String fileName = file.getName();
				if (! fileName.endsWith("rtf")) {
					getX509PEM(file, outDir);
				} else {
					logger.debug("Skipping file: " + fileName);
				}
			}
		
		}


		/**
		 * Extracts every entry under outDir, creating directory entries and the parent folders of
		 * file entries as needed.
		 */
		private void decompressZip(File zipFile, File outDir) throws IOException {
			logger.info(String.format("Decompressing [%s] to [%s]", zipFile.getPath(), outDir.getPath()));
			FileInputStream zipFis = new FileInputStream(zipFile);
			ZipInputStream zis = new ZipInputStream(zipFis);
			ZipEntry zipE = null;
			byte[] buffer = new byte[1024];
			int bytesCount = 0;
			// The trailing separator makes the prefix test below match only paths inside outDir,
			// not a sibling such as outDir2.
			String outDirPath = outDir.getCanonicalPath() + File.separator;
			while ((zipE = zis.getNextEntry()) != null) {
				File zipEntryFile = new File(outDir, zipE.getName());
				
				// skip entries that would be written outside outDir
				if (!zipEntryFile.getCanonicalPath().startsWith(outDirPath)) {
					// An entry name like ../x resolves outside outDir and is logged and skipped
					// instead of written.
					logger.warn("Skipping zip entry outside output dir: " + zipE.getName());
					continue;
				}

				if (zipE.isDirectory()) {
					zipEntryFile.mkdirs();
					continue;
				}

				// zipEntry is File.
				zipEntryFile.getParentFile().mkdirs();
				FileOutputStream entryFos = new FileOutputStream(zipEntryFile);
 				logger.debug("zip entry file: " + zipEntryFile.getPath() );
				// ZipInputStream.read returns -1 at the end of the current entry, so this loop
				// copies exactly one entry.
				while ((bytesCount = zis.read(buffer)) != -1) {
					entryFos.write(buffer, 0 ,bytesCount);
				}
				entryFos.close();

			}
			zis.close();
			zipFis.close();
		}

		/**
		 * Logs the array itself, then one line per signer with name, issuer, validity and the
		 * message covering all signature checks.
		 */
		private void dumpSignatureInfos(SignatureInfo sInfos[]) {
			logger.info(sInfos);
			for (SignatureInfo signatureInfo : sInfos) {
				
				logger.info(String.format("SignatureInfo, cn[%s], issuer[%s], valid[%s], message[%s]", 
						                  signatureInfo.getCName(), signatureInfo.getIssuer(), 
						                  signatureInfo.isValid(), signatureInfo.getMessage(SignatureInfo.allSignature)));
			}
		}		
		public static void main(String[] args) throws Exception {
			// Exactly three arguments are required; otherwise usage is printed and nothing is
			// created.
			if (args.length != 3) {
				System.out.println("Program to generate Root CA's certificates list to be used as trusting store");
				System.out.println("Wrong arguments; pass: <digitPA zip P7M> <digitPA sign certificate> <output filename>");
				return;
			}
			String zipP7mFileName = args[0];
			String digitPACertFileName = args[1];
			String caCertOutFileName = args[2];
			CertListAssemblerDigitPA assembler = new CertListAssemblerDigitPA();
			File caZipP7mFile = new File(zipP7mFileName);
			File digitPACert = new File(digitPACertFileName);
			File caCertsPemsFile = new File(caCertOutFileName);
			FileOutputStream caCertsPemsFos = new FileOutputStream(caCertsPemsFile);
			assembler.assemblePEMsByZipP7m(caZipP7mFile, digitPACert, caCertsPemsFos);
			caCertsPemsFos.close();
		}

	}
