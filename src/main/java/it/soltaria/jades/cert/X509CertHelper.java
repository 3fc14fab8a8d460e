package it.soltaria.jades.cert;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;

/**
 *
 * This is a <b>MODEL</b> class that allow the access for various
 * fied contained in the X.509 certificate.
 */
public class X509CertHelper {

    private final static Logger logger = Logger.getLogger(X509CertHelper.class);
    private static final String EMAIL_OID = "1.2.840.113549.1.9.1";
    /**
     * Every getter reads this certificate, which is not checked for null.
     */
    private X509Certificate cert;

    public X509CertHelper(final X509Certificate cc) {
        this.cert = cc;
    }

    /**
     * Returns the CN part of the subject certificate. If the CN OID (2.5.4.3) is not
     * found the "CN" label is searched. Note that also RFC1779 and RFC2253 format are
     * tested. If nothing is found "" is returned.
     */
    public String getSubjectCN() {
        return getCN(cert.getSubjectX500Principal());
    }

    /**
     * Returns the givename part of the subject certificate. If the GIVENNAME OID (2.5.4.42) is not
     * found the "GN" label is searched. Note that also RFC1779 and RFC2253 format are
     * tested. If nothing is found "" is returned.
     */
    public String getSubjectGivenName() {
        return getGivenName(cert.getSubjectX500Principal());
    }

    /**
     * Returns the EMail findoutable in the subject certificate. If the EMail OID (1.2.840.113549.1.9.1) is not
     * found the "email" label is searched (RFC1779 format), then the subject alternative
     * names are parsed. Only string values of alternative names of type rfc822Name(1)
     * are handled.
     *
     * If nothing is found "" is returned.
     */
    public String getSubjectEmail() {
        return getEMail(cert.getSubjectX500Principal());
    }

    public String getIssuerCN() {
        return getCN(cert.getIssuerX500Principal());
    }

    /**
     * Three tries: "OID.2.5.4.42" and then "GN" in the RFC 1779 rendering, then "GN" in the RFC
     * 2253 rendering. The result is "" when none matches.
     */
    private String getGivenName(final X500Principal dn) {
        String givenName =
                getDNPart(dn, new StringBuffer("OID.")
                        .append(X509Name.GIVENNAME).toString(), "RFC1779");
        if (givenName == null || givenName.trim().length() == 0) {
            givenName = getDNPart(dn, "GN", "RFC1779");
        }
        return (!givenName.equals("")) ? givenName : getDNPart(dn, "GN", "RFC2253");
    }

    private String getCN(final X500Principal dn) {
        String commonName =
                getDNPart(dn, new StringBuffer("OID.")
                        .append(X509ObjectIdentifiers.commonName.toString()).toString(), "RFC1779");
        if (commonName.equals("")) {
            commonName = getDNPart(dn, "CN", "RFC1779");
        }
        return (!commonName.equals("")) ? commonName : getDNPart(dn, "CN", "RFC2253");
    }

    /**
     * Lookup order is the OID form, then the "email" label, then the first String rfc822Name
     * subject alternative name. An unparsable alternative-name extension is ignored and leaves "".
     */
    private String getEMail(final X500Principal dn) {
        String email =
                getDNPart(dn, new StringBuffer("OID.").append(EMAIL_OID).toString(),
                        "RFC1779");
        if (email.equals("")) {
            email = getDNPart(dn, "email", "RFC1779");
        }
        if (email.equals("")) {
            try {
                // This is null when the certificate has no subject alternative name extension.
                Collection<List<?>> altNames = cert.getSubjectAlternativeNames();
                if (altNames != null) {
                    Object value;
                    for (List<?> name : altNames) {
                        // the first element is the name type (1 -> rfc822Name)
                        if (((Integer) name.get(0)).intValue() == 1) {
                            value = name.get(1);
                            if (value instanceof String) {
                                email = (String) value;
                                break;
                            } else {
                                logger.warn(String.format(
                                        "Alternative name of type [%s] no yet handled value [%s]",
                                        value.getClass().getName(), value));
                            }
                        }
                    }
                }
            } catch (CertificateException ce) {
            }
        }
        return email;
    }

    /**
     * Returns the value of the first RDN whose type equals oidKey ignoring case. It returns "" if
     * none matches or the DN cannot be parsed, and never null. LdapName index 0 is the rightmost
     * RDN, so with a repeated type the last one in the DN string wins.
     */
    private String getDNPart(final X500Principal dn, final String oidKey,
                             final String x500Format) {
        final String subjectDN = dn.getName(x500Format);
        final LdapName ldName;
        try {
            ldName = new LdapName(subjectDN);
            Rdn rdn = null;
            for (int idx = 0; idx < ldName.size(); ++idx) {
                rdn = ldName.getRdn(idx);
                // For a multi-valued RDN, getType gives only one of its types.
                if ((rdn.getType()).trim().equalsIgnoreCase(oidKey)) {
                    return rdn.getValue().toString();
                }
            }
            return "";
        } catch (InvalidNameException ie) {
            logger.error("Error parsing DN", ie);
            return "";
        }
    }

}
