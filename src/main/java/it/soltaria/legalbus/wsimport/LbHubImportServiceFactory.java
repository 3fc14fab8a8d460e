package it.soltaria.legalbus.wsimport;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;

/**
 * Classe helper per agevolare l'utilizzo del servizio.
 */
public class LbHubImportServiceFactory {

    private LbHubImportServiceFactory() {

    }

    /**
     * @param wsdlUrl   link del servizio WS
     * @param httpUser  nome utente basic authentication
     * @param httpPassword    password in array di char basic authentication
     * @return crea il riferimento al servizio
     */
    public static LbHubImportServiceService newLbHubImportService(URL wsdlUrl, String httpUser, char[] httpPassword) {

        // Initialise the service class first, so that its static block runs before the
        // authenticator below is set and cannot replace it.
        try {
            Class.forName(LbHubImportServiceService.class.getName(), true,
                    LbHubImportServiceService.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }

        // setDefault is JVM-wide and replaces any earlier authenticator. With both credentials
        // null or empty, whatever default was set before stays in place.
        if ((httpUser != null && !httpUser.isEmpty()) || (httpPassword != null && httpPassword.length > 0)) {
            Authenticator.setDefault(new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    // Credentials go only to requests for the same URL as wsdlUrl, fragment
                    // ignored. Any other challenge gets the default answer, which is null.
                    if (wsdlUrl.sameFile(getRequestingURL())) {
                        // The anonymous class holds the caller's array, not a copy, so clearing it
                        // later changes what later challenges send.
                        return new PasswordAuthentication(httpUser, httpPassword);
                    }else {
                        return super.getPasswordAuthentication();
                    }
                }
            });
        }
        return new LbHubImportServiceService(wsdlUrl);
    }
}
