package it.soltaria.jades.net;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public class ProxyAuthenticator extends Authenticator {
	 
    private ProxyCfg httpProxy;
    private ProxyCfg socksProxy;
    
    /**
     * Protected costructor. To instance Must be used only by  ProxyManager
     */
    protected ProxyAuthenticator(){
    	
    }
    
    public void setHttpProxyAuth(ProxyCfg px){
    	httpProxy = px;
    }
    
    public void setSocksProxyAuth(ProxyCfg px){
    	socksProxy = px;
    }
    
    /**
     * Provides the credentials of the SOCKS or HTTP proxy configuration
     * when a proxy requests authentication.
     *
     * @return The PasswordAuthentication for the requesting proxy,
     *         or null if none is provided.
     */
    @Override
	protected PasswordAuthentication getPasswordAuthentication(){
    	System.out.println("Request protocol: " + getRequestingProtocol());
    	// Only proxy challenges get credentials. SOCKS challenges are reported with a server
    	// requestor type, so they are recognised by their protocol. Any other challenge from the
    	// target server gets null.
    	if(getRequestorType().equals(RequestorType.PROXY) || getRequestingProtocol().startsWith("SOCKS")){
    		// A SOCKS request uses the SOCKS configuration. Every other protocol, HTTP and HTTPS
    		// alike, uses the HTTP one.
    		if(getRequestingProtocol().startsWith("SOCKS")){
    			return generatePA(socksProxy);
    		}else{
    			return generatePA(httpProxy);
    		}
    	}
   
    	return null;
    }
    
    private PasswordAuthentication generatePA(ProxyCfg pxCfg){
    	// Null is returned when no configuration was set or it needs no authentication, so no
    	// credentials are offered.
    	if(pxCfg != null && pxCfg.requireAuthentication()){
    		return new PasswordAuthentication(pxCfg.getProxyUser(), pxCfg.getProxyPass().toCharArray());
    	}else{
    	 return null;
    	}
    }
    
}
