/*
 * Stand-in time-stamp authority for the signing library (007 RFCClient and Client), on a loopback
 * port. It makes its own RSA key and TSA certificate (critical EKU timeStamping) and serves:
 *   /tsa  RFC 3161: POST application/timestamp-query -> application/timestamp-reply (DER), built by
 *         BouncyCastle's TimeStampResponseGenerator; HTTP Basic credentials are checked when set.
 *   /form the form protocol of 007's Client (fTIPO=HASH-MARCA | VERIFICAHASH-ESITO | CONTA-MARCA,
 *         fUSER, fPSW, fHASH hex, fMARCA): a token is the base64 of the DER TimeStampResp with
 *         content type application/timestamp-reply and headers ICTSA-UCTTime, ICTSA-SN, ICTSA-TSAName;
 *         errors answer "ERRNO=code" / "DESCR=text" lines as text/plain.
 * Start: java -cp <classpath> stubs.tsa.LocalTsa [port] [user] [password]
 */
package stubs.tsa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import stubs.pki.LocalPki;

public class LocalTsa {

    public static final String TSA_NAME = "CN=Local TSA,O=Stand-in,C=IT";
    /** Tokens a user may ask for in total (CONTA-MARCA). */
    public static final int TOKENS_BOUGHT = 1000;

    private final String user;
    private final String password;
    private final X509Certificate cert;
    private final TimeStampResponseGenerator respGen;
    private final AtomicLong serial = new AtomicLong();
    private HttpServer server;

    public LocalTsa(String user, String password) throws Exception {
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        this.user = user;
        this.password = password;
        KeyPair kp = LocalPki.rsa();
        cert = LocalPki.issue(TSA_NAME, kp.getPublic(), null, kp.getPrivate(),
                KeyUsage.digitalSignature | KeyUsage.nonRepudiation, KeyPurposeId.id_kp_timeStamping, null, 3650);
        TimeStampTokenGenerator tokenGen = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", kp.getPrivate(), cert),
                new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
                new ASN1ObjectIdentifier("1.3.6.1.4.1.99999.1.1"));
        tokenGen.addCertificates(new JcaCertStore(Arrays.asList(cert)));
        respGen = new TimeStampResponseGenerator(tokenGen, TSPAlgorithms.ALLOWED);
    }

    public LocalTsa start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/tsa", this::rfc);
        server.createContext("/form", this::form);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String getRfcUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/tsa";
    }

    public String getFormUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/form";
    }

    public X509Certificate getCertificate() {
        return cert;
    }

    /** Number of tokens issued so far. */
    public long getIssued() {
        return serial.get();
    }

    private TimeStampResponse stamp(TimeStampRequest req) throws Exception {
        return respGen.generate(req, BigInteger.valueOf(serial.incrementAndGet()), new Date());
    }

    private boolean allowed(String u, String p) {
        return user == null || (user.equals(u) && (password == null || password.equals(p)));
    }

    private void rfc(HttpExchange ex) throws IOException {
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String[] up = auth != null && auth.startsWith("Basic ")
                    ? new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2)
                    : new String[] { null, null };
            if (!allowed(up[0], up.length > 1 ? up[1] : null)) {
                // The 401 answer carries no WWW-Authenticate header, which HTTP requires with that
                // status, so a client that waits for a challenge before sending Basic credentials
                // gets no second try.
                reply(ex, 401, "text/plain", "unauthorized".getBytes(), null);
                return;
            }
            TimeStampRequest req = new TimeStampRequest(read(ex.getRequestBody()));
            reply(ex, 200, "application/timestamp-reply", stamp(req).getEncoded(), null);
        } catch (Exception e) {
            // A request that cannot be read gets HTTP 400 with the exception text as text/plain,
            // not the DER TimeStampResp with a rejection status that RFC 3161 describes for failed
            // requests.
            reply(ex, 400, "text/plain", String.valueOf(e).getBytes(), null);
        }
    }

    private void form(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<String, String>();
        for (String kv : new String(read(ex.getRequestBody()), StandardCharsets.US_ASCII).split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                p.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        }
        try {
            if (!allowed(p.get("fUSER"), p.get("fPSW"))) {
                text(ex, "ERRNO=10\r\nDESCR=utente non autorizzato\r\n");
                return;
            }
            String type = String.valueOf(p.get("fTIPO"));
            if (type.equals("HASH-MARCA")) {
                byte[] hash = hex(p.get("fHASH"));
                TimeStampRequestGenerator g = new TimeStampRequestGenerator();
                g.setCertReq(true);
                TimeStampResponse resp = stamp(g.generate(digestOid(hash.length), hash));
                TimeStampToken tst = resp.getTimeStampToken();
                Map<String, String> h = new HashMap<String, String>();
                h.put("ICTSA-UCTTime", utc(tst.getTimeStampInfo().getGenTime()));
                h.put("ICTSA-SN", tst.getTimeStampInfo().getSerialNumber().toString());
                h.put("ICTSA-TSAName", TSA_NAME);
                reply(ex, 200, "application/timestamp-reply",
                        Base64.getMimeEncoder().encode(resp.getEncoded()), h);
            } else if (type.equals("VERIFICAHASH-ESITO")) {
                TimeStampToken tst = new TimeStampResponse(Base64.getMimeDecoder().decode(p.get("fMARCA"))).getTimeStampToken();
                tst.validate(new JcaSimpleSignerInfoVerifierBuilder().build(cert));
                if (!Arrays.equals(tst.getTimeStampInfo().getMessageImprintDigest(), hex(p.get("fHASH")))) {
                    text(ex, "ERRNO=41\r\nDESCR=hash non corrispondente alla marca\r\n");
                    return;
                }
                text(ex, "UTCTime=" + utc(tst.getTimeStampInfo().getGenTime()) + "\r\nSN="
                        + tst.getTimeStampInfo().getSerialNumber() + "\r\nTSAName=" + TSA_NAME + "\r\n");
            } else if (type.equals("CONTA-MARCA")) {
                text(ex, "MSGNO=100\r\nDESCR=marche " + TOKENS_BOUGHT + " disponibili " + (TOKENS_BOUGHT - serial.get()) + "\r\n");
            } else {
                text(ex, "ERRNO=20\r\nDESCR=richiesta non valida: " + type + "\r\n");
            }
        } catch (Exception e) {
            text(ex, "ERRNO=40\r\nDESCR=" + e.getMessage() + "\r\n");
        }
    }

    private static ASN1ObjectIdentifier digestOid(int len) {
        switch (len) {
            case 20: return OIWObjectIdentifiers.idSHA1;
            case 48: return NISTObjectIdentifiers.id_sha384;
            case 64: return NISTObjectIdentifiers.id_sha512;
            default: return NISTObjectIdentifiers.id_sha256;
        }
    }

    private static String utc(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void text(HttpExchange ex, String body) throws IOException {
        reply(ex, 200, "text/plain", body.getBytes(StandardCharsets.US_ASCII), null);
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body, Map<String, String> headers) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                ex.getResponseHeaders().set(e.getKey(), e.getValue());
            }
        }
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8318;
        LocalTsa tsa = new LocalTsa(args.length > 1 ? args[1] : "user", args.length > 2 ? args[2] : "password").start(port);
        System.out.println("RFC 3161 TSA: " + tsa.getRfcUrl());
        System.out.println("Form TSA:     " + tsa.getFormUrl());
        System.out.print(LocalPki.pem(tsa.getCertificate()));
    }
}
