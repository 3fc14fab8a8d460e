package it.soltaria.jades.cms.jdesign.report;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Radice del report XML di JDesign: un file verificato. type e' "PKCS7", "TSD", "M7M" o
 * "UNKNOWN"; valid e' l'esito complessivo della verifica della busta.
 */
@XmlRootElement(name = "deSign")
@XmlAccessorType(XmlAccessType.FIELD)
public class DeSign {

    @XmlAttribute
    private String type;

    @XmlAttribute
    private boolean valid;

    @XmlElement(name = "errorMessage")
    private List<String> errorMessage = new ArrayList<String>();

    /** Le buste firmate e le marche temporali del file, nell'ordine del report. */
    @XmlElements({
            @XmlElement(name = "signedData", type = SignedData.class),
            @XmlElement(name = "timeStamp", type = TimeStamp.class)})
    private List<Object> signedDataOrTimeStamp = new ArrayList<Object>();

    public String getType() {
        return type;
    }

    public boolean isValid() {
        return valid;
    }

    public List<String> getErrorMessage() {
        return errorMessage;
    }

    public List<Object> getSignedDataOrTimeStamp() {
        return signedDataOrTimeStamp;
    }
}
