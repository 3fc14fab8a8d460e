package it.soltaria.legalbus.wsimport;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for executeProcessResponse complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="executeProcessResponse">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="return" type="{http://www.soltaria.it/legalbus/wsimport}StatusResponse" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "executeProcessResponse", propOrder = {
    "_return"
})
public class ExecuteProcessResponse {

    // Named _return because return is a Java keyword; the XML element is still "return". It is
    // optional in the schema, so it may be null, and executeProcess then hands null to its caller.
    @XmlElement(name = "return")
    protected StatusResponse _return;

    /**
     * Gets the value of the return property.
     *
     * @return
     *     possible object is
     *     {@link StatusResponse }
     *
     */
    public StatusResponse getReturn() {
        return _return;
    }

    /**
     * Sets the value of the return property.
     *
     * @param value
     *     allowed object is
     *     {@link StatusResponse }
     *
     */
    public void setReturn(StatusResponse value) {
        this._return = value;
    }

}
