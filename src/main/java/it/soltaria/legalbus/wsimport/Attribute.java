/*
 * Carries one name/value pair that JAXB reads and writes as two XML attributes. Because access is
 * FIELD, JAXB binds the fields directly and never goes through the getters or setters.
 */
package it.soltaria.legalbus.wsimport;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Attributo applicativo nome/valore
 *
 * <p>Java class for Attribute complex type.
 *
 * <pre>
 * &lt;complexType name="Attribute">
 *   &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" form="qualified" />
 *   &lt;attribute name="value" type="{http://www.w3.org/2001/XMLSchema}string" form="qualified" />
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Attribute")
public class Attribute {

    /**
     * Both attributes are qualified with the wsimport namespace, so an unprefixed name or value
     * attribute in the XML is not bound to these fields.
     */
    @XmlAttribute(name = "name", namespace = "http://www.soltaria.it/legalbus/wsimport", required = true)
    protected String name;
    @XmlAttribute(name = "value", namespace = "http://www.soltaria.it/legalbus/wsimport")
    protected String value;

    /**
     * JAXB creates instances through this no-argument constructor when unmarshalling.
     */
    public Attribute() {
    }

    public Attribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
