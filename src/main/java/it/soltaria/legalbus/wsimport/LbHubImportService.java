/*
 * Declares the service's two SOAP operations as a JAX-WS endpoint interface. The runtime wraps
 * each call's arguments in a request bean and takes the result from the response bean's return
 * element, so callers deal only in lists and response objects.
 */
package it.soltaria.legalbus.wsimport;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * Listing ObjectFactory brings its element declarations into the JAXB context built for this
 * interface.
 */
@WebService(targetNamespace = "http://www.soltaria.it/legalbus/wsimport", name = "LbHubImportService")
@XmlSeeAlso({ObjectFactory.class})
public interface LbHubImportService {

    // Parameter names must match the ExecuteProcess wrapper's elements, common-attribute then
    // document, for the request to marshal correctly.
    @WebMethod(action = "urn:executeProcess")
    @WebResult(targetNamespace = "http://www.soltaria.it/legalbus/wsimport")
    @RequestWrapper(localName = "executeProcess", targetNamespace = "http://www.soltaria.it/legalbus/wsimport", className = "it.soltaria.legalbus.wsimport.ExecuteProcess")
    @ResponseWrapper(localName = "executeProcessResponse", targetNamespace = "http://www.soltaria.it/legalbus/wsimport", className = "it.soltaria.legalbus.wsimport.ExecuteProcessResponse")
    public StatusResponse executeProcess(
            @WebParam(name = "common-attribute", targetNamespace = "http://www.soltaria.it/legalbus/wsimport")
            List<Attribute> commonAttribute,
            @WebParam(name = "document", targetNamespace = "http://www.soltaria.it/legalbus/wsimport")
            List<Document> document
    );

    // Uses the same wrapper scheme: command-attribute fills ExecuteCommand, and the reply is
    // ExecuteCommandResponse's CommandResponse.
    @WebMethod(action = "urn:executeCommand")
    @WebResult(targetNamespace = "http://www.soltaria.it/legalbus/wsimport")
    @RequestWrapper(localName = "executeCommand", targetNamespace = "http://www.soltaria.it/legalbus/wsimport", className = "it.soltaria.legalbus.wsimport.ExecuteCommand")
    @ResponseWrapper(localName = "executeCommandResponse", targetNamespace = "http://www.soltaria.it/legalbus/wsimport", className = "it.soltaria.legalbus.wsimport.ExecuteCommandResponse")
    public CommandResponse executeCommand(
            @WebParam(name = "command-attribute", targetNamespace = "http://www.soltaria.it/legalbus/wsimport")
            List<Attribute> commandAttribute
    );
}
