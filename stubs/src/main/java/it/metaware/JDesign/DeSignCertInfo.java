/*
 * Stand-in for it.metaware.JDesign.DeSignCertInfo (outside verification library, not served by any
 * registry): the answer of JCertChecker for one certificate. Only the members the project calls.
 * Codes: 0 ok, 5126 certificate signature, 5127 expired, 5128 revoked, 5129 key not enabled for the
 * use, 5130 CA untrusted, 5137 revocation source unreachable, 5158 not yet valid, 5161 suspended.
 */
package it.metaware.JDesign;

import java.security.cert.X509Certificate;
import java.util.Date;

public class DeSignCertInfo {

	private final int errorCode;
	private final String errorMessage;
	private final Date revocationDate;
	private final Date notAfter;
	private final String subject;

	DeSignCertInfo(X509Certificate cert, int errorCode, String errorMessage, Date revocationDate) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.revocationDate = revocationDate;
		this.notAfter = cert.getNotAfter();
		this.subject = cert.getSubjectX500Principal().getName();
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public Date getRevocationDate() {
		return revocationDate;
	}

	public Date getNotAfter() {
		return notAfter;
	}

	public String getSubject() {
		return subject;
	}
}
