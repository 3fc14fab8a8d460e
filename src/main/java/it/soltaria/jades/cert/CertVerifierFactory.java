/*
 * Hands out a new certificate verifier on each call, configured with the given verification
 * settings, from a lazily created shared factory.
 */
package it.soltaria.jades.cert;

import it.soltaria.jades.cms.SignMessageVerifyCfg;
import it.soltaria.jades.cms.jdesign.DeSignCertVerifierW;

public class CertVerifierFactory {
	private static CertVerifierFactory instance;
	
	private CertVerifierFactory() {
	}
	
	public static CertVerifierFactory getInstance() {
		if (instance == null) {
			instance = new CertVerifierFactory();
		}
		return instance;
	}
	
	public ICertVerifier createCertVerifier(SignMessageVerifyCfg cfg) {
		// Construction and configuration are serialized across threads by locking on the verifier
		// class.
		synchronized (DeSignCertVerifierW.class) {
			ICertVerifier icv = new DeSignCertVerifierW();
			icv.setSignMessageVerifyCfg(cfg);
			return icv;
		}
	}
}
