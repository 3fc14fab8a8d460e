/*
 * JAXB-bound signer entry of the JDesign report, read through field access. Three flags come from
 * XML attributes. Unannotated fields come from child elements named after the field, and the
 * certificate is read as a byte array.
 */
package it.soltaria.jades.cms.jdesign.report;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * Firmatario nel report JDesign. signatureValid e' l'integrita' della firma; valid l'esito di
 * tutti i controlli di JDesign sul firmatario; cadesCompliant la presenza dell'attributo
 * signing-certificate.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Signer {

    @XmlAttribute
    private boolean cadesCompliant;

    @XmlAttribute
    private boolean valid;

    @XmlAttribute
    private boolean signatureValid;

    /** Certificato del firmatario (DER). */
    private byte[] certificate;

    /**
     * Null when the signer element has no signedAttributes child.
     */
    private SignedAttributes signedAttributes;

    /**
     * Null when the signer element has no signatureTimeStamp child.
     */
    private SignatureTimeStamp signatureTimeStamp;

    /**
     * Countersigner extends Signer, so countersigners can nest to any depth; this list, like
     * errorMessage, starts empty and stays empty when no such child appears.
     */
    @XmlElement(name = "countersigner")
    private List<Countersigner> countersigner = new ArrayList<Countersigner>();

    @XmlElement(name = "errorMessage")
    private List<String> errorMessage = new ArrayList<String>();

    public boolean isCadesCompliant() {
        return cadesCompliant;
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isSignatureValid() {
        return signatureValid;
    }

    public byte[] getCertificate() {
        // Returns the field's own array, so changes to it change this object.
        return certificate;
    }

    public SignedAttributes getSignedAttributes() {
        return signedAttributes;
    }

    public SignatureTimeStamp getSignatureTimeStamp() {
        return signatureTimeStamp;
    }

    public List<Countersigner> getCountersigner() {
        return countersigner;
    }

    public List<String> getErrorMessage() {
        return errorMessage;
    }
}
