// Stand-in for the ksoap2 library (org.ksoap2), which no registry serves: only what the project calls.
package org.ksoap2.serialization;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Stand-in for the ksoap2 library's SoapSerializationEnvelope (not served by any registry): writes
 * a SoapObject body as a SOAP 1.1 RPC/encoded request (children typed with xsi:type, nil as
 * i:null, byte[] as base64 once the marshal is registered) and reads the reply body back into
 * SoapObjects. Only the members the project uses.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {

	private final Map<Class<?>, String> mappings = new HashMap<>();

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/**
	 * The namespace and marshal arguments are ignored here, so only the type name is kept per
	 * class, and writing always puts it under the encoding prefix. ksoap2 instead records the full
	 * qualified name in both directions and lets the marshal read and write the value.
	 */
	public void addMapping(String namespace, String name, Class<?> clazz, MarshalBase64 marshal) {
		mappings.put(clazz, name);
	}

	@Override
	public String write() {
		SoapObject body = (SoapObject) bodyOut;
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append("<v:Envelope xmlns:i=\"").append(XSI).append("\" xmlns:d=\"").append(XSD)
				.append("\" xmlns:c=\"").append(ENC).append("\" xmlns:v=\"").append(ENV).append("\">");
		sb.append("<v:Header /><v:Body>");
		sb.append("<n0:").append(body.getName()).append(" xmlns:n0=\"").append(escape(body.getNamespace()))
				.append("\" v:encodingStyle=\"").append(ENC).append("\">");
		writeChildren(sb, body, 1);
		sb.append("</n0:").append(body.getName()).append("></v:Body></v:Envelope>");
		return sb.toString();
	}

	private void writeChildren(StringBuilder sb, SoapObject object, int depth) {
		for (int i = 0; i < object.getPropertyCount(); i++) {
			String name = object.getPropertyName(i);
			Object value = object.getProperty(i);
			sb.append('<').append(name);
			if (value == null) {
				sb.append(" i:null=\"true\" />");
				continue;
			}
			if (value instanceof SoapObject) {
				SoapObject child = (SoapObject) value;
				String prefix = "n" + depth;
				sb.append(" i:type=\"").append(prefix).append(':').append(child.getName()).append("\" xmlns:")
						.append(prefix).append("=\"").append(escape(child.getNamespace())).append("\">");
				writeChildren(sb, child, depth + 1);
			} else if (value instanceof byte[] && mappings.containsKey(byte[].class)) {
				sb.append(" i:type=\"c:").append(mappings.get(byte[].class)).append("\">")
						.append(Base64.getEncoder().encodeToString((byte[]) value));
			} else {
				sb.append(" i:type=\"d:").append(xsdType(value)).append("\">").append(escape(value.toString()));
			}
			sb.append("</").append(name).append('>');
		}
	}

	/**
	 * Long has no case here and throws, unlike ksoap2, whose default marshal writes it as
	 * xsd:long.
	 */
	private static String xsdType(Object value) {
		if (value instanceof String) return "string";
		if (value instanceof Integer) return "int";
		if (value instanceof Float) return "float";
		if (value instanceof Boolean) return "boolean";
		if (value instanceof Byte) return "byte";
		throw new IllegalArgumentException("Cannot serialize: " + value.getClass().getName());
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * This takes a DOM element, whereas ksoap2 reads the reply from an XmlPullParser.
	 */
	@Override
	public void parse(Element envelope) throws XmlPullParserException {
		Element body = firstChild(envelope, "Body");
		Element content = body == null ? null : firstChild(body, null);
		if (content == null) {
			throw new XmlPullParserException("no SOAP body in the reply");
		}
		if (ENV.equals(content.getNamespaceURI()) && "Fault".equals(content.getLocalName())) {
			Element code = firstChild(content, "faultcode");
			Element string = firstChild(content, "faultstring");
			// Only faultcode and faultstring are kept, while ksoap2 also keeps faultactor and
			// detail.
			bodyIn = new SoapFault(code == null ? null : code.getTextContent(), string == null ? null : string.getTextContent());
		} else {
			bodyIn = readValue(content);
		}
	}

	private Object readValue(Element element) {
		String nil = element.getAttributeNS(XSI, "nil");
		if (nil.isEmpty()) {
			nil = element.getAttributeNS(XSI, "null");
		}
		if ("true".equals(nil) || "1".equals(nil)) {
			return null;
		}
		if (firstChild(element, null) != null) {
			SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
			for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) {
					object.addProperty(n.getLocalName(), readValue((Element) n));
				}
			}
			return object;
		}
		String text = element.getTextContent();
		String type = element.getAttributeNS(XSI, "type");
		String local = type.substring(type.indexOf(':') + 1);
		String typeNs = element.lookupNamespaceURI(type.indexOf(':') < 0 ? null : type.substring(0, type.indexOf(':')));
		if (XSD.equals(typeNs)) {
			switch (local) {
			case "string": return text;
			case "int": return Integer.valueOf(text.trim());
			case "float": return Float.valueOf(text.trim());
			case "boolean": return Boolean.valueOf(text.trim()) || "1".equals(text.trim());
			default: break;
			}
		}
		if (mappings.containsKey(byte[].class) && ("base64".equals(local) || "base64Binary".equals(local))) {
			return Base64.getMimeDecoder().decode(text);
		}
		return new SoapPrimitive(element.getNamespaceURI(), element.getLocalName(), text);
	}

	private static Element firstChild(Element parent, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
				return (Element) n;
			}
		}
		return null;
	}
}
