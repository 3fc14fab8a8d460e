/*
 * Declares a serializable signed-message contract. Input is set as a stream, a byte array or a
 * file, and output goes to a stream. encode takes a CryptoDriver, while getDigestToEncrypt and
 * setSignedDigest split the digest out from the signed value. After signing, certificates,
 * algorithms and per-signer SignatureInfo entries can be read back.
 */
package it.soltaria.jades.cms;

import it.soltaria.jades.crypto.Driver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public interface ISignMessage extends Serializable
{

    public void setInputStream(InputStream is);

    public void setInputByte(byte[] ib);

    public void setOutputStream(OutputStream os);

    public void encode(CryptoDriver driver) throws GeneralSecurityException, IOException;

    public AlgorithmIdentifier getSignatureAlgorithm();

    public AlgorithmIdentifier getEncryptionAlgorithm();

    public X509Certificate[] getCertificates();

    public SignatureInfo[] getSignatureInfos();

    public int getSignatureInfosNumber();

    /**
     * The index is meant to range over the count from getSignatureInfosNumber.
     */
    public SignatureInfo getSignatureInfo(int i);

    public byte[] getDigestToEncrypt(Driver driver) throws GeneralSecurityException;

    public void setSignedDigest(byte[] sd);

    public void close();

    public void setInputFile(File inputFile) throws FileNotFoundException;

    public File getInputFile();

}
