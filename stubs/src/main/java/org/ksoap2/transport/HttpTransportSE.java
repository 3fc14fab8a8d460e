// Stand-in for the ksoap2 library (org.ksoap2), which no registry serves: only what the project calls.
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Stand-in for the ksoap2 library's HTTP transport (not served by any registry): posts the
 * envelope to the URL with a SOAPAction header and parses the reply into the envelope. With debug
 * set, the request and reply texts are kept in requestDump and responseDump.
 */
public class HttpTransportSE {

	public boolean debug;
	public String requestDump;
	public String responseDump;
	protected final String url;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws HttpResponseException, IOException, XmlPullParserException {
		post(soapAction, envelope, null);
	}

	/** @return the reply's HTTP headers as "Name: value" strings; the request headers given are not sent */
	public List call(String soapAction, SoapEnvelope envelope, List headers) throws HttpResponseException, IOException, XmlPullParserException {
		return post(soapAction, envelope, null);
	}

	/** As call(String, SoapEnvelope, List), also writing the reply to outputFile when it is not null. */
	public List call(String soapAction, SoapEnvelope envelope, List headers, File outputFile) throws HttpResponseException, IOException, XmlPullParserException {
		return post(soapAction, envelope, outputFile);
	}

	private List<String> post(String soapAction, SoapEnvelope envelope, File outputFile) throws IOException, XmlPullParserException {
		String request = envelope.write();
		requestDump = debug ? request : null;
		responseDump = null;
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
		connection.setRequestProperty("SOAPAction", soapAction);
		byte[] requestBytes = request.getBytes(StandardCharsets.UTF_8);
		connection.setFixedLengthStreamingMode(requestBytes.length);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(requestBytes);
		}
		int status = connection.getResponseCode();
		List<String> replyHeaders = new ArrayList<>();
		for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
			if (header.getKey() != null) {
				replyHeaders.add(header.getKey() + ": " + String.join(",", header.getValue()));
			}
		}
		byte[] reply;
		try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			reply = in == null ? new byte[0] : in.readAllBytes();
		} finally {
			connection.disconnect();
		}
		if (debug) {
			responseDump = new String(reply, StandardCharsets.UTF_8);
		}
		if (outputFile != null) {
			Files.write(outputFile.toPath(), reply);
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			envelope.parse(factory.newDocumentBuilder().parse(new ByteArrayInputStream(reply)).getDocumentElement());
		} catch (SAXException | XmlPullParserException | javax.xml.parsers.ParserConfigurationException e) {
			if (status != HttpURLConnection.HTTP_OK) {
				throw new HttpResponseException("HTTP request failed", status);
			}
			throw new XmlPullParserException("unreadable SOAP reply: " + e.getMessage());
		}
		return replyHeaders;
	}
}
