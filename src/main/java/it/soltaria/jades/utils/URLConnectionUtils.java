package it.soltaria.jades.utils;

import it.soltaria.jades.net.ProxyCfg;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Opens URL connections through an optional HTTP proxy, with optional Basic credentials.
 */
public class URLConnectionUtils {

	private URLConnectionUtils() {
	}

	/**
	 * @param url address to open
	 * @param proxyCfg proxy to go through (null or without host: direct connection);
	 *        its user and password, when set, are sent as Proxy-Authorization
	 * @param auth credentials for the server (Basic Authorization), or null
	 */
	public static URLConnection getConnection(URL url, ProxyCfg proxyCfg, PasswordAuthentication auth) throws IOException {
		URLConnection conn;
		if (proxyCfg != null && proxyCfg.getProxyHost() != null && proxyCfg.getProxyHost().trim().length() > 0) {
			Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyCfg.getProxyHost(), proxyCfg.getProxyPort()));
			conn = url.openConnection(proxy);
			if (proxyCfg.requireAuthentication()) {
				conn.setRequestProperty("Proxy-Authorization",
						basic(proxyCfg.getProxyUser(), proxyCfg.getProxyPass() == null ? "" : proxyCfg.getProxyPass()));
			}
		} else {
			conn = url.openConnection();
		}
		if (auth != null) {
			conn.setRequestProperty("Authorization", basic(auth.getUserName(), new String(auth.getPassword())));
		}
		return conn;
	}

	private static String basic(String user, String pwd) {
		return "Basic " + Base64.getEncoder().encodeToString((user + ":" + pwd).getBytes(StandardCharsets.UTF_8));
	}
}
