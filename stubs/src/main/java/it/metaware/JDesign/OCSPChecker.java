/*
 * Stand-in for it.metaware.JDesign.OCSPChecker (outside verification library, not served by any
 * registry): checks the signature of a basic OCSP response, made by the issuer itself or by a
 * responder certificate in the response that the issuer signed. BouncyCastle does the checking.
 * Only the members OCSPHandler calls.
 */
package it.metaware.JDesign;

import java.io.IOException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.ocsp.OCSPException;

public class OCSPChecker {

	public boolean verifyResponse(BasicOCSPResponse response, X509Certificate issuer) throws OCSPException, IOException {
		BasicOCSPResp resp = new BasicOCSPResp(response);
		try {
			JcaContentVerifierProviderBuilder vb = new JcaContentVerifierProviderBuilder();
			if (resp.isSignatureValid(vb.build(issuer))) {
				return true;
			}
			for (X509CertificateHolder responder : resp.getCerts()) {
				if (responder.isSignatureValid(vb.build(issuer)) && resp.isSignatureValid(vb.build(responder))) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			throw new OCSPException("OCSP response signature check failed: " + e.getMessage(), e);
		}
	}
}
