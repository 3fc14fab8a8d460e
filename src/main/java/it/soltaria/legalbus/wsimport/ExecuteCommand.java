package it.soltaria.legalbus.wsimport;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for executeCommand complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="executeCommand">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.soltaria.it/legalbus/wsimport}commonExecute">
 *       &lt;sequence>
 *         &lt;element ref="{http://www.soltaria.it/legalbus/wsimport}command-attribute" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "executeCommand", propOrder = {
    "commandAttribute"
})
public class ExecuteCommand {

    // Request wrapper for executeCommand. The element name must match the command-attribute
    // @WebParam in LbHubImportService, since JAX-WS copies the method argument into this field by
    // that name.
    @XmlElement(name = "command-attribute")
    protected List<Attribute> commandAttribute;

    /**
     * Gets the value of the commandAttribute property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the commandAttribute property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getCommandAttribute().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Attribute }
     *
     *
     */
    public List<Attribute> getCommandAttribute() {
        // Never returns null. An empty list sends the request with no command-attribute elements.
        if (commandAttribute == null) {
            commandAttribute = new ArrayList<Attribute>();
        }
        return this.commandAttribute;
    }

}
