/*
 * Builds a CMS TimeStampedData message from an input stream. The input is spooled to a temporary
 * file, the file is digested with the configured algorithm, and the configured server is asked for
 * a token over that digest. The file content and the token are then wrapped in a ContentInfo that
 * is written to the output stream. generate copies the digest algorithm into a field that
 * calculateDigest reads, so calculateDigest depends on generate having set it first.
 */
package it.soltaria.jades.dts.tsd;

import it.soltaria.jades.dts.Client;
import it.soltaria.jades.dts.TSServerCfg;
import it.soltaria.jades.dts.TimeStampException;
import it.soltaria.jades.dts.Token;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.security.DigestInputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cms.CMSProcessableFile;

public class TSDataGenerator {

    private static final Logger logger = Logger.getLogger(TSDataGenerator.class);

    public static final ASN1ObjectIdentifier TimeStampedDataOID = new ASN1ObjectIdentifier(
            "1.2.840.113549.1.9.16.1.31");

    private String mdigestAlgorithm;
    private TSServerCfg serverCfg;

    public TSDataGenerator(TSServerCfg serverCfg) {
        this.serverCfg = serverCfg;
    }

    public void generate(InputStream inStream, OutputStream oStream) throws GeneralSecurityException {

        this.mdigestAlgorithm = serverCfg.getDigestAlgorithm();

        File file = null;
        try {
            file = saveTempFile(inStream);
            byte[] digest = calculateDigest(file);

            // The file is read only when the ContentInfo is encoded below, which is why deletion
            // waits for the finally block.
            CMSProcessableFile cmsProcessable = new CMSProcessableFile(file);

            Client client = new Client(serverCfg.getServerUrl(), serverCfg.getServerUsername(), serverCfg.getServerPassword());
            Token tsToken = client.getTSToken(digest);

            TimeStampTokenEvidence tste = new TimeStampTokenEvidence(tsToken.getTimestampResponse().getTimeStampToken());
            TimeStampedData tsd = new TimeStampedData(cmsProcessable, TSDEvidence.getInstance(tste));
            ContentInfo contentInfo = new ContentInfo(TimeStampedDataOID, tsd);
            // Encoding pulls the file content through TimeStampedData, so the whole content is
            // held in memory at this point.
            oStream.write(contentInfo.getEncoded());
        } catch (MalformedURLException e) {
            final String msg = "Incorrect Timestamping server url";
            logger.error(msg);
            throw new GeneralSecurityException(e);
        } catch (TimeStampException e) {
            final String msg = "Error requesting timestamp to server";
            logger.error(msg);
            throw new GeneralSecurityException(msg, e);
        } catch (IOException e) {
            final String msg = "Error requesting timestamp to server";
            logger.error(msg);
            throw new GeneralSecurityException(msg, e);
        } finally {
            // Runs on both success and failure, after encoding has finished reading the file.
            if (file != null) {
                file.delete();
            }
        }

    }

    /**
     * DigestInputStream updates the digest on every read, so draining the stream is enough; an
     * unknown algorithm name surfaces as NoSuchAlgorithmException, which is a
     * GeneralSecurityException.
     */
    private byte[] calculateDigest(File file) throws GeneralSecurityException {
        byte[] digest;
        int letti = 0;
        MessageDigest messageDigest;
        FileInputStream fileInputStream = null;
        DigestInputStream digestInputStream = null;
        try {
            messageDigest = MessageDigest.getInstance(mdigestAlgorithm);
            fileInputStream = new FileInputStream(file);
            digestInputStream = new DigestInputStream(fileInputStream, messageDigest);
            byte[] buff = new byte[5 * 1024];
            // reading through the stream feeds the digest
            while ((letti = digestInputStream.read(buff)) != -1)
                ;
            digest = digestInputStream.getMessageDigest().digest();
        } catch (IOException e) {
            throw new GeneralSecurityException("Error saving temporary content", e);
        } finally {
            // Closing the file stream is enough, because the digest stream only wraps it.
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (Exception e) {
                }
            }
        }
        return digest;
    }

    /**
     * Reads the input stream to its end but does not close it; a partial file is deleted before
     * the error is rethrown.
     */
    private File saveTempFile(InputStream inStream) throws IOException {
        File tempFile = File.createTempFile("jades", Long.toString(System.nanoTime()));
        int letti = 0;
        try (FileOutputStream tempOut = new FileOutputStream(tempFile)) {
            byte[] buff = new byte[1024];
            while ((letti = inStream.read(buff)) != -1) {
                tempOut.write(buff, 0, letti);
            }
        } catch (IOException e) {
            tempFile.delete();
            throw e;
        }
        return tempFile;
    }

}
