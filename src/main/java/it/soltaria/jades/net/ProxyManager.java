package it.soltaria.jades.net;

import java.net.Authenticator;

/*
 * 
 * System properties in use:
 * 
 * For http:
 * 	- "http.proxyHost"
 * 	- "http.proxyPort"
 * 
 * For https:
 * 	- "https.proxyHost"
 * 	- "https.proxyPort"
 * 
 * For socks:
 * 	- "socksProxyHost"
 * 	- "socksProxyPort"
 * 
 */

/**
 * Use for setting proxy servers through JRE parameters 
 */
public class ProxyManager {
	
	// Handle the case authentication is required
	private static ProxyAuthenticator auth;
	
	private ProxyManager(){
		
	}
	
	/**
	 * Use the proxy configuration for HTTP and HTTPS protocols
	 * @param proxyCfg proxy configuration
	 */
	public static void setHttpProxy(ProxyCfg proxyCfg){
		// A missing host is rejected before any system property is changed.
		if(proxyCfg.getProxyHost() == null){
			throw new NullPointerException("proxyHost non valorizzato");
		}
		
		System.getProperties().put("proxySet","true");
		System.getProperties().put("proxyHost",proxyCfg.getProxyHost());
		System.getProperties().put("proxyPort",String.valueOf(proxyCfg.getProxyPort()));
		System.setProperty("http.proxyHost", proxyCfg.getProxyHost());
		System.setProperty("https.proxyHost", proxyCfg.getProxyHost());
		
		// A port of zero or less leaves the http and https port properties as they were. The
		// proxyPort entry above is written regardless.
		if(proxyCfg.getProxyPort() > 0){
			System.setProperty("http.proxyPort", String.valueOf(proxyCfg.getProxyPort()));
			System.setProperty("https.proxyPort", String.valueOf(proxyCfg.getProxyPort()));
		}
		
		if(proxyCfg.requireAuthentication()){
			// One authenticator is shared by setHttpProxy and setSocksProxy, so configuring one
			// protocol keeps the credentials already set for the other.
			if(auth == null){
				auth = new ProxyAuthenticator();
			}
			auth.setHttpProxyAuth(proxyCfg);			
			Authenticator.setDefault(auth);
		}

	}
	
	/**
	 * Use the proxy configuration for Socks protocol
	 * @param proxyCfg proxy configuration
	 */
	public static void setSocksProxy(ProxyCfg proxyCfg){
		
		if(proxyCfg.getProxyHost() == null){
			throw new NullPointerException("proxyHost non valorizzato");
		}
		
		System.setProperty("socksProxyHost", proxyCfg.getProxyHost());
		
		if(proxyCfg.getProxyPort() > 0){
			System.setProperty("socksProxyPort", String.valueOf(proxyCfg.getProxyPort()));
		}
		
		if(proxyCfg.requireAuthentication()){
			if(auth == null){
				auth = new ProxyAuthenticator();
			}
			auth.setSocksProxyAuth(proxyCfg);
			Authenticator.setDefault(auth);
		}
	}

}
