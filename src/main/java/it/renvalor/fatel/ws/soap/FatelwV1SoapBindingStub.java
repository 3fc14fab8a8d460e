/*
 * Exposes remote SOAP operations as blocking Java methods, one per operation, each returning a
 * FatelwV1Return. Every operation method takes the same path. makeEnvelope builds a FatelEnvelope
 * for the operation name, and the arguments are added as named properties in a fixed order.
 * makeHttpTransport then creates a fresh WrapHttpTransport for the configured URL, and the call
 * uses the operation name as SOAP action. The first child of the response body is mapped onto a
 * new FatelwV1Return. Nothing is kept between calls, so callers pass any token each time. Failures
 * go through logError and are rethrown unchanged; the log helpers write only while the inherited
 * WS_DEBUG flag is set.
 */
package it.renvalor.fatel.ws.soap;

import java.util.logging.Level;
import java.util.logging.Logger;

import net.patrickpollet.ksoap2.KSoap2BindingStubBase;
import net.patrickpollet.ksoap2.KSoap2Utils;
import net.patrickpollet.ksoap2.MyHttpTransportSE;
import net.patrickpollet.ksoap2.MySoapSerializationEnvelope;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Holds no per-call state: each operation builds its own envelope and transport. The only instance
 * data read is the inherited NAMESPACE and URL, the debug copy and the logger, so successive calls
 * on one stub do not see each other's requests or dumps.
 */
public class FatelwV1SoapBindingStub extends KSoap2BindingStubBase {
    /**
     * The logger is named after the runtime class, so a subclass logs under its own name. It is
     * the sink for every logInfo and logError line below.
     */
    private final Logger log = Logger.getLogger(getClass().getName());
    /**
     * A private copy of the constructor flag, read only by makeHttpTransport to configure each new
     * transport. The logging helpers do not read it; they test the inherited WS_DEBUG flag
     * instead.
     */
    private boolean debug;

    /**
     * Passes the endpoint URL, namespace and debug flag to the base stub, which supplies NAMESPACE
     * and getURL() used throughout. The flag is also kept locally for the transports built later.
     */
    public FatelwV1SoapBindingStub(String service_url, String nameSpace, boolean debug) {
        super(service_url, nameSpace, debug);
        this.debug = debug;
    }

    /**
     * Sends userName, password and company and returns the decoded reply. Like getUtente and
     * getHub, it is one of the few operations here that takes no token argument. The class does
     * not store anything from the result, so a caller that needs a value from it for later calls
     * must read it from the returned FatelwV1Return.
     */
    public FatelwV1Return connect(String userName, String password, String company) throws Exception {
    	// The operation name is used twice: as the envelope's method element and as the SOAP
    	// action in the transport call. Both uses must stay in step with the service definition.
    	final String METH_NAME = "connect";
        // A new envelope per call means properties from one request can never leak into the next;
        // makeEnvelope wraps it in a FatelEnvelope bound to NAMESPACE.
        MySoapSerializationEnvelope envelope = makeEnvelope(METH_NAME); 
        // Properties are appended in call order, and the request lists them in that order.
        // Reordering these lines changes the parameter order the server receives, which matters if
        // the service matches parameters by position.
        envelope.addProperty("userName", userName);
        envelope.addProperty("password", password);
        envelope.addProperty("company", company);
        // The transport is created outside the try so that the catch block can still pass it to
        // logError and dump whatever request and response text it captured before the failure.
        MyHttpTransportSE httpTransport = makeHttpTransport();
        try {
            // Blocks until the HTTP exchange finishes and the reply has been parsed into the
            // envelope. A network, HTTP or parsing problem surfaces as an exception here and goes
            // straight to the catch block.
            httpTransport.call(METH_NAME, envelope);
            // bodyIn holds the parsed response wrapper element. If it is not a SoapObject, the
            // cast throws and the failure is handled like any transport error.
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
            // Only the first child of the wrapper is read, as the operation's return value, and
            // any further children are ignored. If the wrapper has no children, or the first child
            // is a primitive value rather than a structure, this lookup or cast throws.
            SoapObject response = (SoapObject) resultsRequestSOAP.getProperty(0);
            // Logging happens before decoding, so the raw exchange is still visible in the debug
            // log even when the mapping on the next line fails.
            logInfo(httpTransport, METH_NAME, response);
            // KSoap2Utils.getObject fills a freshly built FatelwV1Return from the response
            // structure, using this stub's namespace, and its result is cast back to
            // FatelwV1Return for the caller.
            return(FatelwV1Return) KSoap2Utils.getObject(response,new FatelwV1Return(NAMESPACE));
        } catch (Exception e) {
            // Catches every Exception, including runtime ones such as failed casts, logs it with
            // the transport dumps, then rethrows the same object. Callers therefore see the
            // original exception type and stack trace, never a wrapped one.
            logError(httpTransport, e);
            throw e;
        }
    } 

    /**
     * Sends only the token. The stub keeps no record of it, so calling other operations with the
     * same token afterwards is not prevented here; whether they succeed is up to the server.
     */
    public FatelwV1Return disconnect(String token) throws Exception {
    	final String METH_NAME = "disconnect";
        MySoapSerializationEnvelope envelope = makeEnvelope(METH_NAME); 
        envelope.addProperty("token", token);
        MyHttpTransportSE httpTransport = makeHttpTransport();
        try {
            httpTransport.call(METH_NAME, envelope);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
            SoapObject response = (SoapObject) resultsRequestSOAP.getProperty(0);
            logInfo(httpTransport, METH_NAME, response);
            return(FatelwV1Return) KSoap2Utils.getObject(response,new FatelwV1Return(NAMESPACE));
        } catch (Exception e) {
            logError(httpTransport, e);
            throw e;
        }
    } 

    /**
     * Looks up a record keyed by the idPaese and idCodice pair; both strings are sent exactly as
     * given, with no trimming or validation on this side.
     */
    public FatelwV1Return getCedente(String token, String idPaese, String idCodice) throws Exception {
    	final String METH_NAME = "getCedente";
        MySoapSerializationEnvelope envelope = makeEnvelope(METH_NAME); 
        envelope.addProperty("token", token);
        envelope.addProperty("idPaese", idPaese);
        envelope.addProperty("idCodice", idCodice);
        MyHttpTransportSE httpTransport = makeHttpTransport();
        try {
            httpTransport.call(METH_NAME, envelope);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
            SoapObject response = (SoapObject) resultsRequestSOAP.getProperty(0);
            logInfo(httpTransport, METH_NAME, response);
            return(FatelwV1Return) KSoap2Utils.getObject(response,new FatelwV1Return(NAMESPACE));
        } catch (Exception e) {
            logError(httpTransport, e);
            throw e;
        }
    } 

    /**
     * Sends the token, the idPaese/idCodice key and a FatelwV1Cedente structure. The reply comes
     * back in the same FatelwV1Return shape as every other operation.
     */
    public FatelwV1Return insCedente(String token, String idPaese, String idCodice, FatelwV1Cedente cedente) throws Exception {
    	final String METH_NAME = "insCedente";
        MySoapSerializationEnvelope envelope = makeEnvelope(METH_NAME); 
        envelope.addProperty("token", token);
        envelope.addProperty("idPaese", idPaese);
        envelope.addProperty("idCodice", idCodice);
        // The whole FatelwV1Cedente object is added as one property, so its serialization is left
        // to the envelope and to how that type is registered with it, not done here.
        envelope.addProperty("cedente", cedente);
        MyHttpTransportSE httpTransport = makeHttpTransport();
        try {
            httpTransport.call(METH_NAME, envelope);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
            SoapObject response = (SoapObject) resultsRequestSOAP.getProperty(0);
            logInfo(httpTransport, METH_NAME, response);
            return(FatelwV1Return) KSoap2Utils.getObject(response,new FatelwV1Return(NAMESPACE));
        } catch (Exception e) {
            logError(httpTransport, e);
            throw e;
        }
    } 

    /**
     * Takes the same arguments and builds the same request as insCedente; only the operation name,
     * and so the server-side action, differs.
     */
    public FatelwV1Return updCedente(String token, String idPaese, String idCodice, FatelwV1Cedente cedente) throws Exception {
    	final String METH_NAME = "updCedente";
        MySoapSerializationEnvelope envelope = makeEnvelope(METH_NAME); 
        envelope.addProperty("token", token);
        envelope.addProperty("idPaese", idPaese);
        envelope.addProperty("idCodice", idCodice);
        envelope.addProperty("cedente", cedente);
        MyHttpTransportSE httpTransport = makeHttpTransport();
        try {
            httpTransport.call(METH_NAME, envelope);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
            SoapObject response = (SoapObject) resultsRequestSOAP.getProperty(0);
            logInfo(httpTransport, METH_NAME, response);
            return(FatelwV1Return) KSoap2Utils.getObject(response,new FatelwV1Return(NAMESPACE));
        } catch (Exception e) {
            logError(httpTransport, e);
            throw e;
        }
    } 

    /**
     * Token-only request; the reply is decoded with the shared response path shown in connect.
     */
    public FatelwV1Return getAziMaster(String token) throws Exception {
    	final String METH_NAME = "getAziMaster";
        MySoapSerializationEnvelope envelope = makeEnvelope(METH_NAME); 
        envelope.addProperty("token", token);
        MyHttpTransportSE httpTransport = makeHttpTransport();
        try {
            httpTransport.call(METH_NAME, envelope);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
            SoapObject response = (SoapObject) resultsRequestSOAP.getProperty(0);
            logInfo(httpTransport, METH_NAME, response);
            return(FatelwV1Return) KSoap2Utils.getObject(response,new FatelwV1Return(NAMESPACE));
        } catch (Exception e) {
            logError(httpTransport, e);
            throw e;
        }
    } 

    /**
     * Credentials-only request, like connect but without the company argument. Nothing from the
     * reply is stored on the stub.
     */
    public FatelwV1Return getUtente(String userName, String password) throws Exception {
    	final String METH_NAME = "getUtente";
        MySoapSerializationEnvelope envelope = makeEnvelope(METH_NAME); 
        envelope.addProperty("userName", userName);
        envelope.addProperty("password", password);
        MyHttpTransportSE httpTransport = makeHttpTransport();
        try {
            httpTransport.call(METH_NAME, envelope);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
            SoapObject response = (SoapObject) resultsRequestSOAP.getProperty(0);
            logInfo(httpTransport, METH_NAME, response);
            return(FatelwV1Return) KSoap2Utils.getObject(response,new FatelwV1Return(NAMESPACE));
        } catch (Exception e) {
            logError(httpTransport, e);
            throw e;
        }
    } 

    /**
     * Same request shape as getUtente, with userName and password sent in that order; only the
     * operation name differs.
     */
    public FatelwV1Return getHub(String userName, String password) throws Exception {
    	final String METH_NAME = "getHub";
        MySoapSerializationEnvelope envelope = makeEnvelope(METH_NAME); 
        envelope.addProperty("userName", userName);
        envelope.addProperty("password", password);
        MyHttpTransportSE httpTransport = makeHttpTransport();
        try {
            httpTransport.call(METH_NAME, envelope);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
            SoapObject response = (SoapObject) resultsRequestSOAP.getProperty(0);
            logInfo(httpTransport, METH_NAME, response);
            return(FatelwV1Return) KSoap2Utils.getObject(response,new FatelwV1Return(NAMESPACE));
        } catch (Exception e) {
            logError(httpTransport, e);
            throw e;
        }
    } 

    /**
     * Sends a token plus a list of identifiers and returns the decoded reply for them.
     */
    public FatelwV1Return getState(String token, String[] id) throws Exception {
    	final String METH_NAME = "getState";
        MySoapSerializationEnvelope envelope = makeEnvelope(METH_NAME); 
        envelope.addProperty("token", token);
        // The array is not added directly. It is rebuilt as a StringArray structure with one item
        // child per element, so {"A","B"} becomes a StringArray holding two item children, in that
        // order.
        SoapObject _id = new SoapObject(NAMESPACE, "StringArray");
        // A null array is not an error: the StringArray is still sent, just empty, exactly as for
        // a zero-length array. Null elements inside a non-null array are added as items too.
        if (id != null) {
			for(Object o:id)
				_id.addProperty("item", o);
        } 
        // The wrapper is added under the name id, so the server sees the structure rather than the
        // Java array.
        envelope.addProperty("id", _id);
        MyHttpTransportSE httpTransport = makeHttpTransport();
        try {
            httpTransport.call(METH_NAME, envelope);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
            SoapObject response = (SoapObject) resultsRequestSOAP.getProperty(0);
            logInfo(httpTransport, METH_NAME, response);
            return(FatelwV1Return) KSoap2Utils.getObject(response,new FatelwV1Return(NAMESPACE));
        } catch (Exception e) {
            logError(httpTransport, e);
            throw e;
        }
    } 

    /**
     * Deletes by a single identifier. Unlike getState, id here is one string sent as a plain
     * property, not a StringArray.
     */
    public FatelwV1Return delDocument(String token, String id) throws Exception {
    	final String METH_NAME = "delDocument";
        MySoapSerializationEnvelope envelope = makeEnvelope(METH_NAME); 
        envelope.addProperty("token", token);
        envelope.addProperty("id", id);
        MyHttpTransportSE httpTransport = makeHttpTransport();
        try {
            httpTransport.call(METH_NAME, envelope);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
            SoapObject response = (SoapObject) resultsRequestSOAP.getProperty(0);
            logInfo(httpTransport, METH_NAME, response);
            return(FatelwV1Return) KSoap2Utils.getObject(response,new FatelwV1Return(NAMESPACE));
        } catch (Exception e) {
            logError(httpTransport, e);
            throw e;
        }
    } 

    /**
     * Uses the same StringArray wrapping as getState for its id list, including the empty list
     * sent for null input.
     */
    public FatelwV1Return getDocuments(String token, String[] id) throws Exception {
    	final String METH_NAME = "getDocuments";
        MySoapSerializationEnvelope envelope = makeEnvelope(METH_NAME); 
        envelope.addProperty("token", token);
        // Each element becomes an item child in array order, so the server receives identifiers in
        // the order the caller listed them; duplicates are not removed.
        SoapObject _id = new SoapObject(NAMESPACE, "StringArray");
        if (id != null) {
			for(Object o:id)
				_id.addProperty("item", o);
        } 
        envelope.addProperty("id", _id);
        MyHttpTransportSE httpTransport = makeHttpTransport();
        try {
            httpTransport.call(METH_NAME, envelope);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
            SoapObject response = (SoapObject) resultsRequestSOAP.getProperty(0);
            logInfo(httpTransport, METH_NAME, response);
            return(FatelwV1Return) KSoap2Utils.getObject(response,new FatelwV1Return(NAMESPACE));
        } catch (Exception e) {
            logError(httpTransport, e);
            throw e;
        }
    } 

    /**
     * Single-identifier request carrying token and id; any file content comes back inside the
     * FatelwV1Return, decoded by the shared path.
     */
    public FatelwV1Return getDocumentFile(String token, String id) throws Exception {
    	final String METH_NAME = "getDocumentFile";
        MySoapSerializationEnvelope envelope = makeEnvelope(METH_NAME); 
        envelope.addProperty("token", token);
        envelope.addProperty("id", id);
        MyHttpTransportSE httpTransport = makeHttpTransport();
        try {
            httpTransport.call(METH_NAME, envelope);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
            SoapObject response = (SoapObject) resultsRequestSOAP.getProperty(0);
            logInfo(httpTransport, METH_NAME, response);
            return(FatelwV1Return) KSoap2Utils.getObject(response,new FatelwV1Return(NAMESPACE));
        } catch (Exception e) {
            logError(httpTransport, e);
            throw e;
        }
    } 

    /**
     * Adds a third string, file, after token and id; all three are plain string properties.
     */
    public FatelwV1Return getNotificationFile(String token, String id, String file) throws Exception {
    	final String METH_NAME = "getNotificationFile";
        MySoapSerializationEnvelope envelope = makeEnvelope(METH_NAME); 
        envelope.addProperty("token", token);
        envelope.addProperty("id", id);
        envelope.addProperty("file", file);
        MyHttpTransportSE httpTransport = makeHttpTransport();
        try {
            httpTransport.call(METH_NAME, envelope);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
            SoapObject response = (SoapObject) resultsRequestSOAP.getProperty(0);
            logInfo(httpTransport, METH_NAME, response);
            return(FatelwV1Return) KSoap2Utils.getObject(response,new FatelwV1Return(NAMESPACE));
        } catch (Exception e) {
            logError(httpTransport, e);
            throw e;
        }
    } 

    /**
     * Same request shape as getDocumentFile, with token then id; only the operation name differs.
     */
    public FatelwV1Return getDocumentFiles(String token, String id) throws Exception {
    	final String METH_NAME = "getDocumentFiles";
        MySoapSerializationEnvelope envelope = makeEnvelope(METH_NAME); 
        envelope.addProperty("token", token);
        envelope.addProperty("id", id);
        MyHttpTransportSE httpTransport = makeHttpTransport();
        try {
            httpTransport.call(METH_NAME, envelope);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
            SoapObject response = (SoapObject) resultsRequestSOAP.getProperty(0);
            logInfo(httpTransport, METH_NAME, response);
            return(FatelwV1Return) KSoap2Utils.getObject(response,new FatelwV1Return(NAMESPACE));
        } catch (Exception e) {
            logError(httpTransport, e);
            throw e;
        }
    } 

    /**
     * Same token and id request again, under its own operation name.
     */
    public FatelwV1Return getDocumentFilesAttach(String token, String id) throws Exception {
    	final String METH_NAME = "getDocumentFilesAttach";
        MySoapSerializationEnvelope envelope = makeEnvelope(METH_NAME); 
        envelope.addProperty("token", token);
        envelope.addProperty("id", id);
        MyHttpTransportSE httpTransport = makeHttpTransport();
        try {
            httpTransport.call(METH_NAME, envelope);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
            SoapObject response = (SoapObject) resultsRequestSOAP.getProperty(0);
            logInfo(httpTransport, METH_NAME, response);
            return(FatelwV1Return) KSoap2Utils.getObject(response,new FatelwV1Return(NAMESPACE));
        } catch (Exception e) {
            logError(httpTransport, e);
            throw e;
        }
    } 

    /**
     * Builds a filtered list request from seven string parameters. None of them is checked or
     * converted here, so date formats and empty filters are whatever the caller passes.
     */
    public FatelwV1Return getDocumentsList(String token, String dateFrom, String dateTo, String idPaese, String idCodice, String codiceFiscale, String stato) throws Exception {
    	final String METH_NAME = "getDocumentsList";
        MySoapSerializationEnvelope envelope = makeEnvelope(METH_NAME); 
        envelope.addProperty("token", token);
        // The dates travel as raw strings. A caller that wants a particular date format must
        // format the string itself before calling, since no conversion happens here.
        envelope.addProperty("dateFrom", dateFrom);
        envelope.addProperty("dateTo", dateTo);
        envelope.addProperty("idPaese", idPaese);
        envelope.addProperty("idCodice", idCodice);
        envelope.addProperty("codiceFiscale", codiceFiscale);
        envelope.addProperty("stato", stato);
        MyHttpTransportSE httpTransport = makeHttpTransport();
        try {
            httpTransport.call(METH_NAME, envelope);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
            SoapObject response = (SoapObject) resultsRequestSOAP.getProperty(0);
            logInfo(httpTransport, METH_NAME, response);
            return(FatelwV1Return) KSoap2Utils.getObject(response,new FatelwV1Return(NAMESPACE));
        } catch (Exception e) {
            logError(httpTransport, e);
            throw e;
        }
    } 

    /**
     * Sends a token and an id list wrapped as StringArray; null or empty input produces an empty
     * list in the request.
     */
    public FatelwV1Return valDocument(String token, String[] id) throws Exception {
    	final String METH_NAME = "valDocument";
        MySoapSerializationEnvelope envelope = makeEnvelope(METH_NAME); 
        envelope.addProperty("token", token);
        SoapObject _id = new SoapObject(NAMESPACE, "StringArray");
        if (id != null) {
			for(Object o:id)
				_id.addProperty("item", o);
        } 
        envelope.addProperty("id", _id);
        MyHttpTransportSE httpTransport = makeHttpTransport();
        try {
            httpTransport.call(METH_NAME, envelope);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
            SoapObject response = (SoapObject) resultsRequestSOAP.getProperty(0);
            logInfo(httpTransport, METH_NAME, response);
            return(FatelwV1Return) KSoap2Utils.getObject(response,new FatelwV1Return(NAMESPACE));
        } catch (Exception e) {
            logError(httpTransport, e);
            throw e;
        }
    } 

    /**
     * Same StringArray-based request as valDocument, under the signDocument operation name.
     */
    public FatelwV1Return signDocument(String token, String[] id) throws Exception {
    	final String METH_NAME = "signDocument";
        MySoapSerializationEnvelope envelope = makeEnvelope(METH_NAME); 
        envelope.addProperty("token", token);
        SoapObject _id = new SoapObject(NAMESPACE, "StringArray");
        if (id != null) {
			for(Object o:id)
				_id.addProperty("item", o);
        } 
        envelope.addProperty("id", _id);
        MyHttpTransportSE httpTransport = makeHttpTransport();
        try {
            httpTransport.call(METH_NAME, envelope);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
            SoapObject response = (SoapObject) resultsRequestSOAP.getProperty(0);
            logInfo(httpTransport, METH_NAME, response);
            return(FatelwV1Return) KSoap2Utils.getObject(response,new FatelwV1Return(NAMESPACE));
        } catch (Exception e) {
            logError(httpTransport, e);
            throw e;
        }
    } 

    /**
     * Same token plus StringArray shape; the single server operation named signAndConfirmDocument
     * receives the whole id list in one request.
     */
    public FatelwV1Return signAndConfirmDocument(String token, String[] id) throws Exception {
    	final String METH_NAME = "signAndConfirmDocument";
        MySoapSerializationEnvelope envelope = makeEnvelope(METH_NAME); 
        envelope.addProperty("token", token);
        SoapObject _id = new SoapObject(NAMESPACE, "StringArray");
        if (id != null) {
			for(Object o:id)
				_id.addProperty("item", o);
        } 
        envelope.addProperty("id", _id);
        MyHttpTransportSE httpTransport = makeHttpTransport();
        try {
            httpTransport.call(METH_NAME, envelope);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
            SoapObject response = (SoapObject) resultsRequestSOAP.getProperty(0);
            logInfo(httpTransport, METH_NAME, response);
            return(FatelwV1Return) KSoap2Utils.getObject(response,new FatelwV1Return(NAMESPACE));
        } catch (Exception e) {
            logError(httpTransport, e);
            throw e;
        }
    } 

    /**
     * Token plus StringArray id list, sent to the confDocument operation.
     */
    public FatelwV1Return confDocument(String token, String[] id) throws Exception {
    	final String METH_NAME = "confDocument";
        MySoapSerializationEnvelope envelope = makeEnvelope(METH_NAME); 
        envelope.addProperty("token", token);
        SoapObject _id = new SoapObject(NAMESPACE, "StringArray");
        if (id != null) {
			for(Object o:id)
				_id.addProperty("item", o);
        } 
        envelope.addProperty("id", _id);
        MyHttpTransportSE httpTransport = makeHttpTransport();
        try {
            httpTransport.call(METH_NAME, envelope);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
            SoapObject response = (SoapObject) resultsRequestSOAP.getProperty(0);
            logInfo(httpTransport, METH_NAME, response);
            return(FatelwV1Return) KSoap2Utils.getObject(response,new FatelwV1Return(NAMESPACE));
        } catch (Exception e) {
            logError(httpTransport, e);
            throw e;
        }
    } 

    /**
     * Token plus StringArray id list again; the reply is read through the same first-child path as
     * every other method.
     */
    public FatelwV1Return setCompleted(String token, String[] id) throws Exception {
    	final String METH_NAME = "setCompleted";
        MySoapSerializationEnvelope envelope = makeEnvelope(METH_NAME); 
        envelope.addProperty("token", token);
        SoapObject _id = new SoapObject(NAMESPACE, "StringArray");
        if (id != null) {
			for(Object o:id)
				_id.addProperty("item", o);
        } 
        envelope.addProperty("id", _id);
        MyHttpTransportSE httpTransport = makeHttpTransport();
        try {
            httpTransport.call(METH_NAME, envelope);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
            SoapObject response = (SoapObject) resultsRequestSOAP.getProperty(0);
            logInfo(httpTransport, METH_NAME, response);
            return(FatelwV1Return) KSoap2Utils.getObject(response,new FatelwV1Return(NAMESPACE));
        } catch (Exception e) {
            logError(httpTransport, e);
            throw e;
        }
    } 

    /**
     * Uploads file content with its hash, a descriptor with its hash, and the isLast flag. The
     * four byte arrays are added directly rather than wrapped, unlike the DF and LI upload methods
     * further down.
     */
    public FatelwV1Return sendDocumentAsync(String token, String fileName, byte[] file, byte[] hashFile, byte[] descriptor, byte[] hashDescriptor, boolean isLast) throws Exception {
    	final String METH_NAME = "sendDocumentAsync";
        MySoapSerializationEnvelope envelope = makeEnvelope(METH_NAME); 
        envelope.addProperty("token", token);
        envelope.addProperty("fileName", fileName);
        // The byte[] is handed to the envelope as-is, so its wire encoding depends on how the
        // FatelEnvelope serializes byte arrays. A null array is added as a null property rather
        // than skipped.
        envelope.addProperty("file", file);
        envelope.addProperty("hashFile", hashFile);
        envelope.addProperty("descriptor", descriptor);
        envelope.addProperty("hashDescriptor", hashDescriptor);
        // The primitive boolean is autoboxed to Boolean when added, so it is always present in the
        // request, never omitted.
        envelope.addProperty("isLast", isLast);
        MyHttpTransportSE httpTransport = makeHttpTransport();
        try {
            httpTransport.call(METH_NAME, envelope);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
            SoapObject response = (SoapObject) resultsRequestSOAP.getProperty(0);
            logInfo(httpTransport, METH_NAME, response);
            return(FatelwV1Return) KSoap2Utils.getObject(response,new FatelwV1Return(NAMESPACE));
        } catch (Exception e) {
            logError(httpTransport, e);
            throw e;
        }
    } 

    /**
     * Builds exactly the same seven-property request as sendDocumentAsync; only the operation
     * name, and so the server-side behaviour, differs.
     */
    public FatelwV1Return sendDocument(String token, String fileName, byte[] file, byte[] hashFile, byte[] descriptor, byte[] hashDescriptor, boolean isLast) throws Exception {
    	final String METH_NAME = "sendDocument";
        MySoapSerializationEnvelope envelope = makeEnvelope(METH_NAME); 
        envelope.addProperty("token", token);
        envelope.addProperty("fileName", fileName);
        envelope.addProperty("file", file);
        envelope.addProperty("hashFile", hashFile);
        envelope.addProperty("descriptor", descriptor);
        envelope.addProperty("hashDescriptor", hashDescriptor);
        envelope.addProperty("isLast", isLast);
        MyHttpTransportSE httpTransport = makeHttpTransport();
        try {
            httpTransport.call(METH_NAME, envelope);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
            SoapObject response = (SoapObject) resultsRequestSOAP.getProperty(0);
            logInfo(httpTransport, METH_NAME, response);
            return(FatelwV1Return) KSoap2Utils.getObject(response,new FatelwV1Return(NAMESPACE));
        } catch (Exception e) {
            logError(httpTransport, e);
            throw e;
        }
    } 

    /**
     * Upload without descriptor fields: token, fileName, file, hashFile and isLast, in that order,
     * with the byte arrays added directly.
     */
    public FatelwV1Return sendDocumentsAsync(String token, String fileName, byte[] file, byte[] hashFile, boolean isLast) throws Exception {
    	final String METH_NAME = "sendDocumentsAsync";
        MySoapSerializationEnvelope envelope = makeEnvelope(METH_NAME); 
        envelope.addProperty("token", token);
        envelope.addProperty("fileName", fileName);
        envelope.addProperty("file", file);
        envelope.addProperty("hashFile", hashFile);
        envelope.addProperty("isLast", isLast);
        MyHttpTransportSE httpTransport = makeHttpTransport();
        try {
            httpTransport.call(METH_NAME, envelope);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
            SoapObject response = (SoapObject) resultsRequestSOAP.getProperty(0);
            logInfo(httpTransport, METH_NAME, response);
            return(FatelwV1Return) KSoap2Utils.getObject(response,new FatelwV1Return(NAMESPACE));
        } catch (Exception e) {
            logError(httpTransport, e);
            throw e;
        }
    } 

    /**
     * Same five properties as sendDocumentsAsync, sent under the sendDocuments operation name.
     */
    public FatelwV1Return sendDocuments(String token, String fileName, byte[] file, byte[] hashFile, boolean isLast) throws Exception {
    	final String METH_NAME = "sendDocuments";
        MySoapSerializationEnvelope envelope = makeEnvelope(METH_NAME); 
        envelope.addProperty("token", token);
        envelope.addProperty("fileName", fileName);
        envelope.addProperty("file", file);
        envelope.addProperty("hashFile", hashFile);
        envelope.addProperty("isLast", isLast);
        MyHttpTransportSE httpTransport = makeHttpTransport();
        try {
            httpTransport.call(METH_NAME, envelope);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
            SoapObject response = (SoapObject) resultsRequestSOAP.getProperty(0);
            logInfo(httpTransport, METH_NAME, response);
            return(FatelwV1Return) KSoap2Utils.getObject(response,new FatelwV1Return(NAMESPACE));
        } catch (Exception e) {
            logError(httpTransport, e);
            throw e;
        }
    } 

    /**
     * Queries by fileName, so the caller must pass the same name string used for an earlier upload
     * for the server to match it.
     */
    public FatelwV1Return getEsitoImport(String token, String fileName) throws Exception {
    	final String METH_NAME = "getEsitoImport";
        MySoapSerializationEnvelope envelope = makeEnvelope(METH_NAME); 
        envelope.addProperty("token", token);
        envelope.addProperty("fileName", fileName);
        MyHttpTransportSE httpTransport = makeHttpTransport();
        try {
            httpTransport.call(METH_NAME, envelope);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
            SoapObject response = (SoapObject) resultsRequestSOAP.getProperty(0);
            logInfo(httpTransport, METH_NAME, response);
            return(FatelwV1Return) KSoap2Utils.getObject(response,new FatelwV1Return(NAMESPACE));
        } catch (Exception e) {
            logError(httpTransport, e);
            throw e;
        }
    } 

    /**
     * Token plus StringArray id list, sent to the getDocumentsFP operation.
     */
    public FatelwV1Return getDocumentsFP(String token, String[] id) throws Exception {
    	final String METH_NAME = "getDocumentsFP";
        MySoapSerializationEnvelope envelope = makeEnvelope(METH_NAME); 
        envelope.addProperty("token", token);
        SoapObject _id = new SoapObject(NAMESPACE, "StringArray");
        if (id != null) {
			for(Object o:id)
				_id.addProperty("item", o);
        } 
        envelope.addProperty("id", _id);
        MyHttpTransportSE httpTransport = makeHttpTransport();
        try {
            httpTransport.call(METH_NAME, envelope);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
            SoapObject response = (SoapObject) resultsRequestSOAP.getProperty(0);
            logInfo(httpTransport, METH_NAME, response);
            return(FatelwV1Return) KSoap2Utils.getObject(response,new FatelwV1Return(NAMESPACE));
        } catch (Exception e) {
            logError(httpTransport, e);
            throw e;
        }
    } 

    /**
     * Adds idUserExt and the unsignP7M flag to the usual token and id; the flag is autoboxed and
     * always sent, whether true or false.
     */
    public FatelwV1Return getDocumentFileFP(String token, String id, String idUserExt, boolean unsignP7M) throws Exception {
    	final String METH_NAME = "getDocumentFileFP";
        MySoapSerializationEnvelope envelope = makeEnvelope(METH_NAME); 
        envelope.addProperty("token", token);
        envelope.addProperty("id", id);
        envelope.addProperty("idUserExt", idUserExt);
        // Property order here is token, id, idUserExt, unsignP7M; the two sibling methods below
        // keep the same order.
        envelope.addProperty("unsignP7M", unsignP7M);
        MyHttpTransportSE httpTransport = makeHttpTransport();
        try {
            httpTransport.call(METH_NAME, envelope);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
            SoapObject response = (SoapObject) resultsRequestSOAP.getProperty(0);
            logInfo(httpTransport, METH_NAME, response);
            return(FatelwV1Return) KSoap2Utils.getObject(response,new FatelwV1Return(NAMESPACE));
        } catch (Exception e) {
            logError(httpTransport, e);
            throw e;
        }
    } 

    /**
     * Same four-property request as getDocumentFileFP under its own operation name.
     */
    public FatelwV1Return getDocumentFilesFP(String token, String id, String idUserExt, boolean unsignP7M) throws Exception {
    	final String METH_NAME = "getDocumentFilesFP";
        MySoapSerializationEnvelope envelope = makeEnvelope(METH_NAME); 
        envelope.addProperty("token", token);
        envelope.addProperty("id", id);
        envelope.addProperty("idUserExt", idUserExt);
        envelope.addProperty("unsignP7M", unsignP7M);
        MyHttpTransportSE httpTransport = makeHttpTransport();
        try {
            httpTransport.call(METH_NAME, envelope);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
            SoapObject response = (SoapObject) resultsRequestSOAP.getProperty(0);
            logInfo(httpTransport, METH_NAME, response);
            return(FatelwV1Return) KSoap2Utils.getObject(response,new FatelwV1Return(NAMESPACE));
        } catch (Exception e) {
            logError(httpTransport, e);
            throw e;
        }
    } 

    /**
     * Same four-property request again, sent to getDocumentFilesAttachFP.
     */
    public FatelwV1Return getDocumentFilesAttachFP(String token, String id, String idUserExt, boolean unsignP7M) throws Exception {
    	final String METH_NAME = "getDocumentFilesAttachFP";
        MySoapSerializationEnvelope envelope = makeEnvelope(METH_NAME); 
        envelope.addProperty("token", token);
        envelope.addProperty("id", id);
        envelope.addProperty("idUserExt", idUserExt);
        envelope.addProperty("unsignP7M", unsignP7M);
        MyHttpTransportSE httpTransport = makeHttpTransport();
        try {
            httpTransport.call(METH_NAME, envelope);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
            SoapObject response = (SoapObject) resultsRequestSOAP.getProperty(0);
            logInfo(httpTransport, METH_NAME, response);
            return(FatelwV1Return) KSoap2Utils.getObject(response,new FatelwV1Return(NAMESPACE));
        } catch (Exception e) {
            logError(httpTransport, e);
            throw e;
        }
    } 

    /**
     * Sends a boolean before the two date strings. The dates are still added when allDocuments is
     * true; whether the server reads them then is its own concern.
     */
    public FatelwV1Return getDocumentsListFP(String token, boolean allDocuments, String dateFrom, String dateTo) throws Exception {
    	final String METH_NAME = "getDocumentsListFP";
        MySoapSerializationEnvelope envelope = makeEnvelope(METH_NAME); 
        envelope.addProperty("token", token);
        // Autoboxed and placed second, so the request order is token, allDocuments, dateFrom,
        // dateTo.
        envelope.addProperty("allDocuments", allDocuments);
        envelope.addProperty("dateFrom", dateFrom);
        envelope.addProperty("dateTo", dateTo);
        MyHttpTransportSE httpTransport = makeHttpTransport();
        try {
            httpTransport.call(METH_NAME, envelope);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
            SoapObject response = (SoapObject) resultsRequestSOAP.getProperty(0);
            logInfo(httpTransport, METH_NAME, response);
            return(FatelwV1Return) KSoap2Utils.getObject(response,new FatelwV1Return(NAMESPACE));
        } catch (Exception e) {
            logError(httpTransport, e);
            throw e;
        }
    } 

    /**
     * Four plain string properties: token, id, file, idUserExt.
     */
    public FatelwV1Return getNotificationFileFP(String token, String id, String file, String idUserExt) throws Exception {
    	final String METH_NAME = "getNotificationFileFP";
        MySoapSerializationEnvelope envelope = makeEnvelope(METH_NAME); 
        envelope.addProperty("token", token);
        envelope.addProperty("id", id);
        envelope.addProperty("file", file);
        envelope.addProperty("idUserExt", idUserExt);
        MyHttpTransportSE httpTransport = makeHttpTransport();
        try {
            httpTransport.call(METH_NAME, envelope);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
            SoapObject response = (SoapObject) resultsRequestSOAP.getProperty(0);
            logInfo(httpTransport, METH_NAME, response);
            return(FatelwV1Return) KSoap2Utils.getObject(response,new FatelwV1Return(NAMESPACE));
        } catch (Exception e) {
            logError(httpTransport, e);
            throw e;
        }
    } 

    /**
     * Combines a StringArray id list with three plain strings, so one request carries several
     * identifiers together with the tipoNotifica, motivo and idCessionario values.
     */
    public FatelwV1Return genNotifyFP(String token, String[] id, String tipoNotifica, String motivo, String idCessionario) throws Exception {
    	final String METH_NAME = "genNotifyFP";
        MySoapSerializationEnvelope envelope = makeEnvelope(METH_NAME); 
        envelope.addProperty("token", token);
        SoapObject _id = new SoapObject(NAMESPACE, "StringArray");
        if (id != null) {
			for(Object o:id)
				_id.addProperty("item", o);
        } 
        envelope.addProperty("id", _id);
        // These three strings follow the id structure in the request; they are sent even if null.
        envelope.addProperty("tipoNotifica", tipoNotifica);
        envelope.addProperty("motivo", motivo);
        envelope.addProperty("idCessionario", idCessionario);
        MyHttpTransportSE httpTransport = makeHttpTransport();
        try {
            httpTransport.call(METH_NAME, envelope);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
            SoapObject response = (SoapObject) resultsRequestSOAP.getProperty(0);
            logInfo(httpTransport, METH_NAME, response);
            return(FatelwV1Return) KSoap2Utils.getObject(response,new FatelwV1Return(NAMESPACE));
        } catch (Exception e) {
            logError(httpTransport, e);
            throw e;
        }
    } 

    /**
     * The int position is autoboxed to Integer and sent as given; no range check is made, so a
     * negative or too-large value is passed straight to the server.
     */
    public FatelwV1Return getFatturaFile(String token, String id, int position) throws Exception {
    	final String METH_NAME = "getFatturaFile";
        MySoapSerializationEnvelope envelope = makeEnvelope(METH_NAME); 
        envelope.addProperty("token", token);
        envelope.addProperty("id", id);
        // Added last, after token and id, matching the order in which the method takes its
        // parameters.
        envelope.addProperty("position", position);
        MyHttpTransportSE httpTransport = makeHttpTransport();
        try {
            httpTransport.call(METH_NAME, envelope);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
            SoapObject response = (SoapObject) resultsRequestSOAP.getProperty(0);
            logInfo(httpTransport, METH_NAME, response);
            return(FatelwV1Return) KSoap2Utils.getObject(response,new FatelwV1Return(NAMESPACE));
        } catch (Exception e) {
            logError(httpTransport, e);
            throw e;
        }
    } 

    /**
     * Same upload shape as sendDocument plus a trailing stato string; the byte arrays are still
     * added directly, not wrapped.
     */
    public FatelwV1Return sendDocumentFP(String token, String fileName, byte[] file, byte[] hashFile, byte[] descriptor, byte[] hashDescriptor, boolean isLast, String stato) throws Exception {
    	final String METH_NAME = "sendDocumentFP";
        MySoapSerializationEnvelope envelope = makeEnvelope(METH_NAME); 
        envelope.addProperty("token", token);
        envelope.addProperty("fileName", fileName);
        envelope.addProperty("file", file);
        envelope.addProperty("hashFile", hashFile);
        envelope.addProperty("descriptor", descriptor);
        envelope.addProperty("hashDescriptor", hashDescriptor);
        envelope.addProperty("isLast", isLast);
        // stato comes after isLast, so it is the eighth and final property of the request.
        envelope.addProperty("stato", stato);
        MyHttpTransportSE httpTransport = makeHttpTransport();
        try {
            httpTransport.call(METH_NAME, envelope);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
            SoapObject response = (SoapObject) resultsRequestSOAP.getProperty(0);
            logInfo(httpTransport, METH_NAME, response);
            return(FatelwV1Return) KSoap2Utils.getObject(response,new FatelwV1Return(NAMESPACE));
        } catch (Exception e) {
            logError(httpTransport, e);
            throw e;
        }
    } 

    /**
     * The five-property upload of sendDocuments with stato appended as a sixth property.
     */
    public FatelwV1Return sendDocumentsFP(String token, String fileName, byte[] file, byte[] hashFile, boolean isLast, String stato) throws Exception {
    	final String METH_NAME = "sendDocumentsFP";
        MySoapSerializationEnvelope envelope = makeEnvelope(METH_NAME); 
        envelope.addProperty("token", token);
        envelope.addProperty("fileName", fileName);
        envelope.addProperty("file", file);
        envelope.addProperty("hashFile", hashFile);
        envelope.addProperty("isLast", isLast);
        envelope.addProperty("stato", stato);
        MyHttpTransportSE httpTransport = makeHttpTransport();
        try {
            httpTransport.call(METH_NAME, envelope);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
            SoapObject response = (SoapObject) resultsRequestSOAP.getProperty(0);
            logInfo(httpTransport, METH_NAME, response);
            return(FatelwV1Return) KSoap2Utils.getObject(response,new FatelwV1Return(NAMESPACE));
        } catch (Exception e) {
            logError(httpTransport, e);
            throw e;
        }
    } 

    /**
     * Token plus StringArray id list for the getStateDF operation; null ids yield an empty list.
     */
    public FatelwV1Return getStateDF(String token, String[] id) throws Exception {
    	final String METH_NAME = "getStateDF";
        MySoapSerializationEnvelope envelope = makeEnvelope(METH_NAME); 
        envelope.addProperty("token", token);
        SoapObject _id = new SoapObject(NAMESPACE, "StringArray");
        if (id != null) {
			for(Object o:id)
				_id.addProperty("item", o);
        } 
        envelope.addProperty("id", _id);
        MyHttpTransportSE httpTransport = makeHttpTransport();
        try {
            httpTransport.call(METH_NAME, envelope);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
            SoapObject response = (SoapObject) resultsRequestSOAP.getProperty(0);
            logInfo(httpTransport, METH_NAME, response);
            return(FatelwV1Return) KSoap2Utils.getObject(response,new FatelwV1Return(NAMESPACE));
        } catch (Exception e) {
            logError(httpTransport, e);
            throw e;
        }
    } 

    /**
     * Single string id, sent as a plain property rather than an array.
     */
    public FatelwV1Return delDocumentDF(String token, String id) throws Exception {
    	final String METH_NAME = "delDocumentDF";
        MySoapSerializationEnvelope envelope = makeEnvelope(METH_NAME); 
        envelope.addProperty("token", token);
        envelope.addProperty("id", id);
        MyHttpTransportSE httpTransport = makeHttpTransport();
        try {
            httpTransport.call(METH_NAME, envelope);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
            SoapObject response = (SoapObject) resultsRequestSOAP.getProperty(0);
            logInfo(httpTransport, METH_NAME, response);
            return(FatelwV1Return) KSoap2Utils.getObject(response,new FatelwV1Return(NAMESPACE));
        } catch (Exception e) {
            logError(httpTransport, e);
            throw e;
        }
    } 

    /**
     * Token plus StringArray id list, sent to getDocumentsDF.
     */
    public FatelwV1Return getDocumentsDF(String token, String[] id) throws Exception {
    	final String METH_NAME = "getDocumentsDF";
        MySoapSerializationEnvelope envelope = makeEnvelope(METH_NAME); 
        envelope.addProperty("token", token);
        SoapObject _id = new SoapObject(NAMESPACE, "StringArray");
        if (id != null) {
			for(Object o:id)
				_id.addProperty("item", o);
        } 
        envelope.addProperty("id", _id);
        MyHttpTransportSE httpTransport = makeHttpTransport();
        try {
            httpTransport.call(METH_NAME, envelope);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
            SoapObject response = (SoapObject) resultsRequestSOAP.getProperty(0);
            logInfo(httpTransport, METH_NAME, response);
            return(FatelwV1Return) KSoap2Utils.getObject(response,new FatelwV1Return(NAMESPACE));
        } catch (Exception e) {
            logError(httpTransport, e);
            throw e;
        }
    } 

    /**
     * Token and single id request under getDocumentFileDF.
     */
    public FatelwV1Return getDocumentFileDF(String token, String id) throws Exception {
    	final String METH_NAME = "getDocumentFileDF";
        MySoapSerializationEnvelope envelope = makeEnvelope(METH_NAME); 
        envelope.addProperty("token", token);
        envelope.addProperty("id", id);
        MyHttpTransportSE httpTransport = makeHttpTransport();
        try {
            httpTransport.call(METH_NAME, envelope);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
            SoapObject response = (SoapObject) resultsRequestSOAP.getProperty(0);
            logInfo(httpTransport, METH_NAME, response);
            return(FatelwV1Return) KSoap2Utils.getObject(response,new FatelwV1Return(NAMESPACE));
        } catch (Exception e) {
            logError(httpTransport, e);
            throw e;
        }
    } 

    /**
     * Token, id and file strings, mirroring getNotificationFile under a different operation name.
     */
    public FatelwV1Return getNotificationFileDF(String token, String id, String file) throws Exception {
    	final String METH_NAME = "getNotificationFileDF";
        MySoapSerializationEnvelope envelope = makeEnvelope(METH_NAME); 
        envelope.addProperty("token", token);
        envelope.addProperty("id", id);
        envelope.addProperty("file", file);
        MyHttpTransportSE httpTransport = makeHttpTransport();
        try {
            httpTransport.call(METH_NAME, envelope);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
            SoapObject response = (SoapObject) resultsRequestSOAP.getProperty(0);
            logInfo(httpTransport, METH_NAME, response);
            return(FatelwV1Return) KSoap2Utils.getObject(response,new FatelwV1Return(NAMESPACE));
        } catch (Exception e) {
            logError(httpTransport, e);
            throw e;
        }
    } 

    /**
     * Token and single id, sent to getDocumentFilesDF.
     */
    public FatelwV1Return getDocumentFilesDF(String token, String id) throws Exception {
    	final String METH_NAME = "getDocumentFilesDF";
        MySoapSerializationEnvelope envelope = makeEnvelope(METH_NAME); 
        envelope.addProperty("token", token);
        envelope.addProperty("id", id);
        MyHttpTransportSE httpTransport = makeHttpTransport();
        try {
            httpTransport.call(METH_NAME, envelope);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
            SoapObject response = (SoapObject) resultsRequestSOAP.getProperty(0);
            logInfo(httpTransport, METH_NAME, response);
            return(FatelwV1Return) KSoap2Utils.getObject(response,new FatelwV1Return(NAMESPACE));
        } catch (Exception e) {
            logError(httpTransport, e);
            throw e;
        }
    } 

    /**
     * Token plus StringArray id list for valDocumentDF.
     */
    public FatelwV1Return valDocumentDF(String token, String[] id) throws Exception {
    	final String METH_NAME = "valDocumentDF";
        MySoapSerializationEnvelope envelope = makeEnvelope(METH_NAME); 
        envelope.addProperty("token", token);
        SoapObject _id = new SoapObject(NAMESPACE, "StringArray");
        if (id != null) {
			for(Object o:id)
				_id.addProperty("item", o);
        } 
        envelope.addProperty("id", _id);
        MyHttpTransportSE httpTransport = makeHttpTransport();
        try {
            httpTransport.call(METH_NAME, envelope);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
            SoapObject response = (SoapObject) resultsRequestSOAP.getProperty(0);
            logInfo(httpTransport, METH_NAME, response);
            return(FatelwV1Return) KSoap2Utils.getObject(response,new FatelwV1Return(NAMESPACE));
        } catch (Exception e) {
            logError(httpTransport, e);
            throw e;
        }
    } 

    /**
     * Checks a file by name, content and hash. Unlike the upload methods without a suffix, the
     * bytes are expanded into byteArray structures here rather than passed as byte[].
     */
    public FatelwV1Return chkDocumentDF(String token, String fileName, byte[] file, byte[] hashFile) throws Exception {
    	final String METH_NAME = "chkDocumentDF";
        MySoapSerializationEnvelope envelope = makeEnvelope(METH_NAME); 
        envelope.addProperty("token", token);
        envelope.addProperty("fileName", fileName);
        // Each byte becomes its own item child, so a 3-byte file produces three item elements and
        // a 1,000-byte file produces a thousand, making the request much larger than the raw data.
        SoapObject _file = new SoapObject(NAMESPACE, "byteArray");
        if (file != null) {
			// Iterating a byte[] as Object autoboxes each byte to Byte; a null array leaves the
			// byteArray empty, which is sent just like a zero-length array.
			for(Object o:file)
				_file.addProperty("item", o);
        } 
        envelope.addProperty("file", _file);
        // The hash gets its own separate byteArray wrapper, built the same way and added under
        // hashFile after file.
        SoapObject _hashFile = new SoapObject(NAMESPACE, "byteArray");
        if (hashFile != null) {
			for(Object o:hashFile)
				_hashFile.addProperty("item", o);
        } 
        envelope.addProperty("hashFile", _hashFile);
        MyHttpTransportSE httpTransport = makeHttpTransport();
        try {
            httpTransport.call(METH_NAME, envelope);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
            SoapObject response = (SoapObject) resultsRequestSOAP.getProperty(0);
            logInfo(httpTransport, METH_NAME, response);
            return(FatelwV1Return) KSoap2Utils.getObject(response,new FatelwV1Return(NAMESPACE));
        } catch (Exception e) {
            logError(httpTransport, e);
            throw e;
        }
    } 

    /**
     * StringArray id list followed by a signService string, sent in that order.
     */
    public FatelwV1Return signDocumentDF(String token, String[] id, String signService) throws Exception {
    	final String METH_NAME = "signDocumentDF";
        MySoapSerializationEnvelope envelope = makeEnvelope(METH_NAME); 
        envelope.addProperty("token", token);
        SoapObject _id = new SoapObject(NAMESPACE, "StringArray");
        if (id != null) {
			for(Object o:id)
				_id.addProperty("item", o);
        } 
        envelope.addProperty("id", _id);
        envelope.addProperty("signService", signService);
        MyHttpTransportSE httpTransport = makeHttpTransport();
        try {
            httpTransport.call(METH_NAME, envelope);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
            SoapObject response = (SoapObject) resultsRequestSOAP.getProperty(0);
            logInfo(httpTransport, METH_NAME, response);
            return(FatelwV1Return) KSoap2Utils.getObject(response,new FatelwV1Return(NAMESPACE));
        } catch (Exception e) {
            logError(httpTransport, e);
            throw e;
        }
    } 

    /**
     * Same request shape as signDocumentDF, sent to the combined signAndConfirmDocumentDF
     * operation.
     */
    public FatelwV1Return signAndConfirmDocumentDF(String token, String[] id, String signService) throws Exception {
    	final String METH_NAME = "signAndConfirmDocumentDF";
        MySoapSerializationEnvelope envelope = makeEnvelope(METH_NAME); 
        envelope.addProperty("token", token);
        SoapObject _id = new SoapObject(NAMESPACE, "StringArray");
        if (id != null) {
			for(Object o:id)
				_id.addProperty("item", o);
        } 
        envelope.addProperty("id", _id);
        envelope.addProperty("signService", signService);
        MyHttpTransportSE httpTransport = makeHttpTransport();
        try {
            httpTransport.call(METH_NAME, envelope);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
            SoapObject response = (SoapObject) resultsRequestSOAP.getProperty(0);
            logInfo(httpTransport, METH_NAME, response);
            return(FatelwV1Return) KSoap2Utils.getObject(response,new FatelwV1Return(NAMESPACE));
        } catch (Exception e) {
            logError(httpTransport, e);
            throw e;
        }
    } 

    /**
     * Token plus StringArray id list, sent to confDocumentDF.
     */
    public FatelwV1Return confDocumentDF(String token, String[] id) throws Exception {
    	final String METH_NAME = "confDocumentDF";
        MySoapSerializationEnvelope envelope = makeEnvelope(METH_NAME); 
        envelope.addProperty("token", token);
        SoapObject _id = new SoapObject(NAMESPACE, "StringArray");
        if (id != null) {
			for(Object o:id)
				_id.addProperty("item", o);
        } 
        envelope.addProperty("id", _id);
        MyHttpTransportSE httpTransport = makeHttpTransport();
        try {
            httpTransport.call(METH_NAME, envelope);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
            SoapObject response = (SoapObject) resultsRequestSOAP.getProperty(0);
            logInfo(httpTransport, METH_NAME, response);
            return(FatelwV1Return) KSoap2Utils.getObject(response,new FatelwV1Return(NAMESPACE));
        } catch (Exception e) {
            logError(httpTransport, e);
            throw e;
        }
    } 

    /**
     * The seven-argument upload of sendDocument, but all four byte arrays are expanded into
     * separate byteArray structures of per-byte item children before isLast is added.
     */
    public FatelwV1Return sendDocumentDF(String token, String fileName, byte[] file, byte[] hashFile, byte[] descriptor, byte[] hashDescriptor, boolean isLast) throws Exception {
    	final String METH_NAME = "sendDocumentDF";
        MySoapSerializationEnvelope envelope = makeEnvelope(METH_NAME); 
        envelope.addProperty("token", token);
        envelope.addProperty("fileName", fileName);
        SoapObject _file = new SoapObject(NAMESPACE, "byteArray");
        if (file != null) {
			for(Object o:file)
				_file.addProperty("item", o);
        } 
        envelope.addProperty("file", _file);
        SoapObject _hashFile = new SoapObject(NAMESPACE, "byteArray");
        if (hashFile != null) {
			for(Object o:hashFile)
				_hashFile.addProperty("item", o);
        } 
        envelope.addProperty("hashFile", _hashFile);
        // The descriptor and its hash are wrapped the same way as file and hashFile; a null
        // argument gives an empty byteArray rather than an omitted property.
        SoapObject _descriptor = new SoapObject(NAMESPACE, "byteArray");
        if (descriptor != null) {
			for(Object o:descriptor)
				_descriptor.addProperty("item", o);
        } 
        envelope.addProperty("descriptor", _descriptor);
        SoapObject _hashDescriptor = new SoapObject(NAMESPACE, "byteArray");
        if (hashDescriptor != null) {
			for(Object o:hashDescriptor)
				_hashDescriptor.addProperty("item", o);
        } 
        envelope.addProperty("hashDescriptor", _hashDescriptor);
        // The flag is added only after all four byteArray structures, keeping the same property
        // order as sendDocument.
        envelope.addProperty("isLast", isLast);
        MyHttpTransportSE httpTransport = makeHttpTransport();
        try {
            httpTransport.call(METH_NAME, envelope);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
            SoapObject response = (SoapObject) resultsRequestSOAP.getProperty(0);
            logInfo(httpTransport, METH_NAME, response);
            return(FatelwV1Return) KSoap2Utils.getObject(response,new FatelwV1Return(NAMESPACE));
        } catch (Exception e) {
            logError(httpTransport, e);
            throw e;
        }
    } 

    /**
     * The five-argument upload with file and hashFile expanded into byteArray structures.
     */
    public FatelwV1Return sendDocumentsDF(String token, String fileName, byte[] file, byte[] hashFile, boolean isLast) throws Exception {
    	final String METH_NAME = "sendDocumentsDF";
        MySoapSerializationEnvelope envelope = makeEnvelope(METH_NAME); 
        envelope.addProperty("token", token);
        envelope.addProperty("fileName", fileName);
        SoapObject _file = new SoapObject(NAMESPACE, "byteArray");
        if (file != null) {
			for(Object o:file)
				_file.addProperty("item", o);
        } 
        envelope.addProperty("file", _file);
        SoapObject _hashFile = new SoapObject(NAMESPACE, "byteArray");
        if (hashFile != null) {
			for(Object o:hashFile)
				_hashFile.addProperty("item", o);
        } 
        envelope.addProperty("hashFile", _hashFile);
        envelope.addProperty("isLast", isLast);
        MyHttpTransportSE httpTransport = makeHttpTransport();
        try {
            httpTransport.call(METH_NAME, envelope);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
            SoapObject response = (SoapObject) resultsRequestSOAP.getProperty(0);
            logInfo(httpTransport, METH_NAME, response);
            return(FatelwV1Return) KSoap2Utils.getObject(response,new FatelwV1Return(NAMESPACE));
        } catch (Exception e) {
            logError(httpTransport, e);
            throw e;
        }
    } 

    /**
     * Token plus StringArray id list, sent to getStateLI.
     */
    public FatelwV1Return getStateLI(String token, String[] id) throws Exception {
    	final String METH_NAME = "getStateLI";
        MySoapSerializationEnvelope envelope = makeEnvelope(METH_NAME); 
        envelope.addProperty("token", token);
        SoapObject _id = new SoapObject(NAMESPACE, "StringArray");
        if (id != null) {
			for(Object o:id)
				_id.addProperty("item", o);
        } 
        envelope.addProperty("id", _id);
        MyHttpTransportSE httpTransport = makeHttpTransport();
        try {
            httpTransport.call(METH_NAME, envelope);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
            SoapObject response = (SoapObject) resultsRequestSOAP.getProperty(0);
            logInfo(httpTransport, METH_NAME, response);
            return(FatelwV1Return) KSoap2Utils.getObject(response,new FatelwV1Return(NAMESPACE));
        } catch (Exception e) {
            logError(httpTransport, e);
            throw e;
        }
    } 

    /**
     * Single id deleted through delDocumentLI; the id is a plain string property.
     */
    public FatelwV1Return delDocumentLI(String token, String id) throws Exception {
    	final String METH_NAME = "delDocumentLI";
        MySoapSerializationEnvelope envelope = makeEnvelope(METH_NAME); 
        envelope.addProperty("token", token);
        envelope.addProperty("id", id);
        MyHttpTransportSE httpTransport = makeHttpTransport();
        try {
            httpTransport.call(METH_NAME, envelope);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
            SoapObject response = (SoapObject) resultsRequestSOAP.getProperty(0);
            logInfo(httpTransport, METH_NAME, response);
            return(FatelwV1Return) KSoap2Utils.getObject(response,new FatelwV1Return(NAMESPACE));
        } catch (Exception e) {
            logError(httpTransport, e);
            throw e;
        }
    } 

    /**
     * Token plus StringArray id list for getDocumentsLI.
     */
    public FatelwV1Return getDocumentsLI(String token, String[] id) throws Exception {
    	final String METH_NAME = "getDocumentsLI";
        MySoapSerializationEnvelope envelope = makeEnvelope(METH_NAME); 
        envelope.addProperty("token", token);
        SoapObject _id = new SoapObject(NAMESPACE, "StringArray");
        if (id != null) {
			for(Object o:id)
				_id.addProperty("item", o);
        } 
        envelope.addProperty("id", _id);
        MyHttpTransportSE httpTransport = makeHttpTransport();
        try {
            httpTransport.call(METH_NAME, envelope);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
            SoapObject response = (SoapObject) resultsRequestSOAP.getProperty(0);
            logInfo(httpTransport, METH_NAME, response);
            return(FatelwV1Return) KSoap2Utils.getObject(response,new FatelwV1Return(NAMESPACE));
        } catch (Exception e) {
            logError(httpTransport, e);
            throw e;
        }
    } 

    /**
     * Token and single id under getDocumentFileLI.
     */
    public FatelwV1Return getDocumentFileLI(String token, String id) throws Exception {
    	final String METH_NAME = "getDocumentFileLI";
        MySoapSerializationEnvelope envelope = makeEnvelope(METH_NAME); 
        envelope.addProperty("token", token);
        envelope.addProperty("id", id);
        MyHttpTransportSE httpTransport = makeHttpTransport();
        try {
            httpTransport.call(METH_NAME, envelope);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
            SoapObject response = (SoapObject) resultsRequestSOAP.getProperty(0);
            logInfo(httpTransport, METH_NAME, response);
            return(FatelwV1Return) KSoap2Utils.getObject(response,new FatelwV1Return(NAMESPACE));
        } catch (Exception e) {
            logError(httpTransport, e);
            throw e;
        }
    } 

    /**
     * Token, id and file strings for getNotificationFileLI.
     */
    public FatelwV1Return getNotificationFileLI(String token, String id, String file) throws Exception {
    	final String METH_NAME = "getNotificationFileLI";
        MySoapSerializationEnvelope envelope = makeEnvelope(METH_NAME); 
        envelope.addProperty("token", token);
        envelope.addProperty("id", id);
        envelope.addProperty("file", file);
        MyHttpTransportSE httpTransport = makeHttpTransport();
        try {
            httpTransport.call(METH_NAME, envelope);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
            SoapObject response = (SoapObject) resultsRequestSOAP.getProperty(0);
            logInfo(httpTransport, METH_NAME, response);
            return(FatelwV1Return) KSoap2Utils.getObject(response,new FatelwV1Return(NAMESPACE));
        } catch (Exception e) {
            logError(httpTransport, e);
            throw e;
        }
    } 

    /**
     * Token and single id under getDocumentFilesLI.
     */
    public FatelwV1Return getDocumentFilesLI(String token, String id) throws Exception {
    	final String METH_NAME = "getDocumentFilesLI";
        MySoapSerializationEnvelope envelope = makeEnvelope(METH_NAME); 
        envelope.addProperty("token", token);
        envelope.addProperty("id", id);
        MyHttpTransportSE httpTransport = makeHttpTransport();
        try {
            httpTransport.call(METH_NAME, envelope);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
            SoapObject response = (SoapObject) resultsRequestSOAP.getProperty(0);
            logInfo(httpTransport, METH_NAME, response);
            return(FatelwV1Return) KSoap2Utils.getObject(response,new FatelwV1Return(NAMESPACE));
        } catch (Exception e) {
            logError(httpTransport, e);
            throw e;
        }
    } 

    /**
     * Token plus StringArray id list for valDocumentLI.
     */
    public FatelwV1Return valDocumentLI(String token, String[] id) throws Exception {
    	final String METH_NAME = "valDocumentLI";
        MySoapSerializationEnvelope envelope = makeEnvelope(METH_NAME); 
        envelope.addProperty("token", token);
        SoapObject _id = new SoapObject(NAMESPACE, "StringArray");
        if (id != null) {
			for(Object o:id)
				_id.addProperty("item", o);
        } 
        envelope.addProperty("id", _id);
        MyHttpTransportSE httpTransport = makeHttpTransport();
        try {
            httpTransport.call(METH_NAME, envelope);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
            SoapObject response = (SoapObject) resultsRequestSOAP.getProperty(0);
            logInfo(httpTransport, METH_NAME, response);
            return(FatelwV1Return) KSoap2Utils.getObject(response,new FatelwV1Return(NAMESPACE));
        } catch (Exception e) {
            logError(httpTransport, e);
            throw e;
        }
    } 

    /**
     * Same byteArray expansion as chkDocumentDF: each byte of file and hashFile becomes one item
     * child.
     */
    public FatelwV1Return chkDocumentLI(String token, String fileName, byte[] file, byte[] hashFile) throws Exception {
    	final String METH_NAME = "chkDocumentLI";
        MySoapSerializationEnvelope envelope = makeEnvelope(METH_NAME); 
        envelope.addProperty("token", token);
        envelope.addProperty("fileName", fileName);
        SoapObject _file = new SoapObject(NAMESPACE, "byteArray");
        if (file != null) {
			for(Object o:file)
				_file.addProperty("item", o);
        } 
        envelope.addProperty("file", _file);
        SoapObject _hashFile = new SoapObject(NAMESPACE, "byteArray");
        if (hashFile != null) {
			for(Object o:hashFile)
				_hashFile.addProperty("item", o);
        } 
        envelope.addProperty("hashFile", _hashFile);
        MyHttpTransportSE httpTransport = makeHttpTransport();
        try {
            httpTransport.call(METH_NAME, envelope);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
            SoapObject response = (SoapObject) resultsRequestSOAP.getProperty(0);
            logInfo(httpTransport, METH_NAME, response);
            return(FatelwV1Return) KSoap2Utils.getObject(response,new FatelwV1Return(NAMESPACE));
        } catch (Exception e) {
            logError(httpTransport, e);
            throw e;
        }
    } 

    /**
     * StringArray id list followed by signService, as in signDocumentDF.
     */
    public FatelwV1Return signDocumentLI(String token, String[] id, String signService) throws Exception {
    	final String METH_NAME = "signDocumentLI";
        MySoapSerializationEnvelope envelope = makeEnvelope(METH_NAME); 
        envelope.addProperty("token", token);
        SoapObject _id = new SoapObject(NAMESPACE, "StringArray");
        if (id != null) {
			for(Object o:id)
				_id.addProperty("item", o);
        } 
        envelope.addProperty("id", _id);
        envelope.addProperty("signService", signService);
        MyHttpTransportSE httpTransport = makeHttpTransport();
        try {
            httpTransport.call(METH_NAME, envelope);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
            SoapObject response = (SoapObject) resultsRequestSOAP.getProperty(0);
            logInfo(httpTransport, METH_NAME, response);
            return(FatelwV1Return) KSoap2Utils.getObject(response,new FatelwV1Return(NAMESPACE));
        } catch (Exception e) {
            logError(httpTransport, e);
            throw e;
        }
    } 

    /**
     * Same request as signDocumentLI under the combined sign-and-confirm operation name.
     */
    public FatelwV1Return signAndConfirmDocumentLI(String token, String[] id, String signService) throws Exception {
    	final String METH_NAME = "signAndConfirmDocumentLI";
        MySoapSerializationEnvelope envelope = makeEnvelope(METH_NAME); 
        envelope.addProperty("token", token);
        SoapObject _id = new SoapObject(NAMESPACE, "StringArray");
        if (id != null) {
			for(Object o:id)
				_id.addProperty("item", o);
        } 
        envelope.addProperty("id", _id);
        envelope.addProperty("signService", signService);
        MyHttpTransportSE httpTransport = makeHttpTransport();
        try {
            httpTransport.call(METH_NAME, envelope);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
            SoapObject response = (SoapObject) resultsRequestSOAP.getProperty(0);
            logInfo(httpTransport, METH_NAME, response);
            return(FatelwV1Return) KSoap2Utils.getObject(response,new FatelwV1Return(NAMESPACE));
        } catch (Exception e) {
            logError(httpTransport, e);
            throw e;
        }
    } 

    /**
     * Token plus StringArray id list for confDocumentLI.
     */
    public FatelwV1Return confDocumentLI(String token, String[] id) throws Exception {
    	final String METH_NAME = "confDocumentLI";
        MySoapSerializationEnvelope envelope = makeEnvelope(METH_NAME); 
        envelope.addProperty("token", token);
        SoapObject _id = new SoapObject(NAMESPACE, "StringArray");
        if (id != null) {
			for(Object o:id)
				_id.addProperty("item", o);
        } 
        envelope.addProperty("id", _id);
        MyHttpTransportSE httpTransport = makeHttpTransport();
        try {
            httpTransport.call(METH_NAME, envelope);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
            SoapObject response = (SoapObject) resultsRequestSOAP.getProperty(0);
            logInfo(httpTransport, METH_NAME, response);
            return(FatelwV1Return) KSoap2Utils.getObject(response,new FatelwV1Return(NAMESPACE));
        } catch (Exception e) {
            logError(httpTransport, e);
            throw e;
        }
    } 

    /**
     * Four byte arrays expanded per byte into byteArray structures, then isLast; mirrors
     * sendDocumentDF.
     */
    public FatelwV1Return sendDocumentLI(String token, String fileName, byte[] file, byte[] hashFile, byte[] descriptor, byte[] hashDescriptor, boolean isLast) throws Exception {
    	final String METH_NAME = "sendDocumentLI";
        MySoapSerializationEnvelope envelope = makeEnvelope(METH_NAME); 
        envelope.addProperty("token", token);
        envelope.addProperty("fileName", fileName);
        SoapObject _file = new SoapObject(NAMESPACE, "byteArray");
        if (file != null) {
			for(Object o:file)
				_file.addProperty("item", o);
        } 
        envelope.addProperty("file", _file);
        SoapObject _hashFile = new SoapObject(NAMESPACE, "byteArray");
        if (hashFile != null) {
			for(Object o:hashFile)
				_hashFile.addProperty("item", o);
        } 
        envelope.addProperty("hashFile", _hashFile);
        SoapObject _descriptor = new SoapObject(NAMESPACE, "byteArray");
        if (descriptor != null) {
			for(Object o:descriptor)
				_descriptor.addProperty("item", o);
        } 
        envelope.addProperty("descriptor", _descriptor);
        SoapObject _hashDescriptor = new SoapObject(NAMESPACE, "byteArray");
        if (hashDescriptor != null) {
			for(Object o:hashDescriptor)
				_hashDescriptor.addProperty("item", o);
        } 
        envelope.addProperty("hashDescriptor", _hashDescriptor);
        envelope.addProperty("isLast", isLast);
        MyHttpTransportSE httpTransport = makeHttpTransport();
        try {
            httpTransport.call(METH_NAME, envelope);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
            SoapObject response = (SoapObject) resultsRequestSOAP.getProperty(0);
            logInfo(httpTransport, METH_NAME, response);
            return(FatelwV1Return) KSoap2Utils.getObject(response,new FatelwV1Return(NAMESPACE));
        } catch (Exception e) {
            logError(httpTransport, e);
            throw e;
        }
    } 

    /**
     * Five-argument upload with the file and hash expanded into byteArray structures, as in
     * sendDocumentsDF.
     */
    public FatelwV1Return sendDocumentsLI(String token, String fileName, byte[] file, byte[] hashFile, boolean isLast) throws Exception {
    	final String METH_NAME = "sendDocumentsLI";
        MySoapSerializationEnvelope envelope = makeEnvelope(METH_NAME); 
        envelope.addProperty("token", token);
        envelope.addProperty("fileName", fileName);
        SoapObject _file = new SoapObject(NAMESPACE, "byteArray");
        if (file != null) {
			for(Object o:file)
				_file.addProperty("item", o);
        } 
        envelope.addProperty("file", _file);
        SoapObject _hashFile = new SoapObject(NAMESPACE, "byteArray");
        if (hashFile != null) {
			for(Object o:hashFile)
				_hashFile.addProperty("item", o);
        } 
        envelope.addProperty("hashFile", _hashFile);
        envelope.addProperty("isLast", isLast);
        MyHttpTransportSE httpTransport = makeHttpTransport();
        try {
            httpTransport.call(METH_NAME, envelope);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
            SoapObject response = (SoapObject) resultsRequestSOAP.getProperty(0);
            logInfo(httpTransport, METH_NAME, response);
            return(FatelwV1Return) KSoap2Utils.getObject(response,new FatelwV1Return(NAMESPACE));
        } catch (Exception e) {
            logError(httpTransport, e);
            throw e;
        }
    } 

    /**
     * Sends a token and one FatelwV1Azienda structure; serializing that object is left entirely to
     * the envelope.
     */
    public FatelwV1Return genAzienda(String token, FatelwV1Azienda azienda) throws Exception {
    	final String METH_NAME = "genAzienda";
        MySoapSerializationEnvelope envelope = makeEnvelope(METH_NAME); 
        envelope.addProperty("token", token);
        envelope.addProperty("azienda", azienda);
        MyHttpTransportSE httpTransport = makeHttpTransport();
        try {
            httpTransport.call(METH_NAME, envelope);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
            SoapObject response = (SoapObject) resultsRequestSOAP.getProperty(0);
            logInfo(httpTransport, METH_NAME, response);
            return(FatelwV1Return) KSoap2Utils.getObject(response,new FatelwV1Return(NAMESPACE));
        } catch (Exception e) {
            logError(httpTransport, e);
            throw e;
        }
    } 

    /**
     * The parameters are sent under the element names in0 and in1, not token and id, so the
     * request carries those names exactly. Renaming the arguments in Java would not change the
     * wire names, because the names are set by the string literals below.
     */
    public FatelwV1Return getStateFP(String in0, String[] in1) throws Exception {
    	final String METH_NAME = "getStateFP";
        MySoapSerializationEnvelope envelope = makeEnvelope(METH_NAME); 
        // The second parameter is wrapped as a StringArray under in1, with the same null-to-empty
        // handling as the id lists elsewhere.
        envelope.addProperty("in0", in0);
        SoapObject _in1 = new SoapObject(NAMESPACE, "StringArray");
        if (in1 != null) {
			for(Object o:in1)
				_in1.addProperty("item", o);
        } 
        envelope.addProperty("in1", _in1);
        MyHttpTransportSE httpTransport = makeHttpTransport();
        try {
            httpTransport.call(METH_NAME, envelope);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
            SoapObject response = (SoapObject) resultsRequestSOAP.getProperty(0);
            logInfo(httpTransport, METH_NAME, response);
            return(FatelwV1Return) KSoap2Utils.getObject(response,new FatelwV1Return(NAMESPACE));
        } catch (Exception e) {
            logError(httpTransport, e);
            throw e;
        }
    } 

    /**
     * Writes one info line of the form "name: value", using value.toString(). A null value prints
     * the literal text null instead of throwing.
     */
    protected void logInfo(String method_name,Object ret) {
    	// All output is gated on the inherited WS_DEBUG flag; when it is false this method does
    	// nothing, and toString is never called on the result.
    	if (WS_DEBUG) {
    		log.info(method_name+": "+(ret==null?"null":ret.toString()));
		}
    }
    
    /**
     * Dumps the raw request and response text captured by the transport, then the decoded result.
     * Because each call uses a fresh transport, the dumps always belong to the current exchange.
     */
    protected void logInfo(HttpTransportSE httpTransport,String method_name,Object ret) {
    	if (WS_DEBUG) {
			// The null checks let this run even when the transport captured no dump text, so
			// logging can never itself throw on a missing dump.
			if (httpTransport.requestDump != null) {
	    		log.info(httpTransport.requestDump.toString());
	    		// Logging the length separately makes large payloads easy to size; a 250-character
	    		// request dump produces the dump line followed by lng=250.
	    		log.info("lng=" + httpTransport.requestDump.toString().length());
		    }
			if (httpTransport.responseDump != null) {
	    		log.info(httpTransport.responseDump.toString());
	    		log.info("lng=" + httpTransport.responseDump.toString().length());
		    }
			// Delegates to the two-argument overload, which re-checks WS_DEBUG; that check always
			// passes here because this code runs only inside the same test.
			logInfo(method_name, ret);
		}
    }
    
    /**
     * Logs the failure at SEVERE with its stack trace under the fixed message "errore", then dumps
     * the request and response text at info level. It neither swallows nor wraps the exception;
     * the caller rethrows it.
     */
    protected void logError(HttpTransportSE httpTransport,Exception e) {
    	if (WS_DEBUG) {
    		// The exception is passed as the throwable, so the handler prints its full stack trace
    		// rather than only the message.
    		log.log(Level.SEVERE,"errore",e);
			// Same null-tolerant dump as in logInfo. It runs even when the failure came from the
			// transport itself, showing whatever was captured before the error.
			if (httpTransport.requestDump != null) {
	    		log.info(httpTransport.requestDump.toString());
	    		log.info("lng=" + httpTransport.requestDump.toString().length());
		    }
			if (httpTransport.responseDump != null) {
	    		log.info(httpTransport.responseDump.toString());
	    		log.info("lng=" + httpTransport.responseDump.toString().length());
		    }
		}
    }
    
	/**
	 * Builds the envelope for every operation method here: a FatelEnvelope bound to this stub's
	 * NAMESPACE and the given operation name.
	 */
	public MySoapSerializationEnvelope makeEnvelope(String method_name) {
		return new FatelEnvelope(NAMESPACE, method_name);
	}

	/**
	 * Overload that also hands a client number and sesskey to the FatelEnvelope constructor; none
	 * of the operation methods in this class call it.
	 */
	public MySoapSerializationEnvelope makeEnvelope(String method_name, int client, String sesskey) {
		return new FatelEnvelope(NAMESPACE, method_name, client, sesskey);
	}

	/**
	 * A new WrapHttpTransport is created on each call with the base stub's URL and this class's
	 * debug copy, so request and response dumps never carry over between operations.
	 */
	public MyHttpTransportSE makeHttpTransport() {
		return new WrapHttpTransport(getURL(), debug);
	}
}
