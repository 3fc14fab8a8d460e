package it.soltaria.firma.apps.remoteclient.common.tools;

import it.soltaria.firma.apps.remoteclient.common.tools.pdfbox.PDFBoxSignerUtil;
import it.soltaria.jades.cms.CryptoDriver;
import it.soltaria.jades.cms.ISignMessage;

import java.io.ByteArrayOutputStream;
import java.util.Date;

/**
Classe di appoggio per i dettagli dei file da firmare.
 */
public class InSignatureFileDetails {
	
	// dettagli dei file da firmare
	private String fileId;
	/**
	 * Arrays and the stream are stored and returned by reference, so the caller and this object
	 * share them.
	 */
	private byte[] content;
	private int fileIndex;
	/**
	 * This field backs getOffset and setOffset. There is no separate offset field.
	 */
	private int range;
	/**
	 * Set only when the previous-signature check ran. Otherwise it stays false, the same value as
	 * "not signed".
	 */
	private boolean isSigned;
	/**
	 * Null unless a signing time was required when the hash was built.
	 */
	private Date signingTimeAttr;
	private byte[] signature;
	private byte[] padesDetachedData;
	private ByteArrayOutputStream padesBESoutput;
	/**
	 * creaHash never fills the driver, message or signer fields. They stay null unless set
	 * elsewhere.
	 */
	private CryptoDriver driver;
	private ISignMessage sm;
	private PDFBoxSignerUtil signer;
	
	/**
	 * Metodo getter che restituisce l'oggetto signer
	 * @return
	 */
	public PDFBoxSignerUtil getSigner() {
		return signer;
	}

	/**
	 * metodo utilizzato per impostare l'oggetto signer
	 * @param signer
	 */
	public void setSigner(PDFBoxSignerUtil signer) {
		this.signer = signer;
	}

	/**
	 *  metodo getter che restituisce l'offset
	 */
	public int getOffset() {
		// Returns the range field.
		return range;
	}

	/**
	 * metodo utilizzato per impostare l'offset
	 */
	public void setOffset(int offset) {
		this.range = offset;
	}

	/**
	 * metodo getter del contenuto del file.
	 */
	public byte[] getContent() {
		return content;
	}

	/**
	 * metodo setter del contenuto del file.
	 */
	public void setContent(byte[] content) {
		this.content = content;
	}

	/**
	 * metodo getter che restituisce l'id del file
	 */
	public String getFileId() {
		// When built by creaHash, this is the file path as returned by File.getPath().
		return fileId;
	}

	/**
	 * metodo getter che restituisce l'indice del file
	 */
	public int getFileIndex() {
		return fileIndex;
	}

	/**
	 * metodo getter del flag che dice se il file in questione risulta gia' firmato.
	 */
	public boolean isIsSigned() {
		return isSigned;
	}

	/**
	 * metodo getter che restituisce il signing time attribute
	 */
	public Date getSigningTimeAttr() {
		return signingTimeAttr;
	}

	/**
	 * metodo getter che restituisce la firma.
	 */
	public byte[] getSignature() {
		return signature;
	}

	/**
	 * metodo utilizzato per impostare l'id del file
	 */
	public void setFileId(String fileID) {
		this.fileId = fileID;
	}

	/**
	 * metodo utilizzato per impostare l'indice del file
	 */
	public void setFileIndex(int fileIndex) {
		this.fileIndex = fileIndex;
	}

	/**
	 * metodo utilizzato per impostare il flag che dice se il file in questione risulta gia' firmato.
	 */
	public void setIsSigned(boolean isSigned) {
		this.isSigned = isSigned;
	}

	/**
	 * metodo utilizzato per impostare il signing time attribute
	 */
	public void setSigningTimeAttr(Date signingTimeAttr) {
		this.signingTimeAttr = signingTimeAttr;
	}

	/**
	 * metodo utilizzato per impostare la firma
	 */
	public void setSignature(byte[] signature) {
		this.signature = signature;
	}

	/**
	 * metodo getter che restituisce il file da firmare
	 */
	public byte[] getPadesDetachedData() {
		return padesDetachedData;
	}

	/**
	 * metodo utilizzato per impostare il file da firmare
	 */
	public void setPadesDetachedData(byte[] padesDetachedData) {
		this.padesDetachedData = padesDetachedData;
	}

	/**
	 * metodo getter che restituisce l'output stream
	 */
	public ByteArrayOutputStream getPadesBESoutput() {
		return padesBESoutput;
	}

	/**
	 * metodo utilizzato per impostare l'output stream
	 */
	public void setPadesBESoutput(ByteArrayOutputStream padesBESoutput) {
		this.padesBESoutput = padesBESoutput;
	}

	/**
	 * metodo getter che restituisce il cryptodriver
	 */
	public CryptoDriver getDriver() {
		return driver;
	}

	/**
	 * metodo utilizzato per impostare il cryptodriver
	 */
	public void setDriver(CryptoDriver driver) {
		this.driver = driver;
	}

	/**
	 * metodo getter che restituisce l'SM
	 */
	public ISignMessage getSm() {
		return sm;
	}

	/**
	 * metodo utilizzato per impostare l'SM
	 */
	public void setSm(ISignMessage sm) {
		this.sm = sm;
	}
}
