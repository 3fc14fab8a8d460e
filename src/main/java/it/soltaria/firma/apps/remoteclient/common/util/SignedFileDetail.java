package it.soltaria.firma.apps.remoteclient.common.util;

/**
 * Esito della verifica di un file, letto da {@link ParserEsito}.
 */
public class SignedFileDetail {

	private final boolean signed;
	private final boolean pkcs7type;
	private final boolean cadesCompliant;

	public SignedFileDetail(boolean signed, boolean pkcs7type, boolean cadesCompliant) {
		this.signed = signed;
		this.pkcs7type = pkcs7type;
		this.cadesCompliant = cadesCompliant;
	}

	/** Il file contiene almeno un firmatario */
	public boolean isSigned() {
		return signed;
	}

	/** Il file e' una busta PKCS#7 (p7m) */
	public boolean isPKCS7type() {
		return pkcs7type;
	}

	/** Ogni firmatario ha l'attributo signing-certificate (CAdES) */
	public boolean getCadesCompliant() {
		return cadesCompliant;
	}
}
