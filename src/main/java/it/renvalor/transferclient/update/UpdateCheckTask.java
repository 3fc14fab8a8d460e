/*
 * Fetches an XML update descriptor and decides whether a newer client exists. The descriptor's
 * root must have a direct child "version", which is compared with the running client's version.
 * Only if it is newer is the download URL read from the root's "windows" child's "url" child. The
 * result is returned as an Optional.
 */
package it.renvalor.transferclient.update;

import it.renvalor.transferclient.properties.Properties;
import it.renvalor.transferclient.properties.Property;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.NoSuchElementException;
import java.util.Optional;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class UpdateCheckTask {

	private static final String DEFAULT_UPDATE_URL = "https://updates.example/updates/update.xml";

	public Optional<URL> checkForUpdates(Properties properties) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// the update descriptor comes from the network: no external entities
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setXIncludeAware(false);
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		
		// The UPDATE_URL property overrides the built-in default address.
		URLConnection connection = new URL(properties.getProperty(Property.UPDATE_URL, DEFAULT_UPDATE_URL)).openConnection();
		
		//do not use a post
		connection.setDoOutput(false);
		connection.connect();
		
		Document dom;
		try(InputStream in = connection.getInputStream()) {
			dom = builder.parse(in);
		}
		
		// For example, "<update><version>18.13</version>...</update>" yields "18.13", which is
		// then parsed as major 18, minor 13.
		String versionString = getChildTextElementOrThrow(dom.getDocumentElement(), "version");
		Version version = new Version(versionString);
		// An equal or older remote version returns empty, so "windows/url" is only required when
		// an update exists.
		if(version.isNewerThan(new Version(it.renvalor.transferclient.version.Version.get()))) {
			return Optional.of(new URL(getChildTextElementOrThrow(getChildElementOrThrow(dom.getDocumentElement(), "windows"), "url")));
		}
		return Optional.empty();
	}

	/**
	 * Only direct children are searched, not deeper descendants, and the first node with a
	 * matching name wins.
	 */
	private Node getChildElementOrThrow(Node element, String tag) throws NoSuchElementException {
		for(int i=0;i<element.getChildNodes().getLength();i++) {
			Node node = element.getChildNodes().item(i);
			if(node.getNodeName().equals(tag)) {
				return node;
			}
		}
		throw new NoSuchElementException("no such xml element: " + tag);
	}

	private String getChildTextElementOrThrow(Node element, String tag) throws NoSuchElementException {
		for(int i=0;i<element.getChildNodes().getLength();i++) {
			Node node = element.getChildNodes().item(i);
			if(node.getNodeName().equals(tag)) {
				// getTextContent joins all descendant text untrimmed, so surrounding whitespace is
				// kept and can make the version parse fail.
				return node.getTextContent();
			}
		}
		throw new NoSuchElementException("no such xml element: " + tag);
	}
}
