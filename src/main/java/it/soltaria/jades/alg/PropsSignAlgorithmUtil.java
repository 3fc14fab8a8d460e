/*
 * Builds algorithm descriptions from a properties resource and registers them with the shared
 * factory; each instance then answers lookups by comparing its own signature identifier with the
 * one asked for. Loading is started from the factory's static initializer, so the resource is read
 * when that factory class is first initialized.
 */
package it.soltaria.jades.alg;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class PropsSignAlgorithmUtil implements ISignAlgorithmUtil {

	private static final Logger logger = Logger.getLogger(PropsSignAlgorithmUtil.class);
	
	/**
	 * Classpath resource path; each entry maps a signature OID key to a value of the form
	 * digestOID;encryptionOID.
	 */
	public static String PROP_FILE_NAME =  "/res/PropsSignAlgorithmUtil.properties";
	
	private AlgorithmIdentifier signAlgID;
	private AlgorithmIdentifier digestAlgID;
	private AlgorithmIdentifier encryptionAlgID;
	
	static void loadFroProps() {
		try (InputStream in = PropsSignAlgorithmUtil.class.getResourceAsStream(PROP_FILE_NAME)) {
			Properties algMap = new Properties();
			algMap.load(in);
			Enumeration<Object> keys = algMap.keys();
			String key = null, value = null;
			while (keys.hasMoreElements()) {
				key = (String) keys.nextElement();
				value = algMap.getProperty(key);
				// The value is split at its first semicolon: for a value A;B, A becomes the digest
				// OID and B the encryption OID.
				SignAlgorithmUtilFactory.getInstance().registerSignAlgorithmUtil(
						new PropsSignAlgorithmUtil(new AlgorithmIdentifier(new ASN1ObjectIdentifier(key)),
								new AlgorithmIdentifier(new ASN1ObjectIdentifier(value.substring(0, value.indexOf(';')))),
								new AlgorithmIdentifier(new ASN1ObjectIdentifier(value.substring(value.indexOf(';') + 1)))));

			}
		} catch (IOException ioe) {
			// Entries registered before a read failure stay registered.
			logger.warn("PropsSignAlgorithmUtil: Initialization error", ioe);
		}
	}
	/**
	 * Leaves all three identifiers null.
	 */
	public PropsSignAlgorithmUtil() {}
	
	public PropsSignAlgorithmUtil(AlgorithmIdentifier sign, AlgorithmIdentifier digest, AlgorithmIdentifier encrypt) {
		this.signAlgID = sign;
		this.digestAlgID = digest;
		this.encryptionAlgID = encrypt;
	}
	
	@Override
	public AlgorithmIdentifier getDigestAlgorithm() {
		return this.digestAlgID;
	}

	@Override
	public AlgorithmIdentifier getEncryptionAlgorithm() {
		return this.encryptionAlgID;
	}

	@Override
	public boolean canHandle(AlgorithmIdentifier signAID) {
		// Matching uses AlgorithmIdentifier equality on the signature identifier only.
		return this.signAlgID.equals(signAID);
	}
	@Override
	public AlgorithmIdentifier getSignatureAlgorithm() {
		return this.signAlgID;
	}

}
