package it.soltaria.legalbus.wsimport;

import java.util.ArrayList;
import java.util.List;

import javax.activation.DataHandler;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlMimeType;
import javax.xml.bind.annotation.XmlType;

/**
 * Documento contenitore dei dati in formato base64 ed una sequenza di attributi applicative
 *
 * <p>Java class for Document complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="Document">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="content" type="{http://www.w3.org/2001/XMLSchema}base64Binary" form="qualified"/>
 *         &lt;element ref="{http://www.soltaria.it/legalbus/wsimport}attribute" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element ref="{http://www.soltaria.it/legalbus/wsimport}custom-attribute" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" form="qualified" />
 *       &lt;attribute name="content-type" type="{http://www.w3.org/2001/XMLSchema}string" form="qualified" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Document", propOrder = {
    "content",
    "attribute",
    "customAttribute"
})
public class Document {

    // Binary payload mapped to base64Binary. The MIME type lets JAXB read and write it through a
    // DataHandler rather than a byte array.
    @XmlMimeType("application/octet-stream")
    protected DataHandler content;
    // The only list the external-reference and id-tipologia helpers search. customAttribute is
    // never consulted by them.
    @XmlElement(required = true)
    protected List<Attribute> attribute;
    @XmlElement(name = "custom-attribute")
    protected List<Attribute> customAttribute;
    // elementFormDefault in package-info does not cover attributes, so the namespace has to be
    // given here to make the attribute qualified.
    @XmlAttribute(name = "name", namespace = "http://www.soltaria.it/legalbus/wsimport", required = true)
    protected String name;
    @XmlAttribute(name = "content-type", namespace = "http://www.soltaria.it/legalbus/wsimport")
    protected String contentType;

    /**
     * Gets the value of the content property.
     *
     * @return
     *     possible object is
     *     {@link DataHandler }
     *
     */
    public DataHandler getContent() {
        return content;
    }

    /**
     * Sets the value of the content property.
     *
     * @param value
     *     allowed object is
     *     {@link DataHandler }
     *
     */
    public void setContent(DataHandler value) {
        this.content = value;
    }

    /**
     * Gets the value of the attribute property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the attribute property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAttribute().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Attribute }
     *
     *
     */
    public List<Attribute> getAttribute() {
        if (attribute == null) {
            attribute = new ArrayList<Attribute>();
        }
        return this.attribute;
    }

    /**
     * Gets the value of the customAttribute property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the customAttribute property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getCustomAttribute().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Attribute }
     *
     *
     */
    public List<Attribute> getCustomAttribute() {
        if (customAttribute == null) {
            customAttribute = new ArrayList<Attribute>();
        }
        return this.customAttribute;
    }

    /**
     * Gets the value of the name property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the contentType property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * Sets the value of the contentType property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setContentType(String value) {
        this.contentType = value;
    }

    // Overwrites the first "external-reference" entry, or appends one when none exists, so
    // repeated calls never add duplicates. Duplicates already past the first are left untouched. A
    // null extRef is stored as a null value.
    public void setExternalRef(String extRef) {
        List<Attribute> listAttr = getAttribute();
        boolean added = false;
        for (Attribute attr : listAttr) {
            if ("external-reference".equals(attr.getName())) {
                added = true;
                attr.setValue(extRef);
                break;
            }
        }
        if (!added) {
            listAttr.add(new Attribute("external-reference", extRef));
        }
    }

    // Reads the field directly rather than through getAttribute, so a lookup never allocates the
    // list. It returns null both when the entry is missing and when its value is null.
    public String getExternalRef() {
        if (attribute == null || attribute.isEmpty()) {
            return null;
        }
        for (Attribute attr : attribute) {
            if ("external-reference".equals(attr.getName())) {
                return attr.getValue();
            }
        }
        return null;
    }

    // Same update-or-append rule as setExternalRef, for the "id-tipologia" entry.
    public void setIdTipologia(String idTipologia) {
        List<Attribute> listAttr = getAttribute();
        boolean added = false;
        for (Attribute attr : listAttr) {
            if ("id-tipologia".equals(attr.getName())) {
                attr.setValue(idTipologia);
                added = true;
                break;
            }
        }
        if (!added) {
            listAttr.add(new Attribute("id-tipologia", idTipologia));
        }
    }

    // Same lookup rule as getExternalRef: the first match wins, and the result is null when
    // absent.
    public String getIdTipologia() {
        if (attribute == null || attribute.isEmpty()) {
            return null;
        }
        for (Attribute attr : attribute) {
            if ("id-tipologia".equals(attr.getName())) {
                return attr.getValue();
            }
        }
        return null;
    }

}
