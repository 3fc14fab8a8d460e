/*
 * Serializable holder of the uid, ups and uky strings, a CAdES flag, the certificate in Base64 and
 * parsed form, a date, offset, content position and range values, and the bytes to hash.
 */
package it.soltaria.samples.sign.utils.beans;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.security.cert.X509Certificate;
import java.util.Calendar;

public class SessionBean implements Serializable
{
	String uid;
	
	String ups;
	
	boolean isCades;
	
	private String b64Cert;

	X509Certificate cert;
	
	Calendar thisDate;
	
	int currentSignatureIndex;
	
	int offset;
	
	int contentPos;
	
	
	/**
	 * Stored and returned by reference, so a caller changing the array changes the bean's range
	 * too.
	 */
	int range[];
	
	/**
	 * Kept as a byte array rather than a stream, since a byte array serializes with the bean.
	 */
	private byte[] is;
	private String uky;

	
	public String getB64Cert() {
        return b64Cert;
    }

    public void setB64Cert(final String b64Cert) {
        this.b64Cert = b64Cert;
    }

    public X509Certificate getCert() {
		return cert;
	}

	/**
	 * Takes the parsed certificate. The Base64 form is kept separately in b64Cert.
	 */
	public void setCert(final X509Certificate cert) {
		this.cert = cert;
	}


	public int getOffset() {
		return offset;
	}


	public void setOffset(int boutLen) {
		this.offset = boutLen;
	}


	public int getContentPos() {
		return contentPos;
	}


	public void setContentPos(int contentPos) {
		this.contentPos = contentPos;
	}


	public boolean isIsCades() {
		return isCades;
	}


	public void setIsCades(boolean isCades) {
		this.isCades = isCades;
	}

	public int[] getRange() {
		return range;
	}

	public void setRange(int[] range) {
		this.range = range;
	}

	public Calendar getThisDate() {
		return thisDate;
	}


	public void setThisDate(Calendar thisDate) {
		this.thisDate = thisDate;
	}


	public String getUid() {
		return uid;
	}


	public void setUid(String uid) {
		this.uid = uid;
	}


	public String getUky() {
		return uky;
	}


	public void setUky(String uky) {
		this.uky = uky;
	}


	public String getUps() {
		return ups;
	}


	public void setUps(String ups) {
		this.ups = ups;
	}


	/**
	 * Keeps the caller's array itself, so later writes to it show in every stream that getIsToHash
	 * returns.
	 */
	public void setIsToHash(byte[] toByteArray) {
		is=toByteArray;
	}

	/**
	 * Each call wraps the same bytes in a new stream positioned at the start. If setIsToHash was
	 * never called, the null array makes ByteArrayInputStream throw NullPointerException.
	 */
	public InputStream getIsToHash() {
		return new ByteArrayInputStream(is);
	}
	
	
}
