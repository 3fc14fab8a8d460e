/*
 * Builds a lookup of root certificates keyed by the common name of each certificate's subject,
 * either from a ready map or by parsing a PEM text file. File parsing scans lines for BEGIN and
 * END CERTIFICATE markers and turns each complete block into an X.509 certificate. Each
 * certificate then goes to addRoot, which callers can also use to add roots one at a time.
 */
package it.soltaria.firma.apps.remoteclient.common.tools.pdfbox.impl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PrincipalUtil;
import org.bouncycastle.jce.X509Principal;

public class LtvParameters {

    private static final Logger LOGGER = Logger.getLogger(LtvParameters.class);

    /**
     * When passed in through the constructor, the caller's own map is stored, so later addRoot
     * calls also change that caller's map.
     */
    private Map<String, X509Certificate> signatureRoots;

    public Map<String, X509Certificate> getSignatureRoots() {
        return signatureRoots;
    }

    public LtvParameters(Map<String, X509Certificate> signatureRoots) {
        this.signatureRoots = signatureRoots;
    }

    public LtvParameters(File rootPath) throws CertificateException, IOException {
        signatureRoots = new HashMap<String, X509Certificate>();
        List<String> lines = FileUtils.readLines(rootPath, "UTF-8");
        String startCertificate = "-----BEGIN CERTIFICATE-----";
        String endCertificate = "-----END CERTIFICATE-----";

        Iterator<String> it = lines.iterator();
        while (it.hasNext()) {
            String item = it.next();
            StringBuffer buffer = new StringBuffer(item);
            // The start marker is matched after trimming, but the end marker below must match the
            // line exactly; a block with no end marker before the file ends is dropped.
            if (startCertificate.equals(item.trim())) {
                while (it.hasNext()) {
                    String itemCert = it.next();
                    // readLines strips line terminators, so they are put back to rebuild the PEM
                    // text around the marker lines.
                    buffer.append("\n").append(itemCert);
                    if (endCertificate.equals(itemCert)) {
                        addCertificate(buffer.toString());
                        break;
                    }
                }
            }
        }
    }

    private void addCertificate(String pem) throws CertificateException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        X509Certificate issuer = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(pem.getBytes()));
        addRoot(issuer);
    }

    /**
     * Keys by the first CN value of the subject; a later certificate with the same CN replaces the
     * earlier one, and a subject without a CN is only logged.
     */
    public void addRoot(X509Certificate certificate) throws CertificateEncodingException {
        X509Principal principal = PrincipalUtil.getSubjectX509Principal(certificate);
        Vector<?> values = principal.getValues(X509Name.CN);
        if (values.size() == 0) {
            LOGGER.info("Issuer not found");
        } else {
            String cn = (String) values.get(0);
            LOGGER.debug("Add issuer: " + cn);
            signatureRoots.put(cn, certificate);
        }
    }
}
