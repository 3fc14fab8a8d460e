/*
 * Holds a time-stamp reply as raw bytes and exposes its generation time, serial number, TSA name
 * and message-imprint digest. These fields are filled either through the setters or lazily by
 * parseToken, which getUtcTime and getSerialNumber call when they find their field unset.
 * parseToken and getTimestampResponse Base64-decode the stored bytes before building a Bouncy
 * Castle TimeStampResponse, so the bytes are expected to be Base64 text. The shared formatter
 * parses and prints times in UTC.
 */
package it.soltaria.jades.dts;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.encoders.Base64;

public class Token implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Logger logger = Logger.getLogger(Token.class);

    /**
     * Accepted digest lengths in bytes; setDigest rejects any other length.
     */
    private static final int SHA1_LEN = 20;
    private static final int SHA256_LEN = 32;

    public static final String MIME_TYPE = "application/timestamp-reply";
    public static final String MIME_TYPE_GEN = "application/timestamp";

    /**
     * Shared by setUtcTime(String) and toString; the protected constructor sets it to UTC and
     * strict parsing, so every constructor chains to it.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss'Z'");

    private byte[] token;

    private byte[] digest;
    private String tsaName;
    private Date utcTime;
    private long serialNumber;

    private boolean verified;

    protected Token() {
        this.sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.sdf.setLenient(false);
        this.verified = false;
    }

    /**
     * Reads the whole file into memory in 10 KB chunks and stores the bytes unchanged; nothing is
     * parsed here, so a malformed file only shows up later as unset fields.
     */
    public Token(File f) throws IOException {
        this();
        int letti = 0;
        byte[] buff = new byte[10*1024];
        BufferedInputStream bufin=null;
        ByteArrayOutputStream baout=null;
        try {
            bufin = new BufferedInputStream(new FileInputStream(f));
            baout = new ByteArrayOutputStream();
            while((letti=bufin.read(buff))!=-1) {
                baout.write(buff, 0, letti);
            }
            baout.flush();
            token = baout.toByteArray();
        }
        finally {
            // Close failures are ignored so they cannot hide an exception from the read.
            if(baout!=null) {
                try {
                    baout.close();
                }
                catch(IOException ioe) {
                }
            }
            if(bufin!=null) {
                try {
                    bufin.close();
                }
                catch(IOException ioe) {
                }
            }
        }
    }

    public Token(byte[] b) {
        this();
        this.token = b;
    }

    public byte[] getEncoded() {
        return this.token;
    }

    protected void setTokenEncoded(byte[] token) {
        this.token = token;
    }

    public String getTsaName() {
        return this.tsaName;
    }

    public void setTsaName(String tsaName) {
        this.tsaName = tsaName;
    }

    /**
     * A null time triggers a parse of the stored bytes; if parsing fails or the reply status is
     * not 0, the result stays null and each later call parses again.
     */
    public Date getUtcTime() {
    	if (this.utcTime == null)
    		parseToken();
    	return this.utcTime;
    }

    public void setUtcTime(Date value) {
    	this.utcTime = value;
    }

    /**
     * Drops fractional seconds, so "yyyyMMddHHmmss.fffZ" becomes the 15-character
     * "yyyyMMddHHmmssZ"; any other length, or a dot at index 0 (which is not stripped), raises
     * ParseException with offset 15.
     */
    public void setUtcTime(String utcTime) throws ParseException {
        if(utcTime==null) {
            this.utcTime = null;
        } else {
            int posDecimal=utcTime.indexOf('.');
            if(posDecimal>0) {
                utcTime=utcTime.substring(0,posDecimal)+"Z";
            }
            if(utcTime.length()!=15) {
                throw new ParseException(utcTime,15);
            }
            this.utcTime = this.sdf.parse(utcTime);
        }
    }

    public long getSerialNumber() {
    	// Zero counts as unset, so a token whose serial really is 0 is parsed again on every call.
    	if (this.serialNumber == 0)
    		parseToken();
        return this.serialNumber;
    }

    public void setSerialNumber(long value) {
    	this.serialNumber = value;
    }

    /**
     * Produces uppercase hex with each byte padded to two digits: bytes 0x0A, 0xFF give "0A:FF"
     * with separators or "0AFF" without. Returns null when no digest is set, and never triggers a
     * parse.
     */
    public String getEncodedDigest(boolean separators){
    	if (this.digest == null)
    		return null;

    	StringBuffer result = new StringBuffer(this.digest.length * 2 + 16);
        for (int i=0; i < this.digest.length; i++) {
            if (separators && i>0)
            	result.append(':');

            int t = this.digest[i] & 0xFF;
            String hex = Integer.toHexString(t);
            if (hex.length() == 1)
            	result.append('0');
            result.append(hex.toUpperCase());
        }
        return separators ? result.toString().toUpperCase() : result.toString();
    }

    public byte[] getDigest(){
        return this.digest;
    }

    /**
     * Only 20-byte (SHA-1 size) or 32-byte (SHA-256 size) values are kept; null raises
     * NullPointerException and other lengths raise IllegalArgumentException.
     */
    protected void setDigest(byte[] hash) {

        if (hash == null)
            throw new NullPointerException("hash non valorizzato");

        if (hash.length != SHA1_LEN && hash.length != SHA256_LEN)
            throw new IllegalArgumentException("Lunghezza hash non valida: " + hash.length);

        this.digest = hash;
    }

    public void setVerified(boolean verificato) {
    	this.verified = verificato;
    }

    public boolean isVerified() {
    	return this.verified;
    }

    public void save(String filename) throws IOException {
    	FileOutputStream fout = new FileOutputStream(filename);
        try {
            fout.write(this.getEncoded());
            fout.flush();
        }
        finally {
            fout.close();
        }
    }

    @Override
    public String toString() {
        String NL = System.getProperty("line.separator");

        StringBuffer buff = new StringBuffer(128);
        buff.append("Valore della marca temporale: ");
        // getUtcTime may parse the token here, which also fills the serial, TSA name and digest
        // printed below.
        if(this.getUtcTime()!=null) {
        	buff.append(this.sdf.format(this.utcTime)).append(NL);
        	buff.append("Serial Number: ").append(this.serialNumber).append(NL);
            buff.append("Document Hash: ");
            if(this.digest!=null) {
            	buff.append(getEncodedDigest(true)).append(NL);
            }
            else {
                buff.append("non definito").append(NL);
            }
            buff.append("TSA DName: ").append(this.tsaName).append(NL);
            buff.append("Autenticita': ");
            if(this.isVerified()) {
            	buff.append(" verificata");
            }
            else {
            	buff.append(" NON verificata");
            }
        }
        else if(this.token!=null) {
            buff.append("parsing non effettuato");
        }
        else {
            buff.append("non definito");
        }
        return buff.toString();
    }


    /**
     * Logs and returns null when the bytes are not valid Base64 or do not form a time-stamp
     * response.
     */
    public TimeStampResponse getTimestampResponse() {
        TimeStampResponse tsResp = null;
        try {
            tsResp = new TimeStampResponse(Base64.decode(this.token));
        }
        catch (IOException e) {
            logger.error("Error generating TimeStampResponse", e);
        } catch (TSPException e) {
            logger.error("Error generating TimeStampResponse", e);
        }
        return tsResp;
    }

    private void parseToken() {
        if(this.token!=null) {
            try {
                TimeStampResponse msg = new TimeStampResponse(Base64.decode(this.token));
                // Status 0 means granted; any other status leaves every field untouched.
                if(msg.getStatus()==0) {
                    TimeStampToken tsToken = msg.getTimeStampToken();
                    this.setUtcTime(tsToken.getTimeStampInfo().getGenTime());
                    this.serialNumber = tsToken.getTimeStampInfo().getSerialNumber().longValue();
                    this.tsaName = tsToken.getTimeStampInfo().getTsa() == null ? null : tsToken.getTimeStampInfo().getTsa().toString();
                    // The digest is set last, so a wrong-length imprint throws after the time,
                    // serial and TSA name are already stored, and the exception is swallowed
                    // below.
                    this.setDigest(tsToken.getTimeStampInfo().getMessageImprintDigest());
                }
            } catch (Exception e) {
            }
        }
    }
}
