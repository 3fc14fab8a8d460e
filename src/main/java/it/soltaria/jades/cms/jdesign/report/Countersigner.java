package it.soltaria.jades.cms.jdesign.report;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Controfirmatario nel report JDesign: stessi dati di un firmatario, annidato sotto il
 * firmatario (o controfirmatario) che ha controfirmato.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Countersigner extends Signer {
}
