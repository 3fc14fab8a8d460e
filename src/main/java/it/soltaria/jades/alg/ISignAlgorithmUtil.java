/*
 * Groups a signature algorithm's digest, signature and encryption identifiers, and reports whether
 * it matches a given signature identifier.
 */
package it.soltaria.jades.alg;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public interface ISignAlgorithmUtil {
	public AlgorithmIdentifier getDigestAlgorithm();
	public AlgorithmIdentifier getSignatureAlgorithm();
	public AlgorithmIdentifier getEncryptionAlgorithm();
	
	public boolean canHandle(AlgorithmIdentifier signAlgID);
}
