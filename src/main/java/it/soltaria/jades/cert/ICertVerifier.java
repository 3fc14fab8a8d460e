/*
 * Contract for a verifier that takes verification settings, then checks a signer's certificate or
 * a timestamp authority's certificate.
 */
package it.soltaria.jades.cert;

import it.soltaria.jades.cms.SignMessageVerifyCfg;
import it.soltaria.jades.cms.SignatureInfo;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

public interface ICertVerifier {

	public void setSignMessageVerifyCfg(SignMessageVerifyCfg cfg);
	public void checkCert(SignatureInfo si);
	public void checkTSCert(X509Certificate cert) throws GeneralSecurityException;
	
}
