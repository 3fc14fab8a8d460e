/*
 * Holds the settings for one signing run: algorithms, detached or nested mode, counter-signature
 * target, external signing, which CAdES attributes to add, timestamp server, proxy, credentials
 * and an optional certificate checker. It performs no signing itself. SignMessageFactory reads
 * isExternalSign, isNestedSign, getCounterSignDNIssuer and getCounterSignSN to pick the concrete
 * message class, so those four values together decide which signing path runs. Loading this class
 * registers that factory's name with the SecurityRegistry.
 */
package it.soltaria.jades.cms;

import it.soltaria.jades.cms.cfg.CommitmentIndicationCfg;
import it.soltaria.jades.cms.cfg.SignerAttributesCfg;
import it.soltaria.jades.cms.cfg.SignerLocationCfg;
import it.soltaria.jades.crypto.Driver;
import it.soltaria.jades.dts.TSServerCfg;
import it.soltaria.jades.net.ProxyCfg;
import it.soltaria.jades.reg.SecurityRegistry;
import it.metaware.JDesign.JCertChecker;

import java.math.BigInteger;
import java.net.PasswordAuthentication;
import java.util.Date;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class CryptoDriver implements Driver {

    private int signatureType;
    private AlgorithmIdentifier signAlgorithmID;
    private AlgorithmIdentifier encryptionAlgorithmID;
    private boolean clearSigned;
    private boolean signDigest;
    /**
     * Defaults to true. In the factory, false selects CadesPSignMessage or CadesExtPSignMessage
     * instead of the nested or counter-sign classes.
     */
    private boolean nestedSign = true;

    /**
     * When true, the factory returns one of the Ext message classes. The counter-sign choice then
     * depends on cntSignDNIssuer rather than cntSignSN.
     */
    private boolean externalSign = false;
    private String keyLabel;

    private String signingCn;

    private boolean batchMode;

    /**
     * Consulted only for non-external, nested signing: a non-null value makes the factory return
     * CadesCounterSignMessage.
     */
    private BigInteger cntSignSN;

    /**
     * Consulted only for external signing. A value that is non-blank after trimming selects
     * CadesExtCounterSignMessage, and this check comes before nestedSign.
     */
    private String cntSignDNIssuer;

    private ProxyCfg proxyCfg;

    private PasswordAuthentication passwordAuth;

    private boolean isAddSigningTime;
    /**
     * Unlike the other attribute flags, this one starts true.
     */
    private boolean isAddSigningAttributes = true;
    private TSServerCfg tsServerCfg = null;

    private Date signingTime;

    private boolean isAddContentIdentifier;
    private boolean isAddContentHints;
    private CommitmentIndicationCfg commitmentIndication;
    private SignerLocationCfg signerLocation;

    /**
     * Protected so that subclasses can read and set it directly as well as through the accessors.
     */
    protected boolean addCRLInRIA = false;
    protected SignerAttributesCfg signerAttributesCfg;

    private boolean addContentTimestamp = false;

    static {
        // Runs once when the class is loaded, so the factory name is registered before any driver
        // instance exists.
        SecurityRegistry.getInstance().addFactory("it.soltaria.jades.cms.SignMessageFactory");
    }

    protected JCertChecker certChecker = null;

    public CryptoDriver() {
        // Defaults are SHA-256 with RSA, signature type 4, no encryption algorithm, attached (not
        // detached), whole-content signing and no batch mode.
        signAlgorithmID =  AlgorithmIdentifier.getInstance(PKCSObjectIdentifiers.sha256WithRSAEncryption);
        signatureType = 4;
        encryptionAlgorithmID = null;
        clearSigned = false;
        signDigest = false;
        batchMode = false;

    }

    public void setEncryptionAlgorithm(AlgorithmIdentifier algorithmID) {
        this.encryptionAlgorithmID = algorithmID;
    }

    public AlgorithmIdentifier getEncryptionAlgorithm() {
        return this.encryptionAlgorithmID;
    }

    public AlgorithmIdentifier getSignatureAlgorithm() {
        return this.signAlgorithmID;
    }

    public void setSignatureAlgorithm(AlgorithmIdentifier aid) {
        this.signAlgorithmID = aid;
    }

    public void setSignatureType(int signatureType) {
        this.signatureType = signatureType;
    }

    public int getSignatureType() {
        return signatureType;
    }

    /**
     * Detached mode is stored in the clearSigned field. The setter and getter are the only places
     * that touch it.
     */
    public boolean isDetached() {
        return clearSigned;
    }

    public void setDetached(boolean clearSigned) {
        this.clearSigned = clearSigned;
    }

    public boolean isSignDigest() {
        return signDigest;
    }

    public void setSignDigest(boolean signDigest) {
        this.signDigest = signDigest;
    }

    public boolean isNestedSign() {
        return nestedSign;
    }

    public void setNestedSign(boolean nestedSign) {
        this.nestedSign = nestedSign;
    }

    public String getKeyLabel() {
        return keyLabel;
    }

    public void setKeyLabel(String keyLabel) {
        this.keyLabel = keyLabel;
    }

    public String getSigningCN() {
        return this.signingCn;
    }

    public void setSigningCN(String cn) {
        this.signingCn = cn;
    }

    public boolean isBatchMode() {
        return batchMode;
    }

    public void setBatchMode(boolean mode) {
        this.batchMode = mode;
    }

    public void setCounterSignSN(BigInteger cntSignSN) {
        this.cntSignSN = cntSignSN;
    }

    public BigInteger getCounterSignSN() {
        return cntSignSN;
    }


    public void setCounterSignDNIssuer(String cntSignDNIssuer) {
        this.cntSignDNIssuer = cntSignDNIssuer;
    }

    public String getCounterSignDNIssuer() {
        return cntSignDNIssuer;
    }

    public void setAddSigningTime(boolean addIt) {
        this.isAddSigningTime = addIt;
    }

    /**
     * Returns the flag, not a time. The chosen Date, if any, comes from getSigningTime.
     */
    public boolean addSigningTime() {
        return isAddSigningTime;
    }

    public TSServerCfg getTSServerCfg() { return this.tsServerCfg; }

    public void setTSServerCfg(TSServerCfg cfg) {
        this.tsServerCfg = cfg;
    }

    public boolean isExternalSign() {
        return externalSign;
    }

    public void setExternalSign(boolean ext) {
        this.externalSign = ext;
    }

    /**
     * Setting a time also turns the signing-time flag on, even when signTime is null. A later
     * setAddSigningTime(false) turns the flag off again but keeps the stored Date.
     */
    public void setSigningTime(Date signTime) {
        this.signingTime = signTime;
        this.isAddSigningTime = true;
    }

    public Date getSigningTime() {
        return this.signingTime;
    }

    public boolean isAddSigningAttributes() {
        return isAddSigningAttributes;
    }

    public void setAddSigningAttributes(boolean isAddSigningAttributes) {
        this.isAddSigningAttributes = isAddSigningAttributes;
    }

    public boolean isAddContentIdentifier() {
        return isAddContentIdentifier;
    }

    public void setAddContentIdentifier(boolean isAddContentIdentifier) {
        this.isAddContentIdentifier = isAddContentIdentifier;
    }


    public boolean isAddContentHints() {
        return isAddContentHints;
    }

    public void setAddContentHints(boolean isAddContentHints) {
        this.isAddContentHints = isAddContentHints;
    }


    public CommitmentIndicationCfg getCommitmentIndication() {
        return commitmentIndication;
    }

    public void setCommitmentIndication(CommitmentIndicationCfg commitmentIndication) {
        this.commitmentIndication = commitmentIndication;
    }

    public SignerLocationCfg getSignerLocation() {
        return signerLocation;
    }

    public void setSignerLocation(SignerLocationCfg signerLocation) {
        this.signerLocation = signerLocation;
    }

    public boolean isAddCRLInRIA() {
        return addCRLInRIA;
    }

    public void setAddCRLInRIA(boolean addCRLInRIA) {
        this.addCRLInRIA = addCRLInRIA;
    }

    public ProxyCfg getProxyCfg() {
        return proxyCfg;
    }

    public void setProxyCfg(ProxyCfg proxyCfg) {
        this.proxyCfg = proxyCfg;
    }

    public PasswordAuthentication getPasswordAuth() {
        return passwordAuth;
    }

    public void setPasswordAuth(PasswordAuthentication passwordAuth) {
        this.passwordAuth = passwordAuth;
    }

    public SignerAttributesCfg getSignerAttributesCfg() {
        return signerAttributesCfg;
    }

    public void setSignerAttributesCfg(SignerAttributesCfg signerAttributesCfg) {
        this.signerAttributesCfg = signerAttributesCfg;
    }

    public boolean isAddContentTimestamp() {
        return addContentTimestamp;
    }

    public void setAddContentTimestamp(boolean addContentTimestamp) {
        this.addContentTimestamp = addContentTimestamp;
    }

    /**
     * Stores a ready-made checker. The String overload below instead builds a new one; either call
     * replaces any earlier checker.
     */
    public void setCheckCertificateBeforeSignature(JCertChecker jcc) {
        this.certChecker = jcc;
    }



    public JCertChecker getCertChecker() {
        return this.certChecker;
    }

    /**
     * Creates a fresh checker from the log file and the fixed argument 2. The trusted-CA PEM file
     * is loaded only when it is non-null; with null, the checker gets no CA certificates from
     * here.
     */
    public void setCheckCertificateBeforeSignature(String trustedCAFile, String logFile) {
        this.certChecker = new JCertChecker(logFile, 2);
        if (trustedCAFile != null) {
            this.certChecker.addCACertsPEM(trustedCAFile);
        }
    }



}
