/*
 * Stands in for the PKBox client library's XMLEnvelope (outside code no registry serves): signs an
 * XML document with a signer of the PKBox (see PKBox) locally, as an enveloped XMLDSig built with
 * the JDK's javax.xml.crypto (RSA-SHA256, SHA-256 references, the signer's certificate in KeyInfo).
 * Only the members PKBoxSignRunnable calls.
 */
package it.pkbox.client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class XMLEnvelope {

    private final PKBox pkBox;

    public XMLEnvelope(PKBox pkBox) {
        this.pkBox = pkBox;
    }

    /** signatureId, signingTime and xpath have no use in the replacement. */
    public void xmlsign(InputStream data, int dataLen, int transformation, XMLReference[] references, String signatureId,
            String signer, String pin, String signingTime, int encoding, String xpath, OutputStream out)
            throws PKBoxException, InvalidDataException, InvalidEncodingException, InvalidPinException,
            InvalidSignerException, IOException {
        if (encoding != Envelope.BINARY) {
            throw new InvalidEncodingException("Codifica non gestita: " + encoding);
        }
        Document doc;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(Envelope.read(data, dataLen)));
        } catch (IOException | org.xml.sax.SAXException | javax.xml.parsers.ParserConfigurationException e) {
            throw new InvalidDataException("XML non leggibile: " + e.getMessage(), e);
        }
        KeyStore.PrivateKeyEntry key = pkBox.getSigner(signer, pin);
        try {
            XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
            String c14n = transformation == XMLTransformation.EXCLUSIVE ? CanonicalizationMethod.EXCLUSIVE : CanonicalizationMethod.INCLUSIVE;
            List<Reference> refs = new ArrayList<>();
            for (XMLReference r : references) {
                refs.add(fac.newReference(r.uri == null ? "" : r.uri, fac.newDigestMethod(DigestMethod.SHA256, null),
                        Arrays.asList(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                                fac.newTransform(c14n, (TransformParameterSpec) null)), null, r.id));
            }
            KeyInfoFactory kif = fac.getKeyInfoFactory();
            fac.newXMLSignature(
                    fac.newSignedInfo(fac.newCanonicalizationMethod(c14n, (C14NMethodParameterSpec) null),
                            fac.newSignatureMethod(SignatureMethod.RSA_SHA256, null), refs),
                    kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Collections.singletonList(key.getCertificate())))))
                    .sign(new DOMSignContext(key.getPrivateKey(), doc.getDocumentElement()));
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        } catch (Exception e) {
            throw new PKBoxException("Firma XML non riuscita: " + e, e);
        }
    }
}
