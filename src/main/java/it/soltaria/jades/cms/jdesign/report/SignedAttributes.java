package it.soltaria.jades.cms.jdesign.report;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Attributi firmati di un firmatario nel report JDesign.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SignedAttributes {

    /** Signing time, yyMMddHHmmss GMT; assente se la firma non lo contiene. */
    private String signingTime;

    public String getSigningTime() {
        return signingTime;
    }
}
