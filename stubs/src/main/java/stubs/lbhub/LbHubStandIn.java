/*
 * Stand-in for the LbHub signing service (the remote HSM behind 001's LbHubImportService web
 * service), on 127.0.0.1. A JAX-WS endpoint of the project's own it.soltaria.legalbus.wsimport
 * LbHubImportService interface, published on the JDK http server at
 *   http://127.0.0.1:<port>/lbhub/wsimportfast        (WSDL: the same address, also ?wsdl)
 * Both clients use that address: AxisSignRunnable (JAX-WS, MTOM) and SoapSignRunnable (plain SAAJ).
 * At start it makes one RSA key and a certificate (KeyUsage digitalSignature + nonRepudiation) for
 * its alias. executeProcess answers, by the id-processo attribute:
 *   WSRecuperoCertificatoSync   one document whose content is the certificate's PEM text;
 *   WSFirmaMultiAutomaticaSync  per document, RSA PKCS#1 v1.5 over DigestInfo(SHA-256, the 32 bytes
 *                               received), echoing its external-reference.
 * An unknown sign-alias, a wrong sign-pin (or none when signing) is refused: success=false with an
 * error. Used by the tests and, from main, for manual runs:
 *   java -cp <classpath> stubs.lbhub.LbHubStandIn [port] [alias] [pin]
 */
package stubs.lbhub;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.activation.DataHandler;
import javax.jws.WebService;
import javax.mail.util.ByteArrayDataSource;
import javax.xml.ws.Endpoint;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.KeyUsage;

import com.sun.net.httpserver.HttpServer;

import it.soltaria.legalbus.wsimport.Attribute;
import it.soltaria.legalbus.wsimport.CommandResponse;
import it.soltaria.legalbus.wsimport.Document;
import it.soltaria.legalbus.wsimport.Error;
import it.soltaria.legalbus.wsimport.LbHubImportService;
import it.soltaria.legalbus.wsimport.StatusResponse;
import stubs.pki.LocalPki;

@WebService(endpointInterface = "it.soltaria.legalbus.wsimport.LbHubImportService",
        targetNamespace = "http://www.soltaria.it/legalbus/wsimport",
        serviceName = "LbHubImportServiceService", portName = "LbHubImportServicePort")
public class LbHubStandIn implements LbHubImportService, AutoCloseable {

    public static final String PATH = "/lbhub/wsimportfast";

    private final String alias;
    private final String pin;
    private final KeyPair keyPair;
    private final X509Certificate certificate;
    private HttpServer server;
    private ExecutorService executor;
    private Endpoint endpoint;

    public LbHubStandIn(String alias, String pin) throws Exception {
        this.alias = alias;
        this.pin = pin;
        keyPair = LocalPki.rsa();
        certificate = LocalPki.issue("CN=" + alias + ",O=Stand-in,C=IT", keyPair.getPublic(), null,
                keyPair.getPrivate(), KeyUsage.digitalSignature | KeyUsage.nonRepudiation, null, null, 3650);
    }

    /** Port 0 picks a free port. Returns the service address (also the WSDL location). */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        endpoint = Endpoint.create(this);
        endpoint.publish(server.createContext(PATH));
        server.start();
        return getAddress();
    }

    public String getAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    @Override
    public void close() {
        endpoint.stop();
        server.stop(0);
        executor.shutdownNow();
    }

    @Override
    public StatusResponse executeProcess(List<Attribute> commonAttribute, List<Document> document) {
        Map<String, String> attrs = new HashMap<>();
        for (Attribute a : commonAttribute) {
            attrs.put(a.getName(), a.getValue());
        }
        StatusResponse resp = new StatusResponse();
        String process = attrs.get("id-processo");
        boolean signing = "WSFirmaMultiAutomaticaSync".equals(process);
        if (!alias.equals(attrs.get("sign-alias"))) {
            return refuse(resp, "20", "Alias di firma sconosciuto: " + attrs.get("sign-alias"));
        }
        if ((signing || attrs.containsKey("sign-pin")) && !pin.equals(attrs.get("sign-pin"))) {
            return refuse(resp, "21", "PIN errato per l'alias " + alias);
        }
        try {
            if ("WSRecuperoCertificatoSync".equals(process)) {
                resp.getDocument().add(document(alias + ".pem", LocalPki.pem(certificate).getBytes(StandardCharsets.US_ASCII), null));
            } else if (signing) {
                for (Document in : document) {
                    byte[] hash = read(in.getContent());
                    if (hash.length != 32) {
                        Error e = new Error();
                        e.setDocumentRef(in.getExternalRef());
                        e.setErrorCode("30");
                        e.setErrorMessage("Hash SHA-256 atteso (32 byte), ricevuti " + hash.length);
                        resp.getError().add(e);
                        continue;
                    }
                    Signature rsa = Signature.getInstance("NONEwithRSA");
                    rsa.initSign(keyPair.getPrivate());
                    rsa.update(new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE), hash)
                            .getEncoded(ASN1Encoding.DER));
                    resp.getDocument().add(document(in.getName(), rsa.sign(), in.getExternalRef()));
                }
            } else {
                return refuse(resp, "10", "Processo non gestito: " + process);
            }
        } catch (Exception ex) {
            return refuse(resp, "99", ex.toString());
        }
        resp.setSuccess(true);
        return resp;
    }

    @Override
    public CommandResponse executeCommand(List<Attribute> commandAttribute) {
        CommandResponse resp = new CommandResponse();
        Error e = new Error();
        e.setErrorCode("10");
        e.setErrorMessage("Comando non gestito");
        resp.getError().add(e);
        return resp;
    }

    private static StatusResponse refuse(StatusResponse resp, String code, String message) {
        Error e = new Error();
        e.setErrorCode(code);
        e.setErrorMessage(message);
        resp.getError().add(e);
        resp.setSuccess(false);
        return resp;
    }

    /** Content goes out through a DataSource: a DataHandler over a bare byte[] is sent empty. */
    private static Document document(String name, byte[] content, String externalRef) {
        Document d = new Document();
        d.setName(name);
        d.setContent(new DataHandler(new ByteArrayDataSource(content, "application/octet-stream")));
        if (externalRef != null) {
            d.setExternalRef(externalRef);
        }
        return d;
    }

    private static byte[] read(DataHandler dh) throws IOException {
        if (dh == null) {
            return new byte[0];
        }
        try (InputStream in = dh.getInputStream()) {
            return in.readAllBytes();
        }
    }

    public static void main(String... args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        LbHubStandIn service = new LbHubStandIn(args.length > 1 ? args[1] : "A", args.length > 2 ? args[2] : "P");
        System.out.println("LbHub stand-in: " + service.start(port) + " (alias " + service.alias + ")");
        System.out.print(LocalPki.pem(service.certificate));
    }
}
