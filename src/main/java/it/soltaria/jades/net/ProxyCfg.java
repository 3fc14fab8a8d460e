/*
 * Holds an HTTP proxy's host, port and optional credentials. URLConnectionUtils.getConnection
 * routes through the proxy only when the host is non-blank, and sends Basic proxy credentials only
 * when requireAuthentication is true.
 */
package it.soltaria.jades.net;

import java.io.Serializable;

/**
 * Proxy configuration: host, port and, when authentication is required, user and password.
 */
public class ProxyCfg implements Serializable {

	private static final long serialVersionUID = 1L;

	private String proxyHost;
	private int proxyPort;
	private String proxyUser;
	private String proxyPass;

	public ProxyCfg() {
	}

	public ProxyCfg(String proxyHost, int proxyPort, String proxyUser, String proxyPass) {
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.proxyUser = proxyUser;
		this.proxyPass = proxyPass;
	}

	public String getProxyHost() { return proxyHost; }
	public void setProxyHost(String proxyHost) { this.proxyHost = proxyHost; }

	public int getProxyPort() { return proxyPort; }
	public void setProxyPort(int proxyPort) { this.proxyPort = proxyPort; }

	public String getProxyUser() { return proxyUser; }
	public void setProxyUser(String proxyUser) { this.proxyUser = proxyUser; }

	public String getProxyPass() { return proxyPass; }
	public void setProxyPass(String proxyPass) { this.proxyPass = proxyPass; }

	/** Authentication is required when a user is set. */
	public boolean requireAuthentication() {
		// A null, empty or whitespace-only user means no authentication, and the password is not
		// checked here. For example, a user of "  " trims to length 0, so the result is false.
		// When this is true and the password is null, URLConnectionUtils sends an empty password.
		return proxyUser != null && proxyUser.trim().length() > 0;
	}
}
