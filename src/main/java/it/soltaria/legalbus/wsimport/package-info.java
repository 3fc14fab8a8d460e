/**
 * Every element in this package is qualified with the service namespace.
 */
@XmlSchema(namespace = "http://www.soltaria.it/legalbus/wsimport", elementFormDefault = XmlNsForm.QUALIFIED)
package it.soltaria.legalbus.wsimport;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
