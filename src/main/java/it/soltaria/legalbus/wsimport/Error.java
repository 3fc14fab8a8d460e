package it.soltaria.legalbus.wsimport;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for error complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="error">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;attribute name="documentRef" type="{http://www.w3.org/2001/XMLSchema}string" form="qualified" />
 *       &lt;attribute name="error-code" use="required" type="{http://www.w3.org/2001/XMLSchema}string" form="qualified" />
 *       &lt;attribute name="error-message" use="required" type="{http://www.w3.org/2001/XMLSchema}string" form="qualified" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "error")
public class Error {

    /**
     * Inside this package the simple name Error resolves to this class, not java.lang.Error, so
     * code here that means the JVM type must qualify it. This attribute, like errorCode and
     * errorMessage, carries the package namespace.
     */
    @XmlAttribute(name = "documentRef", namespace = "http://www.soltaria.it/legalbus/wsimport")
    protected String documentRef;
    /**
     * required only shapes the schema JAXB would generate. The setter still accepts null.
     */
    @XmlAttribute(name = "error-code", namespace = "http://www.soltaria.it/legalbus/wsimport", required = true)
    protected String errorCode;
    @XmlAttribute(name = "error-message", namespace = "http://www.soltaria.it/legalbus/wsimport", required = true)
    protected String errorMessage;

    /**
     * Gets the value of the documentRef property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getDocumentRef() {
        return documentRef;
    }

    /**
     * Sets the value of the documentRef property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setDocumentRef(String value) {
        this.documentRef = value;
    }

    /**
     * Gets the value of the errorCode property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getErrorCode() {
        return errorCode;
    }

    /**
     * Sets the value of the errorCode property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setErrorCode(String value) {
        this.errorCode = value;
    }

    /**
     * Gets the value of the errorMessage property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Sets the value of the errorMessage property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setErrorMessage(String value) {
        this.errorMessage = value;
    }

}
