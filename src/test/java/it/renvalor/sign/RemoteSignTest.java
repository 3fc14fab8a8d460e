package it.renvalor.sign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

import com.sun.net.httpserver.HttpServer;

import stubs.lbhub.LbHubStandIn;
import stubs.pki.LocalPki;

/**
 * Remote signing against the local stand-in of the LbHub signing service (and the PKBox
 * replacement), each signed file checked with PDFBox and BouncyCastle.
 */
public class RemoteSignTest {

	@TempDir
	static Path tmp;
	static LbHubStandIn service;
	static String address;

	@BeforeAll
	static void start() throws Exception {
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
		service = new LbHubStandIn("A", "P");
		address = service.start(0);
	}

	@AfterAll
	static void stop() {
		service.close();
	}

	public static Path pdf(Path file) throws IOException {
		Files.createDirectories(file.getParent());
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage());
			doc.save(file.toFile());
		}
		return file;
	}

	static Path folder(String name, String... files) throws IOException {
		Path dir = Files.createDirectories(tmp.resolve(name));
		for (String f : files) {
			if (f.endsWith(".pdf")) {
				pdf(dir.resolve(f));
			} else {
				Files.writeString(dir.resolve(f), "<doc>" + f + "</doc>");
			}
		}
		return dir;
	}

	/** A PAdES file's CMS over its byte range, or a p7m, verifies against cert; the p7m holds the original. */
	public static void assertVerifies(Path signed, X509Certificate cert) throws Exception {
		byte[] bytes = Files.readAllBytes(signed);
		CMSSignedData cms;
		if (signed.toString().endsWith(".pdf")) {
			try (PDDocument doc = PDDocument.load(bytes)) {
				PDSignature sig = doc.getLastSignatureDictionary();
				assertEquals(PDSignature.SUBFILTER_ETSI_CADES_DETACHED.getName(), sig.getSubFilter());
				cms = new CMSSignedData(new CMSProcessableByteArray(sig.getSignedContent(bytes)), sig.getContents(bytes));
			}
		} else {
			cms = new CMSSignedData(bytes);
			assertTrue(cms.getSignedContent() != null);
		}
		for (Object si : cms.getSignerInfos().getSigners()) {
			assertTrue(((SignerInformation) si).verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(cert)), signed.toString());
			assertTrue(cms.getCertificates().getMatches(((SignerInformation) si).getSID()).contains(new X509CertificateHolder(cert.getEncoded())));
		}
	}

	static Set<String> names(Path dir) throws IOException {
		try (Stream<Path> s = Files.list(dir)) {
			return s.map(p -> p.getFileName().toString()).collect(Collectors.toSet());
		}
	}

	static Map<String, File> inputs(Path dir, String... files) {
		Map<String, File> m = new HashMap<>();
		for (int i = 0; i < files.length; i++) {
			m.put(String.valueOf(i + 1), dir.resolve(files[i]).toFile());
		}
		return m;
	}

	@Test
	void parallelSignSignsFolderAndCachesCertificate() throws Exception {
		// an alias of its own: the certificate of an alias already used in this JVM is kept in memory
		try (LbHubStandIn hub = new LbHubStandIn("J", "P")) {
			Path dir = folder("job1", "a.pdf", "b.pdf", "c.xml", "d.xml");

			ParallelSign.main(dir.toString(), "-alias", "J", "-pin", "P", "-hsmHost", hub.start(0));

			Path out = dir.resolve("ASYNC_SIGNED");
			assertEquals(Set.of("a.sign.pdf", "b.sign.pdf", "c.xml.p7m", "d.xml.p7m"), names(out));
			for (String f : names(out)) {
				assertVerifies(out.resolve(f), hub.getCertificate());
			}
			assertEquals(hub.getCertificate(), CertificateFactory.getInstance("X.509")
					.generateCertificate(Files.newInputStream(dir.resolve("certs/J.pem"))));

			// A folder that does not exist ends the run with a message.
			ParallelSign.main(dir.resolve("missing").toString(), "-alias", "J", "-pin", "P");
		}
	}

	@Test
	void moreFilesThanTheBlockRunOnThePool() throws Exception {
		Path dir = folder("pool", "a.pdf", "b.pdf", "c.xml", "d.xml", "e.xml");
		ParallelSign signer = new ParallelSign("A", "P", "ACME", address, dir.resolve("out").toFile(), dir.resolve("certs").toFile());
		signer.setRangeLimit(2);

		Map<String, String> esiti = signer.signDocuments(inputs(dir, "a.pdf", "b.pdf", "c.xml", "d.xml", "e.xml"));

		assertEquals(Map.of("1", "OK", "2", "OK", "3", "OK", "4", "OK", "5", "OK"), esiti);
		assertEquals(5, names(dir.resolve("out")).size());
	}

	@Test
	void wrongPinGivesKoForEachFile() throws Exception {
		Path dir = folder("wrongpin", "a.pdf", "c.xml");
		ParallelSign signer = new ParallelSign("A", "wrong", "ACME", address, dir.resolve("out").toFile(), dir.resolve("certs").toFile());

		Map<String, String> esiti = signer.signDocuments(inputs(dir, "a.pdf", "c.xml"));

		assertEquals(Set.of("1", "2"), esiti.keySet());
		assertTrue(esiti.values().stream().allMatch(e -> e.startsWith("KO|")), esiti.toString());
	}

	@Test
	void expiredCachedCertificateIsFetchedAgain() throws Exception {
		try (LbHubStandIn other = new LbHubStandIn("B", "P")) {
			String url = other.start(0);
			Path dir = folder("cache", "c.xml");
			KeyPair kp = LocalPki.rsa();
			X509Certificate expired = LocalPki.issue("CN=B", kp.getPublic(), null, kp.getPrivate(), 0xC0, null, null, -1);
			Files.createDirectories(dir.resolve("certs"));
			Files.writeString(dir.resolve("certs/B.pem"), LocalPki.pem(expired));

			AxisSignRunnable task = new AxisSignRunnable("B", "P", "ACME", url, inputs(dir, "c.xml"), dir.resolve("out").toFile(), dir.resolve("certs").toFile());
			task.run();

			assertEquals("OK", task.getEsito("1"));
			assertEquals(LocalPki.pem(other.getCertificate()), Files.readString(dir.resolve("certs/B.pem")));
			assertVerifies(task.getOutFile("1").toPath(), other.getCertificate());
		}
	}

	@Test
	void soapSignRunnableSignsPdfAndOtherFile() throws Exception {
		Path dir = folder("soap", "a.pdf", "c.xml");
		File out = dir.resolve("out").toFile();
		out.mkdirs();

		SoapSignRunnable multi = new SoapSignRunnable("A", "P", "ACME", address, "", "", inputs(dir, "a.pdf"), out, dir.resolve("certs").toFile());
		multi.run();
		SoapSignRunnable single = new SoapSignRunnable("A", "P", "ACME", address, "", "", dir.resolve("c.xml").toFile(), out, dir.resolve("certs").toFile(), "9");
		single.run();

		assertEquals("OK", multi.getEsito("1"));
		assertEquals("OK", single.getEsito("9"));
		assertEquals(List.of("a.sign.pdf", "c.xml.p7m"), List.of(multi.getOutFile("1").getName(), single.getOutFile("9").getName()));
		assertVerifies(multi.getOutFile("1").toPath(), service.getCertificate());
		assertVerifies(single.getOutFile("9").toPath(), service.getCertificate());
	}

	@Test
	void soapSignRunnableGivesKoForADocumentWithoutContent() throws Exception {
		Path dir = folder("nocontent", "c.xml", "d.xml");
		KeyPair kp = LocalPki.rsa();
		String pem = LocalPki.pem(LocalPki.issue("CN=N", kp.getPublic(), null, kp.getPrivate(), 0xC0, null, null, 30));
		// a service that gives the certificate (or a document without it), then answers the signing with a failed
		// document: its reference, no content
		AtomicBoolean withCertificate = new AtomicBoolean();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			boolean cert = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).contains("WSRecuperoCertificatoSync");
			byte[] reply = ("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>"
					+ "<w:executeProcessResponse xmlns:w=\"http://www.soltaria.it/legalbus/wsimport\"><w:success>true</w:success><w:document>"
					+ (cert && withCertificate.get() ? "<w:content>" + Base64.getEncoder().encodeToString(pem.getBytes(StandardCharsets.US_ASCII)) + "</w:content>"
							: cert ? "" : "<w:attribute w:name=\"external-reference\" w:value=\"external_ref_1\"/>")
					+ "</w:document></w:executeProcessResponse></S:Body></S:Envelope>").getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			ex.sendResponseHeaders(200, reply.length);
			ex.getResponseBody().write(reply);
			ex.close();
		});
		server.start();
		try {
			SoapSignRunnable noCertificate = new SoapSignRunnable("E", "P", "ACME", "http://127.0.0.1:" + server.getAddress().getPort() + "/",
					"", "", inputs(dir, "c.xml"), dir.resolve("out").toFile(), dir.resolve("certs").toFile());
			noCertificate.run();
			assertTrue(noCertificate.getEsito("1").startsWith("KO|"));
			withCertificate.set(true);
			SoapSignRunnable task = new SoapSignRunnable("N", "P", "ACME", "http://127.0.0.1:" + server.getAddress().getPort() + "/",
					"", "", inputs(dir, "c.xml", "d.xml"), dir.resolve("out").toFile(), dir.resolve("certs").toFile());
			task.run();
			assertTrue(task.getEsito("1").startsWith("KO|"), task.getEsiti().toString());
			assertEquals("KO|Errore generico", task.getEsito("2"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void aSignedFileThatCannotBeWrittenIsKo() throws Exception {
		Path dir = folder("unwritable", "c.xml");
		// a folder stands where the signed file goes
		Files.createDirectories(dir.resolve("out/c.xml.p7m"));
		AxisSignRunnable axis = new AxisSignRunnable("A", "P", "ACME", address, inputs(dir, "c.xml"), dir.resolve("out").toFile(), dir.resolve("certs").toFile());
		axis.run();
		SoapSignRunnable soap = new SoapSignRunnable("A", "P", "ACME", address, "", "", inputs(dir, "c.xml"), dir.resolve("out").toFile(), dir.resolve("certs").toFile());
		soap.run();
		assertTrue(axis.getEsito("1").startsWith("KO|") && soap.getEsito("1").startsWith("KO|"), axis.getEsiti() + " " + soap.getEsiti());
	}

	@Test
	void pkBoxSignRunnableSignsPdfXmlAndOtherFile() throws Exception {
		Path dir = folder("pkbox", "a.pdf", "c.xml", "s.xsd");
		KeyPair kp = LocalPki.rsa();
		X509Certificate cert = LocalPki.issue("CN=Box", kp.getPublic(), null, kp.getPrivate(), 0xC0, null, null, 30);
		LocalPki.writeP12(dir.resolve("box.p12").toString(), "A", "P", kp.getPrivate(), cert);
		File out = Files.createDirectories(dir.resolve("out")).toFile();

		PKBoxSignRunnable task = new PKBoxSignRunnable("A", "P", "ACME", dir.resolve("box.p12").toString(), inputs(dir, "a.pdf", "c.xml", "s.xsd"), out);
		task.run();
		PKBoxSignRunnable wrongPin = new PKBoxSignRunnable("A", "X", "ACME", dir.resolve("box.p12").toString(), inputs(dir, "c.xml"),
				Files.createDirectories(dir.resolve("ko")).toFile());
		wrongPin.run();

		assertEquals(Map.of("1", "OK", "2", "OK", "3", "OK"), task.getEsiti());
		assertTrue(wrongPin.getEsito("1").startsWith("KO|") && wrongPin.getEsito("1").contains("InvalidPinException"));
		assertEquals(List.of("a.sign.pdf", "c.xml.p7m", "s.sign.xsd"), List.of(task.getOutFile("1").getName(), task.getOutFile("2").getName(), task.getOutFile("3").getName()));
		assertVerifies(task.getOutFile("1").toPath(), cert);
		assertVerifies(task.getOutFile("2").toPath(), cert);
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document xml = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(Files.readAllBytes(task.getOutFile("3").toPath())));
		DOMValidateContext ctx = new DOMValidateContext(cert.getPublicKey(), xml.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
		assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx).validate(ctx));
	}

	@Test
	void signModeFollowsFileType() {
		assertEquals(SignMode.PAdES, SignMode.inferSignMode(Path.of("a.pdf")));
		assertEquals(SignMode.CAdES, SignMode.inferSignMode(Path.of("a.xml")));
		assertEquals(SignMode.XAdES, SignMode.inferSignMode(Path.of("a.xsd")));
		assertEquals(SignMode.CAdES, SignMode.inferSignMode(Path.of("a.txt")));
		assertEquals(SignMode.CAdES, SignMode.inferSignMode(Path.of("noext")));
	}
}
