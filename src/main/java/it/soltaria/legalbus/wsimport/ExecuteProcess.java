package it.soltaria.legalbus.wsimport;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for executeProcess complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="executeProcess">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.soltaria.it/legalbus/wsimport}commonExecute">
 *       &lt;sequence>
 *         &lt;element ref="{http://www.soltaria.it/legalbus/wsimport}common-attribute" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element ref="{http://www.soltaria.it/legalbus/wsimport}document" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "executeProcess", propOrder = {
    "commonAttribute",
    "document"
})
public class ExecuteProcess {

    // Request wrapper for executeProcess. Element names and the propOrder sequence must match the
    // common-attribute and document parameters of LbHubImportService, since JAX-WS fills these
    // fields from the method arguments.
    @XmlElement(name = "common-attribute")
    protected List<Attribute> commonAttribute;
    // With no @XmlElement, the element name defaults to the field name "document", qualified by
    // the package namespace.
    protected List<Document> document;

    /**
     * Gets the value of the commonAttribute property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the commonAttribute property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getCommonAttribute().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Attribute }
     *
     *
     */
    public List<Attribute> getCommonAttribute() {
        // Never returns null. An empty list and an absent list both produce no elements on the
        // wire.
        if (commonAttribute == null) {
            commonAttribute = new ArrayList<Attribute>();
        }
        return this.commonAttribute;
    }

    /**
     * Gets the value of the document property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the document property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getDocument().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Document }
     *
     *
     */
    public List<Document> getDocument() {
        if (document == null) {
            document = new ArrayList<Document>();
        }
        return this.document;
    }

}
