package it.soltaria.jades.cms.jdesign.report;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * Marca temporale nel report JDesign: sul documento di un file TSD o M7M. valid e' l'esito della
 * verifica di impronta e firma della TSA.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TimeStamp {

    @XmlAttribute
    private boolean valid;

    /** Data della marca, yyyyMMddHHmmss GMT. */
    private String time;

    private String serialNumber;

    private String imprintAlgorithm;

    /** Impronta marcata, in esadecimale. */
    private String imprint;

    private String tsaName;

    /** Certificato della TSA (DER). */
    private byte[] certificate;

    @XmlElement(name = "errorMessage")
    private List<String> errorMessage = new ArrayList<String>();

    public boolean isValid() {
        return valid;
    }

    public String getTime() {
        return time;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getImprintAlgorithm() {
        return imprintAlgorithm;
    }

    public String getImprint() {
        return imprint;
    }

    public String getTsaName() {
        return tsaName;
    }

    public byte[] getCertificate() {
        return certificate;
    }

    public List<String> getErrorMessage() {
        return errorMessage;
    }
}
