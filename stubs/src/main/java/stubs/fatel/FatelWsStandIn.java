/*
 * Stand-in for the DH archive web service (SOAP 1.1, RPC/encoded), on 127.0.0.1. It answers the
 * operations the transfer engine calls: getHub, connect, disconnect, sendDocumentFP,
 * sendDocumentsFP, sendDocumentAsync, sendDocumentsAsync and getEsitoImport, in the namespace the
 * client sends. Each reply is a return element with code/message/response/token (code 100 for an
 * unknown token). Blocks of a file are joined per token and file name and, at the last block,
 * checked against the SHA-256 sent with it; whole files are stored in storageDir/<user>/. The
 * import outcome of a file is built from what was stored. Used by the tests and, from main, for
 * manual runs:
 *   main(port, storageDir, user=password...)
 */
package stubs.fatel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class FatelWsStandIn implements AutoCloseable {

	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	private static final int TOKEN_UNKNOWN = 100;
	private static final int BAD_LOGIN = 10;

	private final HttpServer server;
	private final Path storageDir;
	private final Map<String, String> users;
	/** token → user */
	private final Map<String, String> tokens = new HashMap<>();
	/** token + "/" + fileName → blocks received so far */
	private final Map<String, ByteArrayOutputStream> uploads = new HashMap<>();

	/** Port 0 picks a free port, see {@link #getPort()}. users: user name → password. */
	public FatelWsStandIn(int port, Path storageDir, Map<String, String> users) throws IOException {
		this.storageDir = storageDir;
		this.users = users;
		Files.createDirectories(storageDir);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The URL to give the client as ws_url. */
	public String getUrl() {
		return "http://127.0.0.1:" + getPort() + "/services/hub";
	}

	@Override
	public void close() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String reply;
		int status = 200;
		try (InputStream in = exchange.getRequestBody()) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Element envelope = factory.newDocumentBuilder().parse(in).getDocumentElement();
			Element operation = firstElement(firstElement(envelope, "Body"), null);
			reply = answer(operation);
		} catch (Exception e) {
			status = 500;
			reply = envelope("<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>" + escape(String.valueOf(e.getMessage()))
					+ "</faultstring></soapenv:Fault>");
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String answer(Element operation) throws Exception {
		String op = operation.getLocalName();
		String ns = operation.getNamespaceURI();
		switch (op) {
		case "getHub":
		case "connect": {
			String user = text(operation, "userName");
			if (user == null || !users.containsKey(user) || !users.get(user).equals(text(operation, "password"))) {
				return reply(ns, op, BAD_LOGIN, "Credenziali non valide", "", "");
			}
			if (op.equals("getHub")) {
				return reply(ns, op, 0, "OK", "<hub><url>http://127.0.0.1:" + getPort() + "</url></hub>", "");
			}
			String token = UUID.randomUUID().toString();
			tokens.put(token, user);
			return reply(ns, op, 0, "OK", "", token);
		}
		case "disconnect":
		case "sendDocumentFP":
		case "sendDocumentAsync":
		case "sendDocumentsFP":
		case "sendDocumentsAsync":
		case "getEsitoImport":
			break;
		default:
			throw new IllegalArgumentException("operazione sconosciuta: " + op);
		}
		String token = text(operation, "token");
		String user = token == null ? null : tokens.get(token);
		if (user == null) {
			return reply(ns, op, TOKEN_UNKNOWN, "Token scaduto o sconosciuto", "", "");
		}
		if (op.equals("disconnect")) {
			tokens.remove(token);
			uploads.keySet().removeIf(k -> k.startsWith(token + "/"));
			return reply(ns, op, 0, "OK", "", "");
		}
		String fileName = Paths.get(text(operation, "fileName")).getFileName().toString();
		Path userDir = storageDir.resolve(user);
		if (op.equals("getEsitoImport")) {
			return reply(ns, op, 0, "OK", outcome(userDir.resolve(fileName)), token);
		}
		ByteArrayOutputStream upload = uploads.computeIfAbsent(token + "/" + fileName, k -> new ByteArrayOutputStream());
		upload.write(bytes(operation, "file"));
		if (!Boolean.parseBoolean(text(operation, "isLast"))) {
			return reply(ns, op, 0, "OK", "", token);
		}
		uploads.remove(token + "/" + fileName);
		byte[] file = upload.toByteArray();
		byte[] descriptor = bytes(operation, "descriptor");
		String error = null;
		if (!Arrays.equals(sha256(file), bytes(operation, "hashFile"))) {
			error = "SHA-256 del file non corrispondente";
		} else if (op.startsWith("sendDocument") && !op.startsWith("sendDocuments")
				&& (descriptor.length == 0 || !Arrays.equals(sha256(descriptor), bytes(operation, "hashDescriptor")))) {
			error = "descrittore mancante o SHA-256 del descrittore non corrispondente";
		} else {
			Files.createDirectories(userDir);
			Files.write(userDir.resolve(fileName), file);
			if (descriptor.length > 0) {
				Files.write(userDir.resolve(fileName + ".descriptor"), descriptor);
			}
		}
		return reply(ns, op, 0, "OK", "<risultato><esito>" + (error == null ? "OK" : "KO") + "</esito><errore>"
				+ (error == null ? "" : error) + "</errore></risultato>", token);
	}

	/** The import outcome of a stored file: one documento for it, or one per entry of a zip. */
	private String outcome(Path file) throws IOException {
		String now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
		StringBuilder sb = new StringBuilder("<esitoImport><dataImportazione>").append(now).append("</dataImportazione>");
		if (!Files.isRegularFile(file)) {
			sb.append(documento(file.getFileName().toString(), "File non ricevuto dal servizio", "E404"));
		} else if (file.getFileName().toString().toLowerCase().endsWith(".zip")) {
			try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(file))) {
				for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
					if (!entry.isDirectory() && !entry.getName().endsWith(".descriptor")) {
						sb.append(check(Paths.get(entry.getName()).getFileName().toString(), zip.readAllBytes()));
					}
				}
			}
		} else {
			sb.append(check(file.getFileName().toString(), Files.readAllBytes(file)));
		}
		return sb.append("</esitoImport>").toString();
	}

	/** An XML invoice must be well formed, a signed one must not be empty. */
	private static String check(String name, byte[] content) {
		if (content.length == 0) {
			return documento(name, "Documento vuoto", "E001");
		}
		if (name.toLowerCase().endsWith(".xml")) {
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				DocumentBuilder builder = factory.newDocumentBuilder();
				builder.setErrorHandler(new DefaultHandler());
				builder.parse(new ByteArrayInputStream(content));
			} catch (Exception e) {
				return documento(name, "XML non valido: " + e.getMessage(), "E002");
			}
		}
		return documento(name, null, null);
	}

	private static String documento(String name, String error, String code) {
		return "<documento><nome>" + escape(name) + "</nome><esito>" + (error == null ? "OK" : "KO") + "</esito><descrizione>"
				+ escape(error == null ? "Documento importato" : error) + "</descrizione><codiceErrore>" + (code == null ? "" : code)
				+ "</codiceErrore></documento>";
	}

	private static String reply(String ns, String op, int code, String message, String response, String token) {
		return envelope("<ns1:" + op + "Response xmlns:ns1=\"" + escape(ns) + "\" soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
				+ "<" + op + "Return xsi:type=\"ns1:FatelwV1Return\">"
				+ "<code xsi:type=\"xsd:int\">" + code + "</code>"
				+ "<message xsi:type=\"xsd:string\">" + escape(message) + "</message>"
				+ "<response xsi:type=\"xsd:string\">" + escape(response) + "</response>"
				+ "<token xsi:type=\"xsd:string\">" + escape(token) + "</token>"
				+ "</" + op + "Return></ns1:" + op + "Response>");
	}

	private static String envelope(String body) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"" + ENV
				+ "\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"" + XSI + "\"><soapenv:Body>" + body
				+ "</soapenv:Body></soapenv:Envelope>";
	}

	/** The text of a parameter, or null when it is missing or nil. */
	private static String text(Element operation, String name) {
		Element e = firstElement(operation, name);
		if (e == null || "true".equals(e.getAttributeNS(XSI, "null")) || "true".equals(e.getAttributeNS(XSI, "nil"))) {
			return null;
		}
		return e.getTextContent();
	}

	/** A base64 parameter; empty when it is missing or nil. */
	private static byte[] bytes(Element operation, String name) {
		String text = text(operation, name);
		return text == null ? new byte[0] : Base64.getMimeDecoder().decode(text);
	}

	private static Element firstElement(Element parent, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
				return (Element) n;
			}
		}
		return null;
	}

	private static byte[] sha256(byte[] data) throws NoSuchAlgorithmException {
		return MessageDigest.getInstance("SHA-256").digest(data);
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public static void main(String[] args) throws IOException {
		Map<String, String> users = new HashMap<>();
		for (int i = 2; i < args.length; i++) {
			users.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
		}
		FatelWsStandIn standIn = new FatelWsStandIn(Integer.parseInt(args[0]), Paths.get(args[1]), users);
		System.out.println("Fatel WS stand-in on " + standIn.getUrl() + ", files in " + args[1]);
	}
}
