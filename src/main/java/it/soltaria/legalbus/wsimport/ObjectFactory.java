package it.soltaria.legalbus.wsimport;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each
 * Java content interface and Java element interface
 * generated in the it.soltaria.legalbus.wsimport package.
 * <p>An ObjectFactory allows you to programatically
 * construct new instances of the Java representation
 * for XML content. The Java representation of XML
 * content can consist of schema derived interfaces
 * and classes representing the binding of schema
 * type definitions, element declarations and model
 * groups.  Factory methods for each of these are
 * provided in this class.
 *
 */
@XmlRegistry
public class ObjectFactory {

    private final static QName _ExecuteProcess_QNAME = new QName("http://www.soltaria.it/legalbus/wsimport", "executeProcess");
    private final static QName _ExecuteCommand_QNAME = new QName("http://www.soltaria.it/legalbus/wsimport", "executeCommand");
    private final static QName _Attribute_QNAME = new QName("http://www.soltaria.it/legalbus/wsimport", "attribute");
    private final static QName _Error_QNAME = new QName("http://www.soltaria.it/legalbus/wsimport", "error");
    private final static QName _ExecuteProcessResponse_QNAME = new QName("http://www.soltaria.it/legalbus/wsimport", "executeProcessResponse");
    private final static QName _Document_QNAME = new QName("http://www.soltaria.it/legalbus/wsimport", "document");
    private final static QName _ExecuteCommandResponse_QNAME = new QName("http://www.soltaria.it/legalbus/wsimport", "executeCommandResponse");
    private final static QName _Result_QNAME = new QName("http://www.soltaria.it/legalbus/wsimport", "result");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: it.soltaria.legalbus.wsimport
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link ExecuteCommandResponse }
     */
    public ExecuteCommandResponse createExecuteCommandResponse() {
        // Plain constructors. JAXB discovers this package's classes through this registry, which
        // the @XmlSeeAlso on LbHubImportService points to.
        return new ExecuteCommandResponse();
    }

    /**
     * Create an instance of {@link Document }
     */
    public Document createDocument() {
        return new Document();
    }

    /**
     * Create an instance of {@link Error }
     */
    public Error createError() {
        return new Error();
    }

    /**
     * Create an instance of {@link ExecuteProcessResponse }
     */
    public ExecuteProcessResponse createExecuteProcessResponse() {
        return new ExecuteProcessResponse();
    }

    /**
     * Create an instance of {@link Attribute }
     */
    public Attribute createAttribute() {
        // Attribute instances made here are what the list properties and the Document helpers
        // hold.
        return new Attribute();
    }

    /**
     * Create an instance of {@link ExecuteCommand }
     */
    public ExecuteCommand createExecuteCommand() {
        return new ExecuteCommand();
    }

    /**
     * Create an instance of {@link ExecuteProcess }
     */
    public ExecuteProcess createExecuteProcess() {
        return new ExecuteProcess();
    }

    /**
     * Create an instance of {@link StatusResponse }
     */
    public StatusResponse createStatusResponse() {
        return new StatusResponse();
    }

    /**
     * Create an instance of {@link CommandResponse }
     */
    public CommandResponse createCommandResponse() {
        return new CommandResponse();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ExecuteProcess }{@code >}
     */
    @XmlElementDecl(namespace = "http://www.soltaria.it/legalbus/wsimport", name = "executeProcess")
    public JAXBElement<ExecuteProcess> createExecuteProcess(ExecuteProcess value) {
        // These types carry @XmlType but no @XmlRootElement, so marshalling one as a top-level
        // element needs this JAXBElement wrapper. The null scope marks the element as global.
        return new JAXBElement<ExecuteProcess>(_ExecuteProcess_QNAME, ExecuteProcess.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ExecuteCommand }{@code >}
     */
    @XmlElementDecl(namespace = "http://www.soltaria.it/legalbus/wsimport", name = "executeCommand")
    public JAXBElement<ExecuteCommand> createExecuteCommand(ExecuteCommand value) {
        // Same wrapper pattern as executeProcess, needed for the same reason.
        return new JAXBElement<ExecuteCommand>(_ExecuteCommand_QNAME, ExecuteCommand.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Attribute }{@code >}
     */
    @XmlElementDecl(namespace = "http://www.soltaria.it/legalbus/wsimport", name = "attribute")
    public JAXBElement<Attribute> createAttribute(Attribute value) {
        return new JAXBElement<Attribute>(_Attribute_QNAME, Attribute.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Error }{@code >}
     */
    @XmlElementDecl(namespace = "http://www.soltaria.it/legalbus/wsimport", name = "error")
    public JAXBElement<Error> createError(Error value) {
        return new JAXBElement<Error>(_Error_QNAME, Error.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ExecuteProcessResponse }{@code >}
     */
    @XmlElementDecl(namespace = "http://www.soltaria.it/legalbus/wsimport", name = "executeProcessResponse")
    public JAXBElement<ExecuteProcessResponse> createExecuteProcessResponse(ExecuteProcessResponse value) {
        return new JAXBElement<ExecuteProcessResponse>(_ExecuteProcessResponse_QNAME, ExecuteProcessResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Document }{@code >}
     */
    @XmlElementDecl(namespace = "http://www.soltaria.it/legalbus/wsimport", name = "document")
    public JAXBElement<Document> createDocument(Document value) {
        return new JAXBElement<Document>(_Document_QNAME, Document.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ExecuteCommandResponse }{@code >}
     */
    @XmlElementDecl(namespace = "http://www.soltaria.it/legalbus/wsimport", name = "executeCommandResponse")
    public JAXBElement<ExecuteCommandResponse> createExecuteCommandResponse(ExecuteCommandResponse value) {
        return new JAXBElement<ExecuteCommandResponse>(_ExecuteCommandResponse_QNAME, ExecuteCommandResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Object }{@code >}
     */
    @XmlElementDecl(namespace = "http://www.soltaria.it/legalbus/wsimport", name = "result")
    public JAXBElement<Object> createResult(Object value) {
        // The declared type is Object, so the result element accepts any value. The value's class
        // must also be known to the JAXB context for it to marshal.
        return new JAXBElement<Object>(_Result_QNAME, Object.class, null, value);
    }

}
