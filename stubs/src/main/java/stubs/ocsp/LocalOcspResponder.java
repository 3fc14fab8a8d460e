/*
 * Stand-in OCSP responder for 005's OCSPHandler, on a loopback port (path /ocsp; POST, or GET with
 * the request in the path). It answers for
 * the certificates of one issuer, signing with the issuer's key (BouncyCastle's
 * BasicOCSPRespBuilder): "good", unless the serial was revoked with revoke(); "unknown" for another
 * issuer.
 * Start: java -cp <classpath> stubs.ocsp.LocalOcspResponder [port] [folder]
 *   makes a CA plus a good and a revoked certificate whose AIA points here, writes ca.pem, good.pem
 *   and revoked.pem into the folder (default ./ocsp-standin) and serves until stopped.
 */
package stubs.ocsp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import stubs.pki.LocalPki;

public class LocalOcspResponder {

    private final X509Certificate issuer;
    private final PrivateKey issuerKey;
    private final Set<BigInteger> revoked = ConcurrentHashMap.newKeySet();
    private HttpServer server;

    public LocalOcspResponder(X509Certificate issuer, PrivateKey issuerKey) {
        this.issuer = issuer;
        this.issuerKey = issuerKey;
    }

    public void revoke(BigInteger serial) {
        revoked.add(serial);
    }

    public LocalOcspResponder start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ocsp", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/ocsp";
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] body;
        try {
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            if ("GET".equals(ex.getRequestMethod())) {
                // RFC 6960 GET: /ocsp/<URL-encoded base64 of the request>
                String path = ex.getRequestURI().getRawPath();
                in.write(Base64.getDecoder().decode(URLDecoder.decode(path.substring(path.indexOf("/ocsp/") + 6), StandardCharsets.US_ASCII)));
            } else {
                InputStream is = ex.getRequestBody();
                byte[] buf = new byte[4096];
                int n;
                while ((n = is.read(buf)) != -1) {
                    in.write(buf, 0, n);
                }
            }
            OCSPReq req = new OCSPReq(in.toByteArray());
            DigestCalculatorProvider dcp = new JcaDigestCalculatorProviderBuilder().build();
            X509CertificateHolder issuerHolder = new X509CertificateHolder(issuer.getEncoded());
            BasicOCSPRespBuilder b = new BasicOCSPRespBuilder(
                    new RespID(X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded())));
            for (Req r : req.getRequestList()) {
                CertificateID id = r.getCertID();
                CertificateStatus status;
                if (!id.matchesIssuer(issuerHolder, dcp)) {
                    status = new UnknownStatus();
                } else if (revoked.contains(id.getSerialNumber())) {
                    // The revocation time is the moment of each answer and the reason is always
                    // keyCompromise, since revoke() stores only the serial; an OCSP responder as
                    // RFC 6960 describes reports the fixed time at which the certificate was
                    // revoked.
                    status = new RevokedStatus(new Date(), CRLReason.keyCompromise);
                } else {
                    status = CertificateStatus.GOOD;
                }
                b.addResponse(id, status);
            }
            body = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
                    b.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey),
                            new X509CertificateHolder[] { issuerHolder }, new Date())).getEncoded();
        } catch (Exception e) {
            try {
                body = new OCSPRespBuilder().build(OCSPRespBuilder.MALFORMED_REQUEST, null).getEncoded();
            } catch (Exception e2) {
                throw new IOException(e2);
            }
        }
        ex.getResponseHeaders().set("Content-Type", "application/ocsp-response");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8319;
        File dir = new File(args.length > 1 ? args[1] : "ocsp-standin");
        dir.mkdirs();
        String url = "http://127.0.0.1:" + port + "/ocsp";
        KeyPair ca = LocalPki.rsa();
        X509Certificate caCert = LocalPki.issue("CN=Local CA,O=Stand-in,C=IT", ca.getPublic(), null, ca.getPrivate(),
                KeyUsage.keyCertSign | KeyUsage.cRLSign, null, null, 3650);
        KeyPair k = LocalPki.rsa();
        X509Certificate good = LocalPki.issue("CN=Good User,O=Stand-in,C=IT", k.getPublic(), caCert, ca.getPrivate(),
                KeyUsage.digitalSignature | KeyUsage.nonRepudiation, null, url, 365);
        X509Certificate bad = LocalPki.issue("CN=Revoked User,O=Stand-in,C=IT", k.getPublic(), caCert, ca.getPrivate(),
                KeyUsage.digitalSignature | KeyUsage.nonRepudiation, null, url, 365);
        LocalOcspResponder r = new LocalOcspResponder(caCert, ca.getPrivate()).start(port);
        r.revoke(bad.getSerialNumber());
        Files.write(new File(dir, "ca.pem").toPath(), LocalPki.pem(caCert).getBytes(StandardCharsets.US_ASCII));
        Files.write(new File(dir, "good.pem").toPath(), LocalPki.pem(good).getBytes(StandardCharsets.US_ASCII));
        Files.write(new File(dir, "revoked.pem").toPath(), LocalPki.pem(bad).getBytes(StandardCharsets.US_ASCII));
        System.out.println("OCSP responder: " + r.getUrl() + " (certificates in " + dir.getAbsolutePath() + ")");
    }
}
