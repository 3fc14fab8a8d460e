package it.soltaria.jades.cms.jdesign;

import it.soltaria.jades.cert.ICertVerifier;
import it.soltaria.jades.cms.SignMessageVerifyCfg;
import it.soltaria.jades.cms.SignatureInfo;
import it.soltaria.jades.net.ProxyCfg;
import it.metaware.JDesign.DeSignCertInfo;
import it.metaware.JDesign.JCertChecker;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Wraps JCertChecker. setSignMessageVerifyCfg must be called before any check, otherwise the
 * checks throw IllegalStateException.
 */
public class DeSignCertVerifierW implements ICertVerifier {
	
	private final static Logger		logger = Logger.getLogger(DeSignCertVerifierW.class);
	
	private SignMessageVerifyCfg		config;
	private JCertChecker				cChecker;

	@Override
	public void setSignMessageVerifyCfg(SignMessageVerifyCfg cfg) {

		this.config = cfg;
		
		initJCertChecker();
	}
	
	/**
	 * Creates and configures the JCertChecker from the current configuration
	 */
	private void initJCertChecker() {

		// Construction and configuration run under the JCertChecker class lock. The proxy setters
		// are static, so their settings are shared by all checkers and the last configuration
		// wins.
		synchronized (JCertChecker.class) {
			// create JCertChecker instance
			logger.trace("Instantiating JCertChecker: " + Thread.currentThread().getName());
			cChecker = new JCertChecker(2);

			// setSkipCertCRL(skip_crl) : if true skip CRL check during verify phase
			cChecker.setSkipCertCRL(!config.isCheckCRL());
			
			// setSkipCertCACRL(skip_crl) : if true skip check that CA's CRL or OCSP must be contacted in signer Certificate dates
			cChecker.setSkipCertCACRL(Boolean.TRUE); 

			// skipOCSP(true/false) : Durante la getStatus del certificato mi salto l'ocsp
			cChecker.skipOCSP(config.isSkipOCSP());
			
			// skipControlloValiditaCertificato : if true skip certificate validity check
			cChecker.skipControlloValiditaCertificato(!config.isCheckCertValidity());
			
			//true stops verification when finds expired CRL
			cChecker.setErrorOnExpiredCRL(config.isErrorOnExpiredCRL());
			
			// configuro la CA trusted passata nelle properties		
			if(config.getTrustedCA() != null && config.getTrustedCA().exists()) {
				
				boolean importResult = cChecker.importCACertsList(config.getTrustedCA().getAbsolutePath());
				logger.debug(String.format("Import Trusted CA result: %s, num CA: %s", importResult,  cChecker.getAuthoritiesNum()));
				if(cChecker.getAuthoritiesNum() == 0){
					logger.warn("0 Certificate Loaded");
				}
			} else if (config.getTrustedCA() != null) {
				// The file is missing, so verification goes on without any trusted CA.
				logger.warn("No CA certificates loaded--failed to load file:" + config.getTrustedCA());
			} else {
				logger.debug("No CA certificate loaded");				
			}

			// A proxy is applied only when its host is non-blank. Otherwise any earlier static
			// setting stays in effect.
			ProxyCfg pCfg = config.getHttpProxyCfg();
			if(pCfg != null && 
					pCfg.getProxyHost() != null &&
						!pCfg.getProxyHost().trim().equals("")) {
				JCertChecker.setHTTPProxy(pCfg.getProxyHost(), pCfg.getProxyPort(), pCfg.getProxyUser(), pCfg.getProxyPass());
			}

			pCfg = config.getSocksProxyCfg();
			if(pCfg != null && 
					pCfg.getProxyHost() != null &&
						!pCfg.getProxyHost().trim().equals("")) {
				JCertChecker.setSOCKSProxy(pCfg.getProxyHost(), pCfg.getProxyPort(), pCfg.getProxyUser(), pCfg.getProxyPass());
			}
		}
	}
	

	private void protectInitialization() {
		if (cChecker == null) {
			throw new IllegalStateException("Configurare il prodotto chiamando 'setSignMessageVerifyCfg'");
		}
	}

	/**
	 * Check signed certificate with DeSign APIs
	 * 
	 * @param sInfo
	 */
	@Override
	public void checkCert(SignatureInfo sInfo) {
		
		protectInitialization();

		DeSignCertInfo	dci = null;
		
		logger.debug("Start certificate check");

			if (config.isCheckDigitalSignatureCert()) {
				// When CRL checking is off, the second argument tells the checker to skip the CRL.
				dci = cChecker.checkAuthCert(sInfo.getCertificate(),  !config.isCheckCRL(), true);				
			} else {
				dci = cChecker.checkSignCert(sInfo.getCertificate(),  !config.isCheckCRL(), true);				
			}

		logger.debug(String.format("Info: %s, %s", dci.getErrorCode(), dci.getErrorMessage() ));
		
		reportDeSignCertInfoToSignatureInfo(dci, sInfo);
	}

	@Override
	public void checkTSCert(X509Certificate cert) throws GeneralSecurityException {

		protectInitialization();

		DeSignCertInfo dci = cChecker.checkTimeStampCert(cert, !config.isCheckCRL(), true);
        
        // Any non-zero code rejects the timestamp certificate, using the checker's message.
        if(dci.getErrorCode()!=0) {
			throw new GeneralSecurityException(dci.getErrorMessage());
        }
	}
	
	private void reportDeSignCertInfoToSignatureInfo(DeSignCertInfo dci, SignatureInfo sInfo) {

		int error = dci.getErrorCode();
		
		logger.debug("Reporting cert verify report to SignatureInfo");
		
		// Reporting to SignatureInfo the check the certificate
		sInfo.setCertVerified(error != 5126);
		sInfo.setTrusted(error != 5130);
		sInfo.setValid(error == 0);
		
		// The status is reset only when CRL checking is on. Otherwise the previous status stays
		// unless a case below sets it.
		if (config.isCheckCRL()) {
			// first of all assume certificate status good
			sInfo.setCertificateStatus(0);
		}
		
		// when the certificate is expired, a timestamp taken before the expiry date may still make it valid
		boolean	checkTimeStampValidity = false;
		switch (error) {
			case 0: // success
				// This has no effect, because verified is set after the switch.
				sInfo.setVerified(sInfo.isVerified());
				break;
			case 5137: // CRL not reachable
				sInfo.setCertificateStatus(4);
				sInfo.setMessage("CRL non raggiungibile", SignatureInfo.certStatus);
				break;
			case 5138: // revocation check not performed
				sInfo.setCertificateStatus(-1);
				sInfo.setMessage("Controllo sulla CRL non effettuato", SignatureInfo.certStatus);
				break;
			case 5161: // certificate suspended
				sInfo.setRevocationDate(dci.getRevocationDate());
				sInfo.setCertificateStatus(1);
				sInfo.setMessage(String.format("Il certificato risulta sospeso alla data: %s", sInfo.getRevocationDate()), SignatureInfo.certStatus);
				break;
			case 5128: // certificate revoked
				sInfo.setRevocationDate(dci.getRevocationDate());
				sInfo.setCertificateStatus(2);
				sInfo.setMessage(String.format("Il certificato risulta revocato in data: %s", sInfo.getRevocationDate()), SignatureInfo.certStatus);
				break;
			case 5127: // certificate expired
				// if timestamp token exists and its utctime is before certificate end date, then verify
				if (sInfo.getTimeStampToken() != null && sInfo.getTimeStampToken().getUtcTime().compareTo(sInfo.getExpiryDate()) <= 0) {
					checkTimeStampValidity = true;
					sInfo.setValid(true);
				} else {
					sInfo.setCertificateStatus(7);
					// The message shows the current date, not the expiry date.
					sInfo.setMessage(String.format("Certificato scaduto alla data: %s", new Date()), SignatureInfo.certValidity);
					sInfo.setValid(false);
				}
				break;
			case 5158: // certificate not yet valid
				sInfo.setMessage(String.format("Certificato non ancora valido alla data: %s", new Date()), SignatureInfo.certValidity);
				sInfo.setCertificateStatus(7);
				break;
			case 5130: // CA not trusted
				sInfo.setMessage(dci.getErrorMessage() + " " + sInfo.getIssuer(), SignatureInfo.certTrust);
				break;
			case 5156:
				sInfo.setCertificateStatus(3);
				break;
			case 5129:
				sInfo.setMessage(dci.getErrorMessage(), SignatureInfo.msgSignature);
				sInfo.setCertificateStatus(10);
				break;
			default:
			break;
		}
				
		// if error occurred don't consider verified UNLESS when error is expired and the timestamp may legitimate expiration;
		// a signature whose message check failed is never verified
		if (error != 0 && !checkTimeStampValidity) {
			sInfo.setVerified(false);
		} else {
			sInfo.setVerified(sInfo.isMessageVerified());
		}
	}
	



}
