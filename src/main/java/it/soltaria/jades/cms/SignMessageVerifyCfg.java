/*
 * Holds the options that drive verification of a signed message: switches for signature,
 * certificate validity, CRL, timestamp signing certificate and dated checks, a trusted CA file,
 * OCSP skipping and HTTP and SOCKS proxies. A new instance starts with the defaults set on each
 * field. NO_VERIFY_CFG is one shared instance that the static block adjusts when the class loads.
 * validate rejects one contradictory setting. isFunctionalEqual and equalsTrustedCA compare
 * configurations, and the trusted CA digest is computed lazily and cleared by setTrustedCA.
 */
package it.soltaria.jades.cms;

import it.soltaria.jades.net.ProxyCfg;
import it.soltaria.jades.utils.FileUtils;

import java.io.File;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class SignMessageVerifyCfg {

    /**
     * Strength levels for the checkJuly2011 setting, which starts at STRONG_CHECK.
     */
    public enum CHECK_TYPE {
        STRONG_CHECK, WEAK_CHECK, NOCHECK
    }

    /**
     * Shared preset with signature verification and CRL checks turned off. Every other field keeps
     * its default.
     */
    public static SignMessageVerifyCfg NO_VERIFY_CFG = new SignMessageVerifyCfg();

    static {
        // Runs once when the class loads, after the constructor has set the field defaults, so
        // only these two flags differ from a new instance.
        NO_VERIFY_CFG.setEnableSignatureVerification(false);
        NO_VERIFY_CFG.setCheckCRL(false);
    }

    private boolean enableSignatureVerification = true;

    private boolean checkCertValidity = true;

    private boolean checkCRL = true;

    private boolean checkDigitalSignatureCert = false;

    private boolean checkTSSigningCert = true;

    private boolean checkAugust2010 = true;

    private boolean errorOnExpCRL = false;

    private CHECK_TYPE checkJuly2011 = CHECK_TYPE.STRONG_CHECK;

    /**
     * Read by validate and equalsTrustedCA; setting it also drops the cached digest.
     */
    private File trustedCA;

    /**
     * Cached SHA1 of trustedCA. Null means not yet computed; equalsTrustedCA fills it and
     * setTrustedCA clears it.
     */
    private byte[] trustedCADigest;

    /**
     * Defaults to true, so OCSP is skipped unless a caller sets it to false.
     */
    private boolean skipOCSP = true;

    private ProxyCfg httpProxyCfg;

    private ProxyCfg socksProxyCfg;

    public boolean isEnableSignatureVerification() {
        return enableSignatureVerification;
    }

    public void setEnableSignatureVerification(boolean verifySignature) {
        this.enableSignatureVerification = verifySignature;
    }

    public boolean isCheckCertValidity() {
        return checkCertValidity;
    }

    public void setCheckCertValidity(boolean checkCertValidity) {
        this.checkCertValidity = checkCertValidity;
    }

    public void setCheckDigitalSignatureCert(boolean b) {
        this.checkDigitalSignatureCert = b;
    }

    public boolean isCheckDigitalSignatureCert() {
        return checkDigitalSignatureCert;
    }

    public void setCheckTSSigningCert(boolean b) {
        this.checkTSSigningCert = b;

    }

    public boolean isCheckTSSigningCert() {
        return checkTSSigningCert;
    }

    public boolean isCheckCRL() {
        return checkCRL;
    }

    public void setCheckCRL(boolean checkCRL) {
        this.checkCRL = checkCRL;
    }

    public File getTrustedCA() {
        return trustedCA;
    }

    public void setTrustedCA(File trustedCA) {
        this.trustedCA = trustedCA;
        // Clearing the cache makes the next equalsTrustedCA hash the new file; otherwise it would
        // compare against the old file's digest.
        this.trustedCADigest = null;
    }

    /**
     * Signature verification switched off together with a trusted CA file set is rejected.
     */
    public void validate() {

        // Only this one combination fails. Verification on with no CA file passes, and so does
        // verification off with no CA file, which is the NO_VERIFY_CFG case.
        if (!isEnableSignatureVerification() && trustedCA != null)
            throw new IllegalStateException("If 'enableSignatureVerification' setted to false, non 'trustedCA' have to be passed");

    }

    /**
     * Compares only the trusted CA content and four flags: signature verification, CRL,
     * certificate validity and digital signature certificate. Proxies, OCSP and the dated checks
     * are ignored.
     */
    public boolean isFunctionalEqual(SignMessageVerifyCfg cfg) {
        // Each comparison is ANDed into the flag with &=, so all five run, including the digest
        // work, and the result is true only if every one matches. Example: two configurations with
        // identical flags but CA files of different content give false.
        boolean equals = true;
        equals &= this.equalsTrustedCA(cfg.getTrustedCA());
        equals &= this.isEnableSignatureVerification() == cfg.isEnableSignatureVerification();
        equals &= this.isCheckCRL() == cfg.isCheckCRL();
        equals &= this.isCheckCertValidity() == cfg.isCheckCertValidity();
        equals &= this.isCheckDigitalSignatureCert() == cfg.isCheckDigitalSignatureCert();
        return equals;
    }

    /**
     * Two null files are equal. Otherwise both files are compared by their SHA1 digests.
     */
    public boolean equalsTrustedCA(File otherCAs) {

        if (trustedCA == null && otherCAs == null)
            return true;

        // Logger, algorithm name and FileUtils are created on every call that gets past the null
        // check.
        Logger logger = Logger.getLogger(SignMessageVerifyCfg.class);
        String digestAlgorithm = "SHA1".intern();
        FileUtils fUtils = new FileUtils();
        try {
            // This file's digest is computed on first use and then reused on later calls.
            if (trustedCADigest == null)
                trustedCADigest = fUtils.calculateDigest(this.trustedCA, digestAlgorithm);

            byte[] otherCAsDigest = fUtils.calculateDigest(otherCAs, digestAlgorithm);

            // Arrays.equals compares the two digests byte by byte, so files with the same content
            // are equal even when their paths differ.
            return Arrays.equals(trustedCADigest, otherCAsDigest);

        } catch (GeneralSecurityException e) {
            // A digest failure is logged and counted as a mismatch, so isFunctionalEqual returns
            // false instead of throwing.
            logger.error("Error calculating 'CAs' digest", e);
            return false;
        }

    }


    @Override
    public String toString() {
        // Lists only the verification flags, the CA file and its cached digest. OCSP, proxies, the
        // dated checks and the expired CRL flag are left out.
        StringBuffer buff = new StringBuffer(SignMessageVerifyCfg.class.getSimpleName());
        buff.append("[");
        buff.append("enableSignatureVerification = ").append(this.enableSignatureVerification).append(",");
        buff.append("checkCertValidity = ").append(this.checkCertValidity).append(",");
        buff.append("checkCRL = ").append(this.checkCRL).append(",");
        buff.append("checkDigitalSignatureCert = ").append(this.checkDigitalSignatureCert).append(",");
        buff.append("checkTSSigningCert = ").append(this.checkTSSigningCert).append(",");
        buff.append("trustedCA = ").append(this.trustedCA).append(",");
        buff.append("trustedCADigest = ").append(this.trustedCADigest);

        buff.append("]");

        return buff.toString();
    }

    public boolean isSkipOCSP() {
        return skipOCSP;
    }

    public void setSkipOCSP(boolean skipOCSP) {
        this.skipOCSP = skipOCSP;
    }

    public ProxyCfg getHttpProxyCfg() {
        return httpProxyCfg;
    }

    public ProxyCfg getSocksProxyCfg() {
        return socksProxyCfg;
    }

    /**
     * Sets only the HTTP proxy, the same as setHttpProxyCfg.
     */
    public void setProxyCfg(ProxyCfg proxyCfg) {
        this.httpProxyCfg = proxyCfg;
    }

    public void setHttpProxyCfg(ProxyCfg proxyCfg) {
        this.httpProxyCfg = proxyCfg;
    }

    public void setSocksProxyCfg(ProxyCfg proxyCfg) {
        this.socksProxyCfg = proxyCfg;
    }


    public void setCheckAugust2010(boolean c){ checkAugust2010 = c; }


    public void setCheckJuly2011(CHECK_TYPE c){ checkJuly2011 = c; }



    public boolean isCheckAugust2010() {
        return checkAugust2010;
    }


    public CHECK_TYPE getCheckJuly2011() {
        return checkJuly2011;
    }

    /**
     * Defaults to false.
     */
    public boolean isErrorOnExpiredCRL() {
        return errorOnExpCRL;
    }

    public void setErrorOnExpiredCRL(boolean errorOnExpCRL) {
        this.errorOnExpCRL = errorOnExpCRL;
    }


}
