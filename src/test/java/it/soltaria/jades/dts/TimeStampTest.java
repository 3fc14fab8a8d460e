package it.soltaria.jades.dts;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.soltaria.jades.dts.tsd.TSDataGenerator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.Security;
import java.util.concurrent.atomic.AtomicReference;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.tsp.cms.CMSTimeStampedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import stubs.tsa.LocalTsa;

/** RFC 3161 and form-protocol clients, TSD and M7M against the local TSA. */
class TimeStampTest {

    static final byte[] DATA = "documento da marcare".getBytes(StandardCharsets.UTF_8);
    @TempDir static Path dir;
    static File doc;
    static LocalTsa tsa;

    @BeforeAll
    static void setUp() throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        doc = dir.resolve("doc.txt").toFile();
        Files.write(doc.toPath(), DATA);
        tsa = new LocalTsa("tsuser", "tspwd").start(0);
    }

    @AfterAll
    static void tearDown() {
        tsa.stop();
    }

    static TimeStampToken checked(Token t, String alg) throws Exception {
        TimeStampToken tst = t.getTimestampResponse().getTimeStampToken();
        tst.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(tsa.getCertificate()));
        assertArrayEquals(MessageDigest.getInstance(alg).digest(DATA), tst.getTimeStampInfo().getMessageImprintDigest());
        return tst;
    }

    @Test
    void rfcClientMainPrintsTokenForLocalTsa() throws Exception {
        System.setProperty("tsa.user", "tsuser");
        System.setProperty("tsa.password", "tspwd");
        System.setProperty("tsa.proxyHost", "");
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            RFCClient.main(new String[] { tsa.getRfcUrl(), doc.getPath() });
        } finally {
            System.setOut(old);
            System.clearProperty("tsa.user");
            System.clearProperty("tsa.password");
            System.clearProperty("tsa.proxyHost");
        }
        assertTrue(out.toString().contains("test completato") && out.toString().contains("Serial Number"), out.toString());
    }

    @Test
    void messageImprintUsesTheConfiguredDigest() throws Exception {
        TSServerCfg cfg = TimeStampTestSupport.tsServerCfg(tsa.getRfcUrl());
        assertEquals(NISTObjectIdentifiers.id_sha256,
                checked(TSClientFactory.createClient(cfg).getTSToken(doc.getPath()), "SHA-256").getTimeStampInfo().getMessageImprintAlgOID());
        cfg.setDigestAlgorithm("SHA-1");
        assertEquals(OIWObjectIdentifiers.idSHA1,
                checked(TSClientFactory.createClient(cfg).getTSToken(doc.getPath()), "SHA-1").getTimeStampInfo().getMessageImprintAlgOID());
    }

    @Test
    void formClientGetsVerifiesAndCountsTokens() throws Exception {
        Client client = new Client(tsa.getFormUrl(), "tsuser", "tspwd");
        Token t = client.getTSToken(doc.getPath());
        TimeStampToken tst = checked(t, "SHA-256");
        assertEquals(tst.getTimeStampInfo().getSerialNumber().longValue(), t.getSerialNumber());
        assertEquals(LocalTsa.TSA_NAME, t.getTsaName());
        byte[] hash = client.getHash(doc.getPath());
        client.verifyTSToken(t, hash);
        hash[0] ^= 1;
        assertThrows(TimeStampException.class, () -> client.verifyTSToken(t, hash));
        int[] count = client.countTSTokens();
        assertEquals(LocalTsa.TOKENS_BOUGHT, count[0]);
        assertEquals(LocalTsa.TOKENS_BOUGHT - tsa.getIssued(), count[1]);
        assertThrows(TimeStampException.class, () -> new Client(tsa.getFormUrl(), "tsuser", "wrong").getTSToken(doc.getPath()));
    }

    @Test
    void buildsTimeStampedData() throws Exception {
        TSServerCfg cfg = TimeStampTestSupport.tsServerCfg(tsa.getFormUrl());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new TSDataGenerator(cfg).generate(new ByteArrayInputStream(DATA), out);
        CMSTimeStampedData tsd = new CMSTimeStampedData(out.toByteArray());
        assertArrayEquals(DATA, tsd.getContent());
        TimeStampToken tst = tsd.getTimeStampTokens()[0];
        tst.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(tsa.getCertificate()));
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(DATA), tst.getTimeStampInfo().getMessageImprintDigest());
    }

    @Test
    void savesAndParsesMimeDocument() throws Exception {
        Token t = new RFCClient(tsa.getRfcUrl(), "tsuser", "tspwd").getTSToken(doc.getPath());
        File m7m = dir.resolve("doc.m7m").toFile();
        new MimeDocument(doc, "doc.txt", t).save(m7m.getPath());
        MimeDocument parsed = new MimeDocument(m7m);
        assertArrayEquals(DATA, parsed.getDocumentStream().readAllBytes());
        assertArrayEquals(t.getDigest(), parsed.getDigest());
        assertEquals(t.getUtcTime(), parsed.getToken().getUtcTime());
        assertArrayEquals(t.getDigest(), parsed.getToken().getDigest());
        checked(parsed.getToken(), "SHA-256");
        // a parsed M7M is written again as it was read
        File copy = dir.resolve("copy.m7m").toFile();
        parsed.save(copy.getPath());
        MimeDocument reparsed = new MimeDocument(copy);
        assertArrayEquals(DATA, reparsed.getDocumentStream().readAllBytes());
        assertEquals(t.getUtcTime(), reparsed.getToken().getUtcTime());
    }

    @Test
    void rfcClientRefusesARejectionOrATokenForAnotherHash() throws Exception {
        byte[] rejection = new TimeStampResponseGenerator(null, TSPAlgorithms.ALLOWED)
                .generateFailResponse(PKIStatus.REJECTION, PKIFailureInfo.badAlg, "algoritmo non accettato").getEncoded();
        byte[] otherHash = org.bouncycastle.util.encoders.Base64.decode(new RFCClient(tsa.getRfcUrl(), "tsuser", "tspwd").getTSToken(doc.getPath()).getEncoded());
        AtomicReference<byte[]> reply = new AtomicReference<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            ex.getRequestBody().readAllBytes();
            ex.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
            ex.sendResponseHeaders(200, reply.get().length);
            ex.getResponseBody().write(reply.get());
            ex.close();
        });
        server.start();
        try {
            RFCClient client = new RFCClient("http://127.0.0.1:" + server.getAddress().getPort() + "/", "tsuser", "tspwd");
            for (byte[] r : new byte[][] { rejection, otherHash }) {
                reply.set(r);
                assertThrows(TimeStampException.class, () -> client.getTSToken(new byte[32]));
            }
        } finally {
            server.stop(0);
        }
    }
}
