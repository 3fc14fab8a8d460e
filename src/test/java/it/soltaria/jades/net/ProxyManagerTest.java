package it.soltaria.jades.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.Authenticator;
import java.net.Authenticator.RequestorType;
import java.net.PasswordAuthentication;

import org.junit.jupiter.api.Test;

/** JVM proxy settings and the proxy authenticator. */
class ProxyManagerTest {

    @Test
    void authenticatorAnswersProxyChallengesWithTheProxyUser() {
        String[] keys = { "proxySet", "proxyHost", "proxyPort", "http.proxyHost", "https.proxyHost", "http.proxyPort", "https.proxyPort", "socksProxyHost", "socksProxyPort" };
        try {
            ProxyManager.setHttpProxy(new ProxyCfg("proxy.test", 3128, "puser", "ppwd"));
            assertEquals("proxy.test", System.getProperty("http.proxyHost"));
            assertEquals("3128", System.getProperty("https.proxyPort"));
            PasswordAuthentication pa = Authenticator.requestPasswordAuthentication("proxy.test", null, 3128,
                    "http", "proxy", "basic", null, RequestorType.PROXY);
            assertEquals("puser", pa.getUserName());
            assertArrayEquals("ppwd".toCharArray(), pa.getPassword());
            assertNull(Authenticator.requestPasswordAuthentication("server.test", null, 80,
                    "http", "server", "basic", null, RequestorType.SERVER));
            // The JDK asks for SOCKS credentials as a server challenge with protocol "SOCKS5".
            ProxyManager.setSocksProxy(new ProxyCfg("socks.test", 1080, "suser", "spwd"));
            assertEquals("suser", Authenticator.requestPasswordAuthentication("socks.test", null, 1080,
                    "SOCKS5", "SOCKS authentication", null).getUserName());
        } finally {
            Authenticator.setDefault(null);
            for (String k : keys) {
                System.clearProperty(k);
            }
        }
    }
}
