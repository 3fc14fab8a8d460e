package it.soltaria.jades.dts;

import java.io.Serializable;

/**
 * Configurazione della TSA: indirizzo, credenziali, protocollo, algoritmo di hash e proxy.
 * Chi imposta solo url, utente e password ottiene il protocollo RFC 3161, SHA-256 e nessun proxy.
 */
public class TSServerCfg implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Protocollo a form (HASH-MARCA), servito da {@link Client} */
	public static final String DIKE_MODE = "DIKE";

	/** Protocollo RFC 3161, servito da {@link RFCClient} */
	public static final String RFC3161_MODE = "RFC3161";

	private String timestampMode = RFC3161_MODE;
	private String serverUrl;
	private String serverUsername;
	private String serverPassword;
	private String digestAlgorithm = "SHA-256";
	private String proxyUrl;
	private int proxyPort = 0;
	private String proxyUser;
	private String proxyPass;

	public String getTimestampMode() { return timestampMode; }
	public void setTimestampMode(String timestampMode) { this.timestampMode = timestampMode; }

	public String getServerUrl() { return serverUrl; }
	public void setServerUrl(String serverUrl) { this.serverUrl = serverUrl; }

	public String getServerUsername() { return serverUsername; }
	public void setServerUsername(String serverUsername) { this.serverUsername = serverUsername; }

	public String getServerPassword() { return serverPassword; }
	public void setServerPassword(String serverPassword) { this.serverPassword = serverPassword; }

	/** Nome JCA dell'algoritmo di hash (per MessageDigest.getInstance) */
	public String getDigestAlgorithm() { return digestAlgorithm; }
	public void setDigestAlgorithm(String digestAlgorithm) { this.digestAlgorithm = digestAlgorithm; }

	public String getProxyUrl() { return proxyUrl; }
	public int getProxyPort() { return proxyPort; }
	public String getProxyUser() { return proxyUser; }
	public String getProxyPass() { return proxyPass; }

	public void setProxy(String proxyUrl, int proxyPort, String proxyUser, String proxyPass) {
		this.proxyUrl = proxyUrl;
		this.proxyPort = proxyPort;
		this.proxyUser = proxyUser;
		this.proxyPass = proxyPass;
	}
}
