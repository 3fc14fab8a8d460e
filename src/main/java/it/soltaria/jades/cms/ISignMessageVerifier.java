/*
 * Declares the reading side of signed and timestamped messages. A signed source is decoded from a
 * file or stream, optionally with a reference date. The caller can then query validity, signer
 * infos, the timestamp info, error messages and CAdES compliance, and save the original content or
 * the timestamp response. The query and save methods take no source of their own, so they work on
 * whatever a decode call loaded.
 */
package it.soltaria.jades.cms;

import it.soltaria.jades.cert.ICertVerifier;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.Date;

public interface ISignMessageVerifier {

    /**
     * This overload also takes the original content file and an output name, alongside the signed
     * file.
     */
    public void decode(File signedSrc, File originalSrc, String out) throws GeneralSecurityException, IOException;

    public void decode(InputStream signedSrc) throws GeneralSecurityException, IOException;

    public void decode(InputStream signedSrc, Date date) throws GeneralSecurityException, IOException;

    public void decode(File signedSrc) throws GeneralSecurityException, IOException;

    public void decode(File signedSrc, Date date) throws GeneralSecurityException, IOException;

    public void close();

    public boolean isValid() throws GeneralSecurityException;

    public boolean isValid(ICertVerifier certVerifier) throws GeneralSecurityException;

    public boolean isValid(Date atDate) throws GeneralSecurityException;

    /**
     * The isValid overloads let the caller add a certificate verifier, a date, or both.
     */
    public boolean isValid(ICertVerifier certVerifier, Date date) throws GeneralSecurityException;

    public String[] getErrorMessages() throws GeneralSecurityException;

    public SignatureInfo[] getSignerInfos() throws GeneralSecurityException;

    public SignatureInfo[] getSignerInfos(ICertVerifier certVerifier) throws GeneralSecurityException;



    public TimeStampInfo getTimeStampInfo() throws GeneralSecurityException;

    public void saveOriginalContent(OutputStream outputStream) throws IOException;

    public void saveOriginalSignedContent(OutputStream outputStream) throws IOException;

    public void saveTSR(OutputStream tspResponseOutStream) throws IOException;


    public SignMessageVerifyCfg getConfiguration();

    public boolean isSignedDataFile();

    public boolean isTimeStampDataFile();

    public boolean isCadesCompliant() throws GeneralSecurityException;

}
