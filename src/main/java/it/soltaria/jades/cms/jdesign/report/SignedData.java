package it.soltaria.jades.cms.jdesign.report;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * Busta PKCS#7 nel report JDesign. valid e' l'esito della verifica di integrita' di tutte le
 * firme; contentFileName il nome del documento originale.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SignedData {

    @XmlAttribute
    private boolean valid;

    @XmlAttribute
    private String contentFileName;

    @XmlElement(name = "errorMessage")
    private List<String> errorMessage = new ArrayList<String>();

    @XmlElement(name = "signer")
    private List<Signer> signer = new ArrayList<Signer>();

    public boolean isValid() {
        return valid;
    }

    public String getContentFileName() {
        return contentFileName;
    }

    public List<String> getErrorMessage() {
        return errorMessage;
    }

    public List<Signer> getSigner() {
        return signer;
    }
}
