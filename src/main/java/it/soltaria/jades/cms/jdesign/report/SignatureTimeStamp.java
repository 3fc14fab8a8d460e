package it.soltaria.jades.cms.jdesign.report;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Marca temporale sulla firma di un firmatario nel report JDesign: stessi dati di una marca sul
 * documento.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SignatureTimeStamp extends TimeStamp {
}
