package it.renvalor.sign;

import it.soltaria.legalbus.wsimport.Attribute;
import it.soltaria.legalbus.wsimport.Document;
import it.soltaria.legalbus.wsimport.LbHubImportService;
import it.soltaria.legalbus.wsimport.LbHubImportServiceFactory;
import it.soltaria.legalbus.wsimport.StatusResponse;
import it.soltaria.samples.sign.core.SignatureEngine;
import it.soltaria.samples.sign.utils.beans.SignaturePolicyBean;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;

import javax.activation.DataHandler;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.soap.SOAPBinding;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.apache.xml.security.utils.Base64;

/**
 * Signs a batch of files in three steps. Hashes are computed locally, then all of them are signed
 * remotely in one web-service call, then each signature is embedded locally into an output file.
 * Each input serial ends up in mappaEsiti as "OK" or "KO|reason".
 */
public class AxisSignRunnable implements SignRunnable {

	private static final AtomicInteger THREAD_COUNTER = new AtomicInteger(0);

	/**
	 * Shared by all instances and keyed by getKey(). Holds the certificate body without its PEM
	 * header and footer, so every runnable with the same alias and pin reuses one fetch.
	 */
	private static ConcurrentHashMap<String, String> certificates  = new ConcurrentHashMap<String, String>();

	/**
	 * Cumulative milliseconds over all instances and runs, one counter for hashing and one for the
	 * remote call. They are never reset here.
	 */
	public static final AtomicLong TIME_HASH = new AtomicLong(0L);
	public static final AtomicLong TIME_CALL = new AtomicLong(0L);

	private String alias;
	private String pin;
	private String domain;
	private String host;

	private File folderCert;
	private File folderOut;

	private HashMap<String, File> inputs;
	private HashMap<String, String> mappaEsiti;

	private int threadID;

	private SignaturePolicyBean policy = new SignaturePolicyBean();
	private String b64Certificate;

	private LbHubImportService client;
	private Logger log = Logger.getLogger("MainLogger");
	private final SignatureEngine signatureEngine = new SignatureEngine();

	private SignMode signMode = SignMode.DYNAMIC;


	private boolean running = false;

	/**
	 * Both folders must already exist or be creatable, otherwise an IOException is thrown and no
	 * client is built. The client must be set before getCertificate runs. A null httpBasicPassword
	 * means no password.
	 */
	private AxisSignRunnable(String alias, String pin, String domain, String host, String httpBasicUser, String httpBasicPassword, File folderOut, File folderCert) throws IOException {
		this.threadID = THREAD_COUNTER.incrementAndGet();

		this.alias = alias;
		this.pin = pin;
		this.domain = domain;
		this.host = host;


		if(folderCert != null && (folderCert.isDirectory() || folderCert.mkdirs())) {
			this.folderCert = folderCert;

			if(folderOut != null && (folderOut.isDirectory() || folderOut.mkdirs())) {
				this.folderOut = folderOut;

				this.policy.setTimestamp(false);
				this.policy.setTimeStampURL(host);
				this.policy.setTimeStampUser("TSD");
				this.policy.setTimeStampPassword("TSD");
				this.policy.isOnCluster();
				this.client = LbHubImportServiceFactory.newLbHubImportService(new URL(host), httpBasicUser, httpBasicPassword == null ? null : httpBasicPassword.toCharArray()).getLbHubImportServicePort();
				BindingProvider bp = (BindingProvider) client;
				Map<String, Object> context = bp.getRequestContext();
				context.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, this.host);
				context.put(BindingProvider.USERNAME_PROPERTY, httpBasicUser);
				context.put(BindingProvider.PASSWORD_PROPERTY, httpBasicPassword);
				SOAPBinding soapBinding = ((SOAPBinding)bp.getBinding());
				// MTOM sends document content as binary attachments rather than inline base64.
				soapBinding.setMTOMEnabled(true);

				getCertificate();

			} else {
				throw new IOException("Invalid folder for signed files: " + folderOut);
			}
		} else {
			throw new IOException("Invalid folder for certificate files: " + folderCert);
		}
	}
	
	public AxisSignRunnable(String alias, String pin, String domain, String host,
			Map<String, File> inputs, File folderOut, File folderCert)
			throws IOException {
		// The caller's map is copied, so later changes to it do not reach this runnable.
		this(alias, pin, domain, host, "", "", folderOut, folderCert);
		this.inputs = new HashMap<String, File>(inputs.size());
		this.inputs.putAll(inputs);
		mappaEsiti = new HashMap<String, String>(inputs.size());
	}

	public AxisSignRunnable(String alias, String pin, String domain, String host, String httpBasicUser, String httpBasicPwd,
							Map<String, File> inputs, File folderOut, File folderCert) throws IOException {
		this(alias, pin, domain, host, httpBasicUser, httpBasicPwd, folderOut, folderCert);
		this.inputs = new HashMap<String, File>(inputs.size());
		this.inputs.putAll(inputs);
		this.mappaEsiti = new HashMap<String, String>(inputs.size());
	}

	public AxisSignRunnable(String alias, String pin, String domain, String host, String httpBasicUser, String httpBasicPwd,
							String seriale, File input, File folderOut, File folderCert) throws IOException {
		this(alias, pin, domain, host, httpBasicUser, httpBasicPwd, folderOut, folderCert);
		this.inputs = new HashMap<String, File>(1);
		this.inputs.put(seriale, input);
		this.mappaEsiti = new HashMap<String, String>(1);
	}


	public AxisSignRunnable(String alias, String pin, String domain, String host, String seriale, File input,
							File folderOut, File folderCert)
			throws IOException {
		this(alias, pin, domain, host, "", "", folderOut, folderCert);
		this.inputs = new HashMap<String, File>(1);
		this.inputs.put(seriale, input);
		this.mappaEsiti = new HashMap<String, String>(1);

	}


	@Override
	public void run() {
		runMultiHashSign();
	}
	
	/**
	 * The key is the alias followed by the decimal hash code of the pin, then interned. For
	 * example, alias "a" with a pin hash of 123 gives "a123".
	 */
	private String getKey() {
		return (alias+pin.hashCode()).intern();
	}

	/**
	 * Looks for the certificate first in the shared map, then in <alias>.pem under folderCert,
	 * then asks the remote service. A certificate from the map or the file is parsed and its
	 * validity checked, and one that fails either check is fetched again remotely. If
	 * b64Certificate is already set, the remote fetch always happens. If the remote fetch fails,
	 * only an error is logged and b64Certificate keeps its previous value.
	 */
	private void getCertificate() {
		boolean needReGet;
		File fileTmp = new File(folderCert, alias+".pem.tmp");
		if(b64Certificate==null) {
			if(certificates.containsKey(getKey())) {
				b64Certificate = certificates.get(getKey());
				needReGet = false;
			} else if(folderCert != null && folderCert.isDirectory()) {
				File fCert;
				fCert = new File(folderCert, alias+".pem");
				if(fCert.isFile()) {
					// The .pem.tmp file exists while another runnable is writing <alias>.pem, so
					// this waits 10 ms once before reading.
					if(fileTmp.exists()) {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
						}
					}
					
					try {
						b64Certificate = new String(Files.readAllBytes(fCert.toPath()));
						// Keeps only the base64 body by stripping the PEM header, the footer and
						// the line breaks next to them.
						b64Certificate = b64Certificate.replaceAll("(^-----BEGIN CERTIFICATE-----[\r\n]*|[\r\n]*-----END CERTIFICATE-----$)", "").intern();
						
						needReGet = false;
					} catch (IOException e) {
						needReGet = true;
					}
				} else {
					needReGet = true;
				}
			} else {
				needReGet = true;
			}
			
			if(!needReGet) {
				try(InputStream is = new ByteArrayInputStream(("-----BEGIN CERTIFICATE-----\n" + b64Certificate + "\n-----END CERTIFICATE-----").getBytes())) {
					CertificateFactory cf = CertificateFactory.getInstance("X.509");
					X509Certificate x509Certificate = (X509Certificate)cf.generateCertificate(is);
					// An expired or not-yet-valid certificate throws a CertificateException
					// subclass here, which forces a remote fetch.
					x509Certificate.checkValidity();
				} catch (CertificateException e) {
					log.error(String.format("[%d] Errore in getCertificate: %s", this.threadID, e), e);
					needReGet = true;
				} catch (IOException e) {
					log.error(String.format("[%d] Errore nella chiusura dello stream", this.threadID), e);
				}
			}
		} else {
			needReGet = true;
		}
		
		if(needReGet) {
			StatusResponse resp = client.executeProcess(Arrays.asList(
					new Attribute("id-anagrafica", "renvalor"), 
					new Attribute("id-processo", "WSRecuperoCertificatoSync"), 
					new Attribute("sign-alias", alias), 
					new Attribute("sign-pin", pin), 
					new Attribute("sign-domain", domain)
			), null);

			if(resp.isSuccess()) {
				try(InputStream certIs = resp.getDocument().get(0).getContent().getInputStream()) {
					// The first response document holds the certificate in PEM form. It is written
					// to <alias>.pem as received, and only the stripped body goes into the shared
					// map. Certificates read from the file are never put into the map.
					b64Certificate = IOUtils.toString(certIs);
					// The marker file brackets the write so that concurrent readers of <alias>.pem
					// wait first.
					fileTmp.createNewFile();
					Files.write(folderCert.toPath().resolve(alias+".pem"), b64Certificate.getBytes());
					fileTmp.delete();
					
					b64Certificate = b64Certificate.replaceAll("(^-----BEGIN CERTIFICATE-----[\r\n]*|[\r\n]*-----END CERTIFICATE-----$)", "").intern();
					certificates.put(getKey(), b64Certificate);
				} catch (IOException e) {
					log.error(String.format("[%d] Errore nella lettura del certificato", this.threadID), e);
				}
			} else {
				StringBuilder sb = new StringBuilder(String.format("[%d] Si sono verificati errori nella richiesta del certificato per [%s]:%n", this.threadID, alias));
				for(it.soltaria.legalbus.wsimport.Error error : resp.getError()) {
					sb.append(String.format("[%s] - %s: %s%n", error.getDocumentRef(), error.getErrorCode(), error.getErrorMessage()));
				}
				log.error(sb);
			}
		}
		

	}

	/**
	 * Runs under a lock on this instance. Files whose hashing throws are left out of
	 * the call and end up as "KO|Errore generico". Response documents are matched back to inputs
	 * through their external ref.
	 */
	private void runMultiHashSign() {
		synchronized(this) {
			if(inputs != null && !inputs.isEmpty()) {
				List<Attribute> callAttrib = Arrays.asList(
						new Attribute("id-anagrafica", "renvalor"), 
						new Attribute("id-processo", "WSFirmaMultiAutomaticaSync"), 
						new Attribute("sign-alias", alias), 
						new Attribute("sign-pin", pin), 
						new Attribute("sign-domain", domain),
						new Attribute("sign-type", "HASH"), 
						new Attribute("sign-timestamp", "false")
				);

				
				List<Document> documents = new ArrayList<Document>();
				long timer = System.currentTimeMillis();
				Document doc;
				
				for(Map.Entry<String, File> entry : this.inputs.entrySet()) {
					File f = entry.getValue();
					String serial = entry.getKey();
					// DYNAMIC infers the mode for each file from its path, while any other mode
					// applies to every file.
					SignMode currentSignMode = signMode == SignMode.DYNAMIC ? SignMode.inferSignMode(f.toPath()) : signMode;
					
					try {
						// calcolo impronta
						String hash;
						if(currentSignMode == SignMode.PAdES) {
							// For PAdES, step one already receives the output path, and step two
							// writes to that same path. Every other mode takes the p7m step one.
							hash = signatureEngine.pdfSingleSignStepOne(policy, b64Certificate, f, calculateOutFile(f, currentSignMode));
						} else {
							hash = signatureEngine.p7mSingleSignStepOne(b64Certificate, f);
						}
						
						doc = new Document();
						// Whitespace is removed from the name, so "my doc.pdf" is sent as
						// "mydoc.pdf.hash".
						doc.setName(f.getName().replaceAll("\\s+", "") + ".hash");
						// The hash arrives as base64 and is uploaded as raw bytes.
						doc.setContent(new DataHandler(Base64.decode(hash), ""));
						// The serial is the only link back from the response document to its input
						// file.
						doc.setExternalRef(serial);
						doc.setIdTipologia("BaseDocument");
						documents.add(doc);
					} catch (Exception ex) {
						log.error(String.format("[%d] Errore nel calcolo dell'hash per %s", this.threadID, f.getPath()), ex);
					}
				}
				TIME_HASH.addAndGet(System.currentTimeMillis() - timer);
				timer = System.currentTimeMillis();
				// This call is made even when every hash failed and documents is empty.
				StatusResponse resp = client.executeProcess(callAttrib, documents);
				TIME_CALL.addAndGet(System.currentTimeMillis() - timer);	
				
				if(resp.isSuccess()) {
					for(Iterator<Document> itDoc = resp.getDocument().iterator() ; itDoc.hasNext() ; ) {
						doc = itDoc.next();
						String serial;
						if((serial = doc.getExternalRef()) == null) {
							log.error("Restituito riferimento esterno nullo per "+doc.getName());
						} else {
							File f = this.inputs.get(serial);
							ByteArrayOutputStream signature = new ByteArrayOutputStream();
							try {
								doc.getContent().writeTo(signature);
								signature.close();

								// The mode is inferred again here. It has to match step one,
								// because the output path is derived from it.
								final SignMode currentSignMode = signMode == SignMode.DYNAMIC ? SignMode.inferSignMode(f.toPath()) : signMode;

								switch (currentSignMode) {
									case PAdES:
										if (!signatureEngine.pdfSingleSignStepTwo(policy, signature.toByteArray(), calculateOutFile(f, currentSignMode)))
											throw new IllegalStateException("Firma non completata: " + f.getName());
										break;
									case CAdES:
										if (!signatureEngine.p7mSingleSignStepTwo(policy, signature.toByteArray(), f, calculateOutFile(f, currentSignMode)))
											throw new IllegalStateException("Firma non completata: " + f.getName());
										break;
									case XAdES:
										// Caught by the generic handler below, so XAdES files are
										// recorded as KO.
										throw new IllegalArgumentException("XAdES sign: method not yet implemented!");
								}
								mappaEsiti.put(serial, "OK");
								signature = null;
							} catch(IOException ioex) {
								mappaEsiti.put(serial, "KO|impossibile leggere hash firmato");
								log.error(String.format("[%d] Impossibile leggere hash fimato [%s -> %s]", this.threadID, serial, f.getName()), ioex);
								signature = null;
							} catch(Exception ex) {
								mappaEsiti.put(serial, "KO|Errore generico nella firma del file " + f.getName());
								log.error(String.format("[%d] Errore generico nella firma del file %s", this.threadID, f.getName()));
								signature = null;
							}							
						}
					}
				} else {
					log.error(String.format("[%d] Si sono verificati errori nella firma dei file", this.threadID));
				}
			}

			// Fills in a generic KO for every serial with no outcome, whether hashing failed, the
			// call failed or the serial was missing from the response. After this loop every input
			// has an entry.
			for(String serial : this.inputs.keySet()) {
				if(!mappaEsiti.containsKey(serial)) {
					mappaEsiti.put(serial, "KO|Errore generico");
				}
			}
		}
	}
	
	/**
	 * For PAdES and XAdES, the first match of the mode's pattern is replaced by ".sign." plus its
	 * first group. With no match, ".sign.pdf" or ".sign.xml" is appended, so "x" becomes
	 * "x.sign.pdf". Any other mode appends ".p7m", so "a.pdf" becomes "a.pdf.p7m".
	 */
	private File calculateOutFile(File fin, SignMode sm) {
		String fileName;
		File outFile;
		Matcher mt;
		switch (sm) {
			case PAdES:
				fileName = fin.getName();
				mt = SignMode.PAdES.getMatchingPattern().matcher(fileName);
				if(mt.find()) {
					fileName = mt.replaceFirst("\\.sign\\.$1");
				} else {
					fileName += ".sign.pdf";
				}
				outFile = new File(folderOut, fileName);
				break;
			case XAdES:
				fileName = fin.getName();
				mt = SignMode.XAdES.getMatchingPattern().matcher(fileName);
				if(mt.find()) {
					fileName = mt.replaceFirst("\\.sign\\.$1");
				} else {
					fileName += ".sign.xml";
				}
				outFile = new File(folderOut, fileName);
				break;
			default:
				outFile = new File(folderOut, fin.getName() + ".p7m");
				break;
		}

		return outFile;
	}
	
	@Override
	public void setSignMode(SignMode sm) {
		// A null mode is ignored and the current one kept.
		if(sm != null) {
			synchronized (this) {
				this.signMode = sm;
			}
		}
	}

	@Override
	public String getEsito(String seriale) {
		// Returns null for a serial with no recorded outcome yet.
		if(mappaEsiti != null && mappaEsiti.containsKey(seriale)) {
			return mappaEsiti.get(seriale);
		} else {
			return null;
		}
	}

	@Override
	public HashMap<String, String> getEsiti() {
		return mappaEsiti;
	}


	@Override
	public File getOutFile(String seriale) {
		if(this.inputs != null && this.inputs.containsKey(seriale)) {
			// The same name run() writes for the file's sign mode.
			File f = this.inputs.get(seriale);
			return calculateOutFile(f, signMode == SignMode.DYNAMIC ? SignMode.inferSignMode(f.toPath()) : signMode);
		} else {
			return null;
		}
	}


	@Override
	public int getThreadID() {
		return threadID;
	}


	@Override
	public void setProxy(String proxyHost, int proxyPort, String proxyUser, String proxyPassword) {
		// Sets JVM-wide system properties prefixed with the host's protocol, for example
		// "https.proxyHost", so every connection in the process that uses that protocol is
		// affected. A null or non-positive argument clears the matching property. proxySet is true
		// when at least one value was set.
		boolean proxySet = false;

		String protocol;
		if(host == null) {
			protocol = "http";
		} else {
			try {
				protocol = new URL(host).getProtocol();
			} catch(MalformedURLException ex) {
				protocol = host.substring(host.indexOf("://"));
			}
		}

		protocol = protocol.toLowerCase();

		if(proxyHost != null) {
			System.setProperty(protocol+".proxyHost", proxyHost);
			proxySet = true;
		} else {
			System.clearProperty(protocol+".proxyHost");
		}

		if(proxyPort > 0) {
			System.setProperty(protocol+".proxyPort", Integer.toString(proxyPort));
			proxySet = true;
		} else {
			System.clearProperty(protocol+".proxyPort");
		}

		if(proxyUser != null) {
			System.setProperty(protocol+".proxyUser", proxyUser);
			proxySet = true;
		} else {
			System.clearProperty(protocol+".proxyUser");
		}

		if(proxyPassword != null) {
			System.setProperty(protocol+".proxyPassword", proxyPassword);
			proxySet = true;
		} else {
			System.clearProperty(protocol+".proxyPassword");
		}
		if(proxySet) {
			System.setProperty(protocol+".proxySet", "true");
		} else {
			System.clearProperty(protocol+".proxySet");
		}
	}

}
