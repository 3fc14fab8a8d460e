package it.soltaria.firma.apps.remoteclient.common.util;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Legge l'esito XML del verificatore: un elemento (la radice, oppure ogni elemento
 * <code>file</code> se presenti) per file verificato, con i suoi elementi
 * <code>&lt;signer cadesCompliant="true|false"&gt;</code>. Un attributo <code>type</code>
 * diverso da "PKCS7" sull'elemento indica un file che non e' una busta PKCS#7.
 */
public class ParserEsito {

	private final String xml;
	private final List<SignedFileDetail> verifiedFileList = new ArrayList<SignedFileDetail>();

	public ParserEsito(String xml) {
		this.xml = xml;
	}

	public void parseContent() throws Exception {
		verifiedFileList.clear();
		Document doc = newDocumentBuilderFactory().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		NodeList files = doc.getElementsByTagName("file");
		if (files.getLength() == 0) {
			verifiedFileList.add(detail(doc.getDocumentElement()));
		} else {
			for (int i = 0; i < files.getLength(); i++) {
				verifiedFileList.add(detail((Element) files.item(i)));
			}
		}
	}

	/**
	 * A DOM factory for the verifier's result that loads no external entity, DTD or XInclude.
	 */
	public static DocumentBuilderFactory newDocumentBuilderFactory() throws ParserConfigurationException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbf.setXIncludeAware(false);
		return dbf;
	}

	private static SignedFileDetail detail(Element file) {
		NodeList signers = file.getElementsByTagName("signer");
		boolean cades = signers.getLength() > 0;
		for (int i = 0; i < signers.getLength(); i++) {
			cades &= "true".equalsIgnoreCase(((Element) signers.item(i)).getAttribute("cadesCompliant"));
		}
		String type = file.getAttribute("type");
		boolean pkcs7 = type.length() == 0 || "PKCS7".equalsIgnoreCase(type);
		return new SignedFileDetail(signers.getLength() > 0, pkcs7, cades);
	}

	public List<SignedFileDetail> getVerifiedFileList() {
		return verifiedFileList;
	}
}
