/*
 * Checks whether a certificate is revoked by asking an OCSP responder. checkOcsp builds a request
 * from the issuer and the certificate's serial number, and posts its DER encoding over HTTP to the
 * first location in the certificate's Authority Information Access extension. It then parses the
 * reply and returns true only when the checker verifies the reply against the issuer, the response
 * status is 0 and every single response reports status tag 0. The raw response and its decoded
 * basic form are stored in fields, so getResponse, getBasicResponse and
 * createOtherRevocationInfoFormat only return data after checkOcsp has run that far.
 */
package it.soltaria.jades.ocsp;

import it.metaware.JDesign.OCSPChecker;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.X509Certificate;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.asn1.ocsp.CertStatus;
import org.bouncycastle.asn1.ocsp.SingleResponse;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.OCSPException;
import org.bouncycastle.ocsp.OCSPReq;
import org.bouncycastle.ocsp.OCSPReqGenerator;
import org.bouncycastle.ocsp.OCSPResp;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

public class OCSPHandler {

    private OCSPResp response;
    private X509Certificate certificate;
    private X509Certificate issuer;

    private BasicOCSPResponse basicResponse;
    private static final DERObjectIdentifier OCSP_RESPONSE_OID =  new DERObjectIdentifier( "1.3.6.1.5.5.7.16.2" );
    private static final Logger LOGGER = Logger.getLogger(OCSPHandler.class);

    public OCSPHandler(X509Certificate certificate, X509Certificate issuer) {
        this.certificate = certificate;
        this.issuer = issuer;
    }

    public boolean checkOcsp() throws OCSPException, IOException {

        // The request is built first because its DER encoding is used both for the debug log and
        // as the HTTP body.
        OCSPReq request = generateOcspRequest();

        String base64Rquest = new String(Base64.encode(request.getEncoded()),"UTF-8");
        LOGGER.debug("OCSP request: " + base64Rquest);

        URL address = getAccessLocation();
        LOGGER.debug("OCSP access location: " + address);

        HttpURLConnection con = null;

        con = (HttpURLConnection) address.openConnection();

        con.setRequestProperty("Content-Type", "application/ocsp-request");
        con.setRequestProperty("Accept", "application/ocsp-response");
        // Enabling output makes HttpURLConnection send the request as a POST carrying the encoded
        // request written below.
        con.setDoOutput(true);
        OutputStream out = con.getOutputStream();
        DataOutputStream dataOut = new DataOutputStream(
                new BufferedOutputStream(out));
        dataOut.write(request.getEncoded());

        // Flushing and closing the buffered stream sends the whole body before the response is
        // read through getContent.
        dataOut.flush();
        dataOut.close();

        // The cast relies on getContent returning the raw response stream for this content type.
        InputStream in = (InputStream) con.getContent();
        byte []  responseStream = IOUtils.toByteArray(in);

        String base64Response = new String(Base64.encode(responseStream),"UTF-8");
        LOGGER.debug("response OCSP " + base64Response);


        // The response is stored before verification, so it stays available through getResponse
        // even when the check returns false.
        response = new OCSPResp(responseStream);
        basicResponse = getBasicOcspResponse(response);

        OCSPChecker ocspChecker = new OCSPChecker();

        // Status 0 is the OCSP "successful" response status. Only a successful response whose
        // signature the checker accepts for the issuer goes on to the per-certificate status
        // check.
        if (ocspChecker.verifyResponse(basicResponse, issuer) && 0 == response.getStatus() ) {
            return checkCertificateStatus();
        } else {
            return false;
        }
    }

    private boolean checkCertificateStatus() {

        // An empty list of responses skips the loop and yields true.
        ASN1Sequence responses = basicResponse.getTbsResponseData().getResponses();
        for (int i = 0;i< responses.size(); i++) {
            SingleResponse sr = SingleResponse.getInstance((ASN1Sequence) responses.getObjectAt(i) );
            CertStatus certStatus = sr.getCertStatus();
            // The tag number picks the CertStatus choice: 0 is good, 1 is revoked and 2 is
            // unknown. For example, an entry with tag 1 or 2 returns false at once without looking
            // at later entries.
            int tagNo = certStatus.getTagNo();
            LOGGER.debug("Stato certificato:" + tagNo);
            if (  tagNo != 0 ) {
                LOGGER.warn("Certificato non valido");
                return false;
            }
        }
        return true;
    }

    private BasicOCSPResponse getBasicOcspResponse(OCSPResp resp) throws OCSPException, IOException {
        ASN1InputStream aIn = null;
        try {
            // The cast expects a basic OCSP response. Its encoding is parsed again into the ASN.1
            // BasicOCSPResponse structure whose response list checkCertificateStatus walks. The
            // finally block closes the ASN.1 stream on every path.
            BasicOCSPResp o = (BasicOCSPResp) resp.getResponseObject();
            aIn = new ASN1InputStream(o.getEncoded());
            ASN1Primitive response = aIn.readObject();
            return BasicOCSPResponse.getInstance(response);
        } finally {
            if (null != aIn)
                aIn.close();
        }
    }

    /**
     * getExtensionValue returns the extension wrapped in an OCTET STRING. fromExtensionValue
     * unwraps it before the AuthorityInformationAccess structure is parsed.
     */
    private URL getAccessLocation() throws IOException {
        byte[] cdp = certificate.getExtensionValue(
                 X509Extensions.AuthorityInfoAccess.getId());
        AuthorityInformationAccess aia = AuthorityInformationAccess.getInstance(
                X509ExtensionUtil.fromExtensionValue(cdp));

        if (null != aia) {
            // only the first access description is used
            for (AccessDescription item : aia.getAccessDescriptions()) {
                    // The cast assumes the location is a URI general name, whose value is an
                    // IA5String that is turned straight into the URL.
                    DERIA5String name = (DERIA5String) item.getAccessLocation().getName();
                    return new URL(name.getString());
            }
        }

        return null;
    }

    /**
     * Generate an OCSP request for one cert
     * @return  the OCSP request
     * @throws org.bouncycastle.ocsp.OCSPException
     */
    public OCSPReq generateOcspRequest() throws OCSPException {
        OCSPReqGenerator gen = new OCSPReqGenerator();
        // The request identifies the certificate by SHA-1 hashes of the issuer's name and key
        // together with the certificate's serial number.
        CertificateID ci = new CertificateID(CertificateID.HASH_SHA1, issuer, certificate.getSerialNumber());
        gen.addRequest(ci);

        // The request holds that one ID and has no extensions added.
        return gen.generate();
    }

    public OCSPResp getResponse() {
        return response;
    }

    /**
     * Wraps the stored response as SEQUENCE { SEQUENCE { response } } under implicit tag [1]. It
     * returns null until checkOcsp has stored a response.
     */
    public DERTaggedObject createOtherRevocationInfoFormat() throws IOException {
        if(response == null) return null;
        ASN1InputStream aIn = null;
        try {
            // The entire encoded response is read as one ASN.1 object and placed unchanged as the
            // innermost element.
            aIn = new ASN1InputStream(response.getEncoded());
            ASN1EncodableVector v = new ASN1EncodableVector();
            v.add(aIn.readObject());
            ASN1EncodableVector v2 = new ASN1EncodableVector();
            v2.add(new DERSequence(v));
            return new DERTaggedObject(false, 1, new DERSequence(v2));
        } finally {
            if(aIn != null) aIn.close();
        }
    }

	/**
	 * @return the certificate
	 */
	public X509Certificate getCertificate() {
		return certificate;
	}

	/**
	 * @param certificate the certificate to set
	 */
	public void setCertificate(X509Certificate certificate) {
		this.certificate = certificate;
	}

	/**
	 * @return the issuer
	 */
	public X509Certificate getIssuer() {
		return issuer;
	}

	/**
	 * @param issuer the issuer to set
	 */
	public void setIssuer(X509Certificate issuer) {
		this.issuer = issuer;
	}

    public BasicOCSPResponse getBasicResponse() {
        return basicResponse;
    }
}
