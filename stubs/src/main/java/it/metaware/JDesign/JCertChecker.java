/*
 * Stand-in for it.metaware.JDesign.JCertChecker (outside verification library, not served by any
 * registry): checks a certificate against the trusted CA certificates loaded from PEM files (a
 * certificate that is itself in the list is trusted directly, dates only), with the JDK's PKIX path
 * validation (CRL from the certificate's distribution points, OCSP from its AIA,
 * when revocation checking is on), then the key usage the check asks for. Answers a DeSignCertInfo
 * with the codes listed there. Only the members the project calls.
 */
package it.metaware.JDesign;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CRLReason;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.PKIXReason;
import java.security.cert.PKIXRevocationChecker;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class JCertChecker {

	private static final Logger logger = Logger.getLogger(JCertChecker.class);

	private final Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
	private boolean skipCertCRL = false;
	private boolean skipOCSP = false;
	private boolean skipValidity = false;

	/** @param logLevel log detail of the library (not used by this stand-in) */
	public JCertChecker(int logLevel) {
	}

	/** @param logFile log file of the library (this stand-in logs through log4j) */
	public JCertChecker(String logFile, int logLevel) {
	}

	/** Adds the certificates of a PEM (or DER) file to the trusted CAs. */
	public boolean addCACertsPEM(String file) {
		try (InputStream in = new FileInputStream(file)) {
			for (Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
				anchors.add(new TrustAnchor((X509Certificate) c, null));
			}
			return true;
		} catch (IOException | GeneralSecurityException e) {
			logger.error("Cannot load CA certificates from " + file, e);
			return false;
		}
	}

	/** Loads a CA list file (PEM bundle) into the trusted CAs. */
	public boolean importCACertsList(String file) {
		return addCACertsPEM(file);
	}

	public int getAuthoritiesNum() {
		return anchors.size();
	}

	public void setSkipCertCRL(boolean skip) {
		this.skipCertCRL = skip;
	}

	/** The CA's own revocation is not checked by this stand-in (only the end certificate's). */
	public void setSkipCertCACRL(boolean skip) {
	}

	public void skipOCSP(boolean skip) {
		this.skipOCSP = skip;
	}

	public void skipControlloValiditaCertificato(boolean skip) {
		this.skipValidity = skip;
	}

	/** Accepted only: the JDK never uses a CRL past its next update (the status is then 5137). */
	public void setErrorOnExpiredCRL(boolean error) {
	}

	/** JVM-wide HTTP proxy for CRL and OCSP downloads. */
	public static void setHTTPProxy(String host, int port, String user, String password) {
		System.setProperty("http.proxyHost", host);
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/** JVM-wide SOCKS proxy for CRL and OCSP downloads. */
	public static void setSOCKSProxy(String host, int port, String user, String password) {
		System.setProperty("socksProxyHost", host);
		System.setProperty("socksProxyPort", String.valueOf(port));
	}

	/** Path and, unless skipped, revocation; no key usage requirement. */
	public DeSignCertInfo checkCert(X509Certificate cert) throws CertificateException {
		return check(cert, skipCertCRL, -1);
	}

	/** As checkCert, and the key must allow non-repudiation (qualified signature). */
	public DeSignCertInfo checkSignCert(X509Certificate cert, boolean skipCRL, boolean unused) {
		return check(cert, skipCRL, 1);
	}

	/** As checkCert, and the key must allow digital signature (authentication). */
	public DeSignCertInfo checkAuthCert(X509Certificate cert, boolean skipCRL, boolean unused) {
		return check(cert, skipCRL, 0);
	}

	/** As checkCert, and the certificate must be for time-stamping (extended key usage). */
	public DeSignCertInfo checkTimeStampCert(X509Certificate cert, boolean skipCRL, boolean unused) throws GeneralSecurityException {
		DeSignCertInfo info = check(cert, skipCRL, -1);
		List<String> eku = cert.getExtendedKeyUsage();
		if (info.getErrorCode() == 0 && (eku == null || !eku.contains("1.3.6.1.5.5.7.3.8"))) {
			return new DeSignCertInfo(cert, 5129, "Certificato non abilitato alla marcatura temporale", null);
		}
		return info;
	}

	private DeSignCertInfo check(X509Certificate cert, boolean skipCRL, int keyUsageBit) {
		try {
			if (anchors.isEmpty()) {
				return new DeSignCertInfo(cert, 5130, "CA non attendibile: nessuna CA caricata", null);
			}
			if (isAnchor(cert)) {
				// a certificate of the trusted list is trusted directly: only its dates are checked
				if (!skipValidity) {
					cert.checkValidity();
				}
			} else {
				validatePath(cert, skipCRL);
			}
		} catch (java.security.cert.CertificateExpiredException e) {
			return new DeSignCertInfo(cert, 5127, "Certificato scaduto", null);
		} catch (java.security.cert.CertificateNotYetValidException e) {
			return new DeSignCertInfo(cert, 5158, "Certificato non ancora valido", null);
		} catch (CertPathValidatorException e) {
			return fromPathError(cert, e);
		} catch (GeneralSecurityException e) {
			return new DeSignCertInfo(cert, 5126, "Errore nella verifica del certificato: " + e.getMessage(), null);
		}
		boolean[] ku = cert.getKeyUsage();
		if (keyUsageBit >= 0 && ku != null && !ku[keyUsageBit]) {
			return new DeSignCertInfo(cert, 5129, "Chiave non abilitata alla firma", null);
		}
		return new DeSignCertInfo(cert, 0, "OK", null);
	}

	private boolean isAnchor(X509Certificate cert) {
		for (TrustAnchor a : anchors) {
			if (cert.equals(a.getTrustedCert())) {
				return true;
			}
		}
		return false;
	}

	private void validatePath(X509Certificate cert, boolean skipCRL) throws GeneralSecurityException {
		PKIXParameters params = new PKIXParameters(anchors);
		if (skipValidity) {
			params.setDate(cert.getNotBefore());
		}
		params.setRevocationEnabled(!skipCRL);
		if (!skipCRL) {
			System.setProperty("com.sun.security.enableCRLDP", "true");
			CertPathValidator cpv = CertPathValidator.getInstance("PKIX");
			PKIXRevocationChecker rc = (PKIXRevocationChecker) cpv.getRevocationChecker();
			// only the end certificate: the trusted CA is the anchor
			EnumSet<PKIXRevocationChecker.Option> opts = EnumSet.of(PKIXRevocationChecker.Option.ONLY_END_ENTITY);
			if (skipOCSP) {
				opts.add(PKIXRevocationChecker.Option.PREFER_CRLS);
				opts.add(PKIXRevocationChecker.Option.NO_FALLBACK);
			}
			rc.setOptions(opts);
			params.addCertPathChecker(rc);
		}
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		CertPathValidator.getInstance("PKIX").validate(cf.generateCertPath(Collections.singletonList(cert)), params);
	}

	private DeSignCertInfo fromPathError(X509Certificate cert, CertPathValidatorException e) {
		logger.debug("Certificate path not valid", e);
		CertPathValidatorException.Reason r = e.getReason();
		if (r == CertPathValidatorException.BasicReason.EXPIRED) {
			return new DeSignCertInfo(cert, 5127, "Certificato scaduto", null);
		}
		if (r == CertPathValidatorException.BasicReason.NOT_YET_VALID) {
			return new DeSignCertInfo(cert, 5158, "Certificato non ancora valido", null);
		}
		if (r == CertPathValidatorException.BasicReason.REVOKED) {
			java.security.cert.CertificateRevokedException cre = e.getCause() instanceof java.security.cert.CertificateRevokedException
					? (java.security.cert.CertificateRevokedException) e.getCause() : null;
			if (cre != null && cre.getRevocationReason() == CRLReason.CERTIFICATE_HOLD) {
				return new DeSignCertInfo(cert, 5161, "Certificato sospeso", cre.getRevocationDate());
			}
			return new DeSignCertInfo(cert, 5128, "Certificato revocato", cre != null ? cre.getRevocationDate() : null);
		}
		if (r == CertPathValidatorException.BasicReason.UNDETERMINED_REVOCATION_STATUS) {
			return new DeSignCertInfo(cert, 5137, "Stato di revoca non verificabile (CRL/OCSP non raggiungibile)", null);
		}
		if (r == CertPathValidatorException.BasicReason.INVALID_SIGNATURE) {
			return new DeSignCertInfo(cert, 5126, "Firma del certificato non valida", null);
		}
		if (r == PKIXReason.NO_TRUST_ANCHOR) {
			return new DeSignCertInfo(cert, 5130, "CA non attendibile", null);
		}
		return new DeSignCertInfo(cert, 5126, "Certificato non valido: " + e.getMessage(), null);
	}
}
