package it.renvalor.sign;

import it.soltaria.samples.sign.core.SignatureEngine;
import it.soltaria.samples.sign.utils.beans.SignaturePolicyBean;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;

import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;
import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import org.apache.log4j.Logger;
import org.apache.xml.security.exceptions.Base64DecodingException;
import org.apache.xml.security.utils.Base64;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SoapSignRunnable implements SignRunnable {

    private static final String TYPE = "HASH";
    private static final boolean SIGN_TIMESTAMP = false;

    private static final String NAMESPACE_URI = "http://www.soltaria.it/legalbus/wsimport";
    private static final String NAMESPACE_NAME = "wsim";
    
    /**
     * The cache is static and shared by all instances across threads, hence the concurrent map.
     */
    private static ConcurrentHashMap<String, String> certificates = new ConcurrentHashMap<String, String>();
    private static AtomicInteger threadCounter = new AtomicInteger(0);
    /**
     * These totals in milliseconds accumulate across all instances and runs and are never reset
     * here.
     */
    public static final AtomicLong TIME_HASH = new AtomicLong(0L);
    public static final AtomicLong TIME_CALL = new AtomicLong(0L);

    private final QName qAttrName = new QName("wsim:name");
    private final QName qAttrVal = new QName("wsim:value");

    private HashMap<String, File> inputs;
    private File folderCert;
    private File folderOut;
    private int threadID;

    private boolean multisign;

    private String alias, pin, domain,
            httpUser, httpPwd;
    
    private String b64Certificate = null;

    private SignatureEngine signatureEngine;
    private SignaturePolicyBean policy = new SignaturePolicyBean();

    private SOAPMessage soapMessage;
    private MessageFactory messageFactory;
    private SOAPBody soapBody;

    private HashMap<String, String> mappaEsiti;

    private String url = "https://legalbuscl.soltaria.it/lbhubngint/wsimportfast/nomtom";
    
    private Logger logger = Logger.getLogger(SoapSignRunnable.class);
    private SignMode signMode = SignMode.DYNAMIC;

    private SoapSignRunnable(String alias, String pin, String domain,
            String hsmHost, String httpBasicUser, String httpBasicPassword,
            File folderCert, File folderOut) throws IOException {

        this.alias = alias;
        this.pin = pin;
        this.domain = domain;
        
        this.url = hsmHost;
        this.httpUser = httpBasicUser;
        this.httpPwd = httpBasicPassword;

        // folderCert may be null, meaning no file cache. Only a path that is an existing regular
        // file is rejected. folderOut is mandatory and must not be a regular file.
        if (folderCert != null && folderCert.isFile()) {
            throw new IOException("Invalid folder for certificate files: "
                    + folderCert);
        }
        this.folderCert = folderCert;

        if (folderOut == null || folderOut.isFile()) {
            throw new IOException("Invalid folder for signed files: "
                    + folderOut);
        }
        this.folderOut = folderOut;

        // Firma senza marca temporale
        policy.setTimestamp(SIGN_TIMESTAMP);
        // The timestamp fields are filled in, but SIGN_TIMESTAMP is false, so the policy signs
        // without a timestamp.
        policy.setTimeStampURL(url);
        policy.setTimeStampUser("TIMESTAMP_USER");
        policy.setTimeStampPassword("TIMESTAMP_PASSWORD");
        
        //Creo il soap-message occupandomi di tutti gli elementi comuni
        init();
        //Reperisco il certificato ed aggiorno anche il soap-message
        getCertificate();
    }

    public SoapSignRunnable(String alias, String pin, String domain,
            String hsmHost, String httpBasicUser, String httpBasicPassword,
            File fileIn, File folderOut, File folderCert, String serialeDoc)
            throws IOException {

        this(alias, pin, domain, hsmHost, httpBasicUser, httpBasicPassword,
                folderCert, folderOut);

        multisign = false;

        inputs = new HashMap<String, File>(1);
        inputs.put(serialeDoc,fileIn);
        mappaEsiti = new HashMap<String, String>(1);
        // Each instance gets a distinct ID from the static counter, starting at 1, which is used
        // to tag log lines.
        threadID = threadCounter.incrementAndGet();
    }

    public SoapSignRunnable(String alias, String pin, String domain,
            String hsmHost, String httpBasicUser, String httpBasicPassword,
            Map<String,File> inputs, File folderOut, File folderCert)
            throws IOException {

        this(alias, pin, domain, hsmHost, httpBasicUser, httpBasicPassword,
                folderCert, folderOut);

        multisign = true;
        
        // The caller's map is copied, so later changes to it do not affect which files are signed.
        this.inputs = new HashMap<String, File>(inputs.size());
        this.inputs.putAll(inputs);
        mappaEsiti = new HashMap<String,String>(inputs.size());
        threadID = threadCounter.incrementAndGet();
    }

    @Override
    public void run() {
        runSoapMulti();
    }

    private void init() {
        try {

            // The factory is created once per instance and reused. Each call to init replaces the
            // message and body with fresh ones.
            if (messageFactory == null)
                messageFactory = MessageFactory.newInstance();
            soapMessage = messageFactory.createMessage();
            SOAPPart soapPart = soapMessage.getSOAPPart();
            SOAPEnvelope soapEnvelope = soapPart.getEnvelope();

            MimeHeaders mimeHeaders = soapMessage.getMimeHeaders();

            mimeHeaders.addHeader("SOAPAction", "  " );

            // The Basic header is added when either the user or the password is non-empty. A null
            // counterpart is concatenated as text, so user "u" with a null password encodes
            // "u:null".
            if ((httpUser != null && !httpUser.isEmpty())
                    || (httpPwd != null && !httpPwd.isEmpty())) {
                String credentials = Base64.encode((httpUser + ':' + httpPwd).getBytes());
                mimeHeaders.addHeader("Authorization", "Basic "
                        + credentials);
            }

            soapBody =  soapEnvelope.getBody();
            soapEnvelope.addNamespaceDeclaration(NAMESPACE_NAME, NAMESPACE_URI);

        } catch (SOAPException ex) {
            ex.printStackTrace();
        }
    }

    private void getCertificate() {
        boolean needReGet = true;
        if(b64Certificate==null){
            // The cache key is the alias followed by the decimal hashCode of the pin: alias "a"
            // with a pin hashing to 123 gives "a123". The map is static, so every instance in the
            // JVM shares it, and the same alias with another pin gets its own entry.
            if (certificates.containsKey(alias+pin.hashCode())) {
                b64Certificate = certificates.get(alias+pin.hashCode());
                needReGet = false;
            }
            else if (folderCert != null && folderCert.isDirectory()){
                // provo a reperire il certificato da file
                File fCert = new File(folderCert, alias + ".pem");
                if(fCert.isFile()) {
                    try {
                        // File contents are encoded to base64 so that both sources leave
                        // b64Certificate in the same form that the service returns.
                        b64Certificate = Base64.encode(Files.readAllBytes(fCert.toPath()));
                        needReGet = false;
                    } catch (IOException e) {
                        needReGet = true;
                    }
                }
            }

            //verifico la validità del certificato, se non valido effettuo una nuova richiesta
            if(!needReGet) {
                try {
                    X509Certificate x509Certificate = X509Certificate.getInstance(Base64.decode(b64Certificate));
                    x509Certificate.checkValidity();
                } catch (Base64DecodingException | CertificateException e) {
                    logger.error("Errore in getCertificate: " + e, e);
                    needReGet = true;
                }
            }
        }

        if(needReGet){
            //Eseguo la chiamata per il reperimento del certificato
            try{
                SOAPElement soapBodyElemProcess = soapBody.addChildElement("executeProcess", NAMESPACE_NAME);
                addCommonAttribute(soapBodyElemProcess,  "id-processo", "WSRecuperoCertificatoSync");
                addCommonAttribute(soapBodyElemProcess,  "id-anagrafica", "renvalor");
                addCommonAttribute(soapBodyElemProcess,  "sign-alias", alias);
                addCommonAttribute(soapBodyElemProcess,  "sign-domain", domain);

                SOAPMessage response = send(soapMessage);

                if(response != null){

                    SOAPBody soapBodyResponse = response.getSOAPBody();
                    if (soapBodyResponse.hasFault()) {

                        SOAPFault fault = soapBodyResponse.getFault();

                        logger.error(String.format("[%d] Errore chiamata - FAULT: %s, CODE: %s, ACTOR: %s%n", threadID,
                                fault.getFaultString(), fault.getFaultCode(),
                                fault.getFaultActor()));

                    } else {

                        NodeList successList = soapBodyResponse.getElementsByTagNameNS(NAMESPACE_URI, "success");
                        if(successList!=null){
                            Node successNode = successList.item(0);

                            if("true".equalsIgnoreCase(successNode.getTextContent())) {
                                NodeList documentsList = soapBodyResponse.getElementsByTagNameNS(NAMESPACE_URI, "document");
                                Element documentElement = (Element) documentsList.item(0);

                                if(documentElement!=null){
                                    NodeList documentAttributes = documentElement.getElementsByTagNameNS(NAMESPACE_URI, "content");
                                    if (documentAttributes.getLength() > 0) {
                                        // The certificate is cached under the same key checked
                                        // above. When a certificate folder exists, it is also
                                        // written decoded to alias.pem, which is the file read
                                        // back on the next lookup.
                                        this.b64Certificate = documentAttributes.item(0).getTextContent();
                                        certificates.put(alias+pin.hashCode(),this.b64Certificate);
                                        if(folderCert != null && folderCert.isDirectory()){
                                            try {
                                                Files.write(folderCert.toPath().resolve(alias + ".pem"),
                                                        Base64.decode(this.b64Certificate));
                                            } catch (Base64DecodingException | IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }else{
                                    try {
                                        ByteArrayOutputStream os = new ByteArrayOutputStream();
                                        response.writeTo(os);
                                        os.close();
                                        logger.error("Errore nella risposta soap: \n" + new String(os.toByteArray(), "UTF-8"));
                                    } catch (IOException ex) {
                                        logger.error("Errori nella scrittura della risposta: " + ex, ex);
                                    }
                                }
                            }else{
                                logger.error(String.format("[%d] Si sono verificati degli errori nella chiamata getCertificate [alias: %s]%n",
                                        threadID, alias));
                                String errorCode, errorMessage;

                                // Errors are expected as siblings that follow the success node.
                                // Only nodes whose name ends with "error", ignoring case, are
                                // logged.
                                Node errorNode = successNode.getNextSibling();

                                while(errorNode!=null){
                                    if(errorNode.getNodeName().toLowerCase().endsWith("error")){
                                        Element errorElement = (Element) errorNode;

                                        errorCode = errorElement.getAttributeNodeNS(NAMESPACE_URI, "error-code").getTextContent();
                                        errorMessage = errorElement.getAttributeNodeNS(NAMESPACE_URI, "error-message").getTextContent();

                                        logger.error(String.format("[%d] Errore - %s; %s%n", threadID, errorCode, errorMessage));
                                    }

                                    errorNode = errorNode.getNextSibling();
                                }
                            }
                        }
                    }
                }else{
                    logger.error(String.format("[%d] Nessuna response ricevuta i getCertificate [alias: %s]!%n", threadID, alias));
                }
            }catch(SOAPException ex){
                logger.error("Eccezione durnate il send: " + ex, ex);
            }
            // This rebuilds soapMessage and soapBody so the certificate request's executeProcess
            // element is not carried into the signing request that runSoapMulti builds on the same
            // body. It runs only when a request was attempted, whether or not it succeeded.
            init();
        }
    }

    private void runSoapMulti() {

        // Holds a lock on this instance for the whole batch.
        synchronized (this) {

            try {

                // Aggiungo l'elemento esegui processo all'inteno della
                // request e preparo i parametri comuni
                SOAPElement soapBodyElemProcess = soapBody.addChildElement("executeProcess", NAMESPACE_NAME);

                addCommonAttribute(soapBodyElemProcess,  "id-anagrafica", "renvalor");
                addCommonAttribute(soapBodyElemProcess,  "sign-alias", alias);
                addCommonAttribute(soapBodyElemProcess,  "sign-pin", pin);
                addCommonAttribute(soapBodyElemProcess,  "sign-domain", domain);
                // Tipo firma
                addCommonAttribute(soapBodyElemProcess,  "sign-type", TYPE);

                addCommonAttribute(soapBodyElemProcess,  "sign-timestamp",String.valueOf(SIGN_TIMESTAMP));

                long timer = System.currentTimeMillis();
                long interval;

                // One file (single constructor) or many: both go to the multi-document process.
                if (!inputs.isEmpty()) {

                    // Aggiungo l'attributo processo alla request
                    addCommonAttribute(soapBodyElemProcess,  "id-processo", "WSFirmaMultiAutomaticaSync");

                    // Aggiungo un documento con l'hash di ogni file
                	for (Map.Entry<String, File> entry: this.inputs.entrySet()) {

	                    File current = entry.getValue();
	                    // Whitespace is removed from the file name and ".hash" is appended, so "my
	                    // file.pdf" is sent as "myfile.pdf.hash". The external reference is the
	                    // input key with the "external_ref_" prefix.
	                    addDocument(soapBodyElemProcess, current.getName().replaceAll("\\s+", "") + ".hash",
	                            "external_ref_" + entry.getKey(), getHashFromFile(current));
	                }
                }

                // This interval covers hashing every input file, including creating the signature
                // engine the first time.
                interval = System.currentTimeMillis() - timer;

                System.out.printf("[%d] Tempo per calcolo hash: %d ms%n", threadID, interval);
                TIME_HASH.addAndGet(interval);
                timer = System.currentTimeMillis();

                SOAPMessage response = send(soapMessage);

                interval = System.currentTimeMillis() - timer;

                System.out.printf("[%d] Tempo per chimata soap: %d ms%n", threadID, interval);
                TIME_CALL.addAndGet(interval);


                if(response == null){
                    logger.error(String.format("[%d] Nessuna response ricevuta!%n", threadID));
                }else{
                    try {
                        ByteArrayOutputStream os = new ByteArrayOutputStream();
                        response.writeTo(os);
                        os.close();
                        logger.debug(new String(os.toByteArray(), "UTF-8"));
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }

                    SOAPBody soapBodyResponse = response.getSOAPBody();
                    if (soapBodyResponse.hasFault()) {

                        SOAPFault fault = soapBodyResponse.getFault();

                        logger.error(String.format("[%d] Errore chiamata - FAULT: %s, CODE: %s, ACTOR: %s%n", threadID,
                                fault.getFaultString(), fault.getFaultCode(),
                                fault.getFaultActor()));

                    } else {
	            		
	            		//Reperisco l'esito dell'operazione di firma del documento
	                    NodeList successList = soapBodyResponse.getElementsByTagNameNS(NAMESPACE_URI, "success");
	                    if(successList!=null){
	                        Node successNode = successList.item(0);

	                        if(!"true".equalsIgnoreCase(successNode.getTextContent())){

	                            logger.error(String.format("[%d] Si sono verificati degli errori nella chiamata di firma hash%n", threadID));
	                            String errorCode, errorMessage;

	                            Node errorNode = successNode.getNextSibling();

	                            while(errorNode!=null){
	                                if(errorNode.getNodeName().toLowerCase().endsWith("error")){
	                                    Element errorElement = (Element) errorNode;

	                                    errorCode = errorElement.getAttributeNodeNS(NAMESPACE_URI, "error-code").getTextContent();
	                                    errorMessage = errorElement.getAttributeNodeNS(NAMESPACE_URI, "error-message").getTextContent();

	                                    logger.error(String.format("[%d] Errore - %s; %s%n", threadID, errorCode, errorMessage));
	                                }

	                                errorNode = errorNode.getNextSibling();
	                            }
	                        }
	                    }
	                    
	                    
	                    //Reperisco il document
	                    NodeList documentsList = soapBodyResponse.getElementsByTagNameNS(NAMESPACE_URI, "document");
	                    if (documentsList != null) {
	
	                        int j = documentsList.getLength();
	
	                        // Documents are read from last to first. Order does not matter,
	                        // because each one is matched to its input through its
	                        // external-reference attribute, not by position.
	                        while (--j >= 0) {
	                        	
	                            Element documentElement = (Element) documentsList.item(j);
	
	                            String signedB64, documentExtRef = null;
	
	                            NodeList documentAttributes = documentElement.getElementsByTagNameNS(NAMESPACE_URI, "attribute");
	
	                            if (documentAttributes != null) {
	
	                                for (int k = 0; k < documentAttributes.getLength(); k++) {
	
	                                    Element tmpEl = (Element) documentAttributes.item(k);
	
	                                    if("external-reference".equalsIgnoreCase(tmpEl.getAttributeNS(NAMESPACE_URI,
	                                            "name")))
	                                        documentExtRef = tmpEl.getAttributeNS(NAMESPACE_URI, "value");
	                                }
	
	                                try {
	                            	
	                                    // This strips the "external_ref_" prefix added when the
	                                    // document was sent, which recovers the input key. Key
	                                    // "42" is sent as "external_ref_42" and comes back as
	                                    // "42".
	                                    documentExtRef = documentExtRef.replace("external_ref_","");
	                                    // Read inside the try: a document without content (failed on the
	                                    // server) gets its own KO and the next documents are still read.
	                                    signedB64 = documentElement.getElementsByTagNameNS(NAMESPACE_URI, "content").item(0).getTextContent();
	
	                                    File currentFile = inputs.get(documentExtRef);
	                                    //genero il nome del file firmato
	                                    String fileName = currentFile.getName();
	
	                                    // The mode is resolved per file, the same way
	                                    // getHashFromFile does. This keeps the extension chosen
	                                    // here consistent with the kind of signature computed for
	                                    // that file.
	                                    SignMode currentSignMode = signMode==SignMode.DYNAMIC ?
	                                        SignMode.inferSignMode(currentFile.toPath()) : signMode;
	
	                                    switch(currentSignMode){
	                                        case CAdES:
	                                            fileName += ".p7m";
	                                            break;
	                                        case PAdES:
	                                            // When the mode's pattern matches, ".sign." is
	                                            // placed before its first captured group. Otherwise
	                                            // ".sign.pdf" is appended. The escaped and unescaped
	                                            // replacements used here and for XAdES both produce
	                                            // a literal ".sign.".
	                                            Matcher mt = SignMode.PAdES.getMatchingPattern().matcher(fileName);
	                                            if(mt.find())
	                                                fileName = mt.replaceFirst("\\.sign\\.$1");
	                                            else
	                                                fileName += ".sign.pdf";
	                                            break;
	                                        case XAdES:
	                                            mt = SignMode.XAdES.getMatchingPattern().matcher(fileName);
	                                            if(mt.find())
	                                                fileName = mt.replaceFirst(".sign.$1");
	                                            else
	                                                fileName += ".sign.xml";
	                                            break;
	                                    }
	                                
	                                    //Recupero la firma dalla base64 imbustando
	                                    writeSignedFile(Base64.decode(signedB64), currentFile,
	                                    		new File(folderOut,fileName), currentSignMode);
	                                
	                                    // "OK" is recorded only after the signed file has been
	                                    // written without an exception.
	                                    mappaEsiti.put(documentExtRef, "OK");
	                                } catch (Exception ex) {
	                            	
	                                    logger.error("Errore nell'imbustamento: " + ex, ex);
	                                
	                                    // A specific KO is recorded only when a reference was read
	                                    // and its prefix stripped. Otherwise the serial is left
	                                    // for the generic KO assigned after the loop.
	                                    if(documentExtRef!=null && !documentExtRef.startsWith("external_ref_"))
	                                        mappaEsiti.put(documentExtRef, "KO|" + ex);
	                                }
	                            }
	                        }
	                    }
                    }
                }

            } catch (SOAPException ex) {
                logger.error("Errore generico nell'invio: " + ex, ex);
            }

            // After a run, every input key has an outcome: "OK", "KO|" plus the exception, or
            // "KO|Errore generico" when nothing specific was recorded, including after a
            // SOAPException.
            for(String seriale : inputs.keySet()){
                if(!mappaEsiti.containsKey(seriale))
                    mappaEsiti.put(seriale, "KO|Errore generico");
            }
            
        }
    }

    private SOAPMessage send(SOAPMessage message) throws SOAPException {

        SOAPConnectionFactory connectionFactory = SOAPConnectionFactory.newInstance();
        SOAPConnection conn = connectionFactory.createConnection();

        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            message.writeTo(os);
            os.close();
            String request = new String(os.toByteArray(), "UTF-8");
            // il pin di firma non va scritto nel log
            if (pin != null && !pin.isEmpty()) {
                request = request.replace(pin, "****");
            }
            logger.debug(request);
        } catch (IOException ex) {
            logger.error("Eccezione invio soap: ", ex);
            ex.printStackTrace();
        }

        SOAPMessage ret = conn.call(message, url);

        try {
            // The full response is always written to standard output, independent of the log
            // level.
            ret.writeTo(System.out);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ret;
    }

    private void addCommonAttribute(SOAPElement element, String name,
            String value) {

        try {
            SOAPElement soapElement = element.addChildElement("common-attribute", NAMESPACE_NAME);
            soapElement.addAttribute(qAttrName, name);
            soapElement.addAttribute(qAttrVal, value);

        } catch (SOAPException ex) {
            ex.printStackTrace();
        }
    }

    private void addAttribute(SOAPElement element, String name,
            String value) {
        try {
            SOAPElement soapElement = element.addChildElement("attribute", NAMESPACE_NAME);
            soapElement.addAttribute(qAttrName, name);
            soapElement.addAttribute(qAttrVal, value);

        } catch (SOAPException ex) {
            ex.printStackTrace();
        }
    }

    private void addDocument(SOAPElement parent, String name, String extref, String contentb64) {
        try {
            SOAPElement document = parent.addChildElement("document", NAMESPACE_NAME);
            SOAPElement content = document.addChildElement("content", NAMESPACE_NAME);
            content.setTextContent(contentb64);
            document.addAttribute(qAttrName, name);
            addAttribute(document, "id-tipologia", "BaseDocument");
            addAttribute(document, "external-reference", extref);

        } catch (SOAPException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * This returns null on any failure. The XAdES exception is caught below as well, so an XAdES
     * file yields a document with null content rather than stopping the run.
     */
    private String getHashFromFile(File f) {
        // The provider is registered once per JVM, on the first hash computed by any instance.
        if (Security.getProvider("BC") == null)
            Security.addProvider(new BouncyCastleProvider());

        try {

            SignMode currentSignMode = signMode == SignMode.DYNAMIC ?
                    SignMode.inferSignMode(f.toPath()) : signMode;

            if(signatureEngine==null)
                signatureEngine = new SignatureEngine();

            switch (currentSignMode) {
                case CAdES:
                    return signatureEngine.p7mSingleSignStepOne(b64Certificate, f);
                case PAdES:
                    // The output file passed to step one is named by calculateOutFile. Step two
                    // for PAdES receives only that output file, so calculateOutFile and the naming
                    // switch in runSoapMulti must produce the same name.
                    return signatureEngine.pdfSingleSignStepOne(policy, b64Certificate, f,
                            calculateOutFile(f, currentSignMode));
                case XAdES:
                    throw new IllegalArgumentException("XAdES sign: method not yet implemented!");
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;

    }
    
    private void writeSignedFile(byte[] sign, File input, File output , SignMode sm)
            throws IOException, ClassNotFoundException {
    	
    	if(signatureEngine==null)
            signatureEngine = new SignatureEngine();
    	
        switch(sm){
            case CAdES:
                if (!signatureEngine.p7mSingleSignStepTwo(policy, sign, input,
                        output))
                    throw new IOException("Firma non completata: " + output.getName());
                break;
            case PAdES:
                // Unlike CAdES, the input file is not passed here. The output prepared during step
                // one is completed in place.
                if (!signatureEngine.pdfSingleSignStepTwo(policy, sign, output))
                    throw new IOException("Firma non completata: " + output.getName());
                break;
            case XAdES:
                break;
        }
    }

    @Override
    public String getEsito(String seriale) {
        // This returns null for an unknown serial. It also returns null before run when no outcome
        // exists yet.
        if(mappaEsiti!=null && mappaEsiti.containsKey(seriale))
            return mappaEsiti.get(seriale);
        return null;
    }

    @Override
    public HashMap<String, String> getEsiti() {
        // The live map is returned, so changes made by the caller affect later getEsito calls.
        return mappaEsiti;
    }

    @Override
    public File getOutFile(String seriale) {

        if(inputs!=null && inputs.containsKey(seriale))
            return calculateOutFile(inputs.get(seriale), signMode == SignMode.DYNAMIC ?
                    SignMode.inferSignMode(inputs.get(seriale).toPath()) : signMode);

        return null;
    }

    private File calculateOutFile(File fin,SignMode sm){
        String fileName;
        Matcher mt;
        File outFile;

        switch(sm){
            case PAdES:
                fileName = fin.getName();
                mt = SignMode.PAdES.getMatchingPattern().matcher(fileName);
                if(mt.find())
                    fileName = mt.replaceFirst("\\.sign\\.$1");
                else
                    fileName += ".sign.pdf";

                outFile = new File(folderOut,fileName);
                break;
            case XAdES:
                fileName = fin.getName();

                mt = SignMode.XAdES.getMatchingPattern().matcher(fileName);
                if(mt.find())
                    fileName = mt.replaceFirst("\\.sign\\.$1");
                else
                    fileName += ".sign.xml";

                outFile = new File(folderOut,fileName);
                break;
            // DYNAMIC falls through to the CAdES name; the caller normally resolves DYNAMIC before
            // calling.
            default: //CAdES + DYNAMIC
                outFile = new File(folderOut, fin.getName() + ".p7m");
        }

        return outFile;
    }

    @Override
    public int getThreadID() {
        return threadID;
    }

    @Override
    public void setSignMode(SignMode sm) {
        if(sm!=null){
            synchronized (this){
                signMode = sm;
            }
        }
    }
    
    @Override
    public void setProxy(String proxyHost, int proxyPort, String proxyUser, String proxyPassword){
        boolean proxySet = false;
        String protocol;

        // The proxy is configured through JVM-wide system properties named after the endpoint's
        // protocol, such as "https.proxyHost". They affect every connection in the process, not
        // only this instance.
        if(url==null){
            protocol = "http";
        }else{
            try {
                protocol = new URL(url).getProtocol();
            } catch (MalformedURLException e) {
                protocol = url.substring(0, url.indexOf("://"));
            }
        }

        protocol = protocol.toLowerCase();

        // A null or non-positive value clears the corresponding property, so calling this again
        // with nulls removes an earlier proxy setting.
        if(proxyHost!=null){
            System.setProperty(protocol+".proxyHost", proxyHost);
            proxySet = true;
        }else{
            System.clearProperty(protocol + ".proxyHost");
        }

        if(proxyPort>0){
            System.setProperty(protocol+".proxyPort",Integer.toString(proxyPort));
            proxySet = true;
        }else{
            System.clearProperty(protocol + ".proxyPort");
        }

        if(proxyUser!=null){
            System.setProperty(protocol+".proxyUser",proxyUser);
            proxySet = true;
        }else{
            System.clearProperty(protocol + ".proxyUser");
        }

        if(proxyPassword!=null){
            System.setProperty(protocol+".proxyPassword",proxyPassword);
            proxySet = true;
        }else{
            System.clearProperty(protocol + ".proxyPassword");
        }

        // proxySet is true when at least one value was given.
        if(proxySet){
            System.setProperty(protocol + ".proxySet", "true");
        }else{
            System.clearProperty(protocol+".proxySet");
        }
    }
}
