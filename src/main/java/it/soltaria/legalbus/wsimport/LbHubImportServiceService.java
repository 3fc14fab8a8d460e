package it.soltaria.legalbus.wsimport;

import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceFeature;

/**
 * Interface:
 * Servizio per poter importare i lotti o i ticket in modalit√† &quot;fast&quot; utilizzando i webservices più comuni e rapidi. Nel caso di autenticazione attraverso certificati dovrà essere passato il certificato corrispondente nell&#x27;header HTTP come Additional Header. L&#x27;header HTTP dovrà avere il nome BinarySecurityToken con valore il certificato codificato in base64 (oppure OtpSecurityToken con lo user mode impostato su direct). Nel caso di autenticazione attraverso OTP il BinarySecurityToken (o l&#x27;OtpSecurityToken) dovrà contenere il numero OTP utilizzato per l&#x27;autenticazione.
 *
 *
 *
 */
@WebServiceClient(name = "LbHubImportServiceService", targetNamespace = "http://www.soltaria.it/legalbus/wsimport",
        wsdlLocation = "wsimportfast.xml")
public class LbHubImportServiceService extends Service {

    /**
     * Default location for the constructors without a URL. Each init call replaces it for all
     * later instances.
     */
    private static URL WSDL_LOCATION;

    private static QName SERVICE = new QName("http://www.soltaria.it/legalbus/wsimport", "LbHubImportServiceService");


    /**
     * @param wsdlUrl   link al descrittore del servizio WS
     * @param httpUser  nome utente basic authentication
     * @param httpPassword    password in array di char basic authentication
     */
    protected static final void init(URL wsdlUrl, String httpUser, char[] httpPassword) {
        // Same rule as in LbHubImportServiceFactory: any non-empty credential installs a JVM-wide
        // authenticator that answers only for requests to wsdlUrl.
        if ((httpUser != null && !httpUser.isEmpty()) || (httpPassword != null && httpPassword.length > 0)) {
            Authenticator.setDefault(new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    if (wsdlUrl.sameFile(getRequestingURL())) {
                        return new PasswordAuthentication(httpUser, httpPassword);
                    }else {
                        return super.getPasswordAuthentication();
                    }
                }
            });
        }
        // Clearing EXCEPTION lets a later no-argument constructor use this URL instead of failing.
        WSDL_LOCATION = wsdlUrl;
        EXCEPTION = null;
    }


    static {
        // Runs once, on first use of the class. A malformed URL is not rethrown here, which would
        // make the class fail to load. It is kept in EXCEPTION and thrown only by constructors
        // relying on the default location.
        try {
            WSDL_LOCATION = new URL("https://legalbuscl.soltaria.it/lbhubngint/wsimportfast");
            EXCEPTION = null;
            init(WSDL_LOCATION, "example-user", "<password>".toCharArray());
        } catch (MalformedURLException e) {
            WSDL_LOCATION = null;
            EXCEPTION = new WebServiceException(e);
        }

    }

    /**
     * Uses the default location. It throws the stored WebServiceException if that URL could not be
     * built.
     */
    public LbHubImportServiceService() {
        super(__getWsdlLocation(), SERVICE);
    }

    public LbHubImportServiceService(WebServiceFeature... features) {
        super(__getWsdlLocation(), SERVICE, features);
    }

    /**
     * Constructors taking a URL bypass __getWsdlLocation, so a stored EXCEPTION never affects
     * them.
     */
    public LbHubImportServiceService(URL wsdlLocation) {
        super(wsdlLocation, SERVICE);
    }

    public LbHubImportServiceService(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, SERVICE, features);
    }

    public LbHubImportServiceService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public LbHubImportServiceService(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * @return returns LbHubImportService
     */
    @WebEndpoint(name = "LbHubImportServicePort")
    public LbHubImportService getLbHubImportServicePort() {
        // The port QName must match a port declared in the WSDL, or getPort fails.
        return super.getPort(new QName("http://www.soltaria.it/legalbus/wsimport", "LbHubImportServicePort"), LbHubImportService.class);
    }

    /**
     * @param features A list of {@link  WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return returns LbHubImportService
     */
    @WebEndpoint(name = "LbHubImportServicePort")
    public LbHubImportService getLbHubImportServicePort(WebServiceFeature... features) {
        return super.getPort(new QName("http://www.soltaria.it/legalbus/wsimport", "LbHubImportServicePort"), LbHubImportService.class, features);
    }
    /**
     * Declared after the static block but with no initializer, so the value assigned there is not
     * reset when this declaration is reached.
     */
    private static WebServiceException EXCEPTION;

    private static URL __getWsdlLocation() {
        if (EXCEPTION != null) {
            throw EXCEPTION;
        }
        return WSDL_LOCATION;
    }

}
