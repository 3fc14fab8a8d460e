/*
 * Builds a timestamp client from a TSServerCfg. DIKE_MODE selects the base Client and any other
 * mode selects an RFCClient. Proxy settings are applied only when both proxy host and port are
 * set, and the digest algorithm only when it is set.
 */
package it.soltaria.jades.dts;

import java.net.MalformedURLException;

public class TSClientFactory {
	
	public static Client createClient (TSServerCfg tsaCfg) throws MalformedURLException {
		Client csToUse = null;
		if (tsaCfg.getTimestampMode().equals(TSServerCfg.DIKE_MODE)){		
			csToUse= new Client(tsaCfg.getServerUrl() ,tsaCfg.getServerUsername() ,tsaCfg.getServerPassword());
		}else{
			csToUse = new RFCClient(tsaCfg.getServerUrl() ,tsaCfg.getServerUsername() ,tsaCfg.getServerPassword());
		}
		// verifico che sia stato impostato un proxy.
		if (tsaCfg.getProxyUrl() != null && tsaCfg.getProxyPort() != 0)
			csToUse.setProxyInfo(tsaCfg.getProxyUrl(), tsaCfg.getProxyPort(), tsaCfg.getProxyUser(), tsaCfg.getProxyPass());
		// A null or blank algorithm keeps the client's default, which is SHA-256 for RFCClient.
		if(tsaCfg.getDigestAlgorithm()!=null && tsaCfg.getDigestAlgorithm().trim().length()>0)
		{
			csToUse.setHashAlgOID(tsaCfg.getDigestAlgorithm());
		}
		return csToUse;
	}
	

}
