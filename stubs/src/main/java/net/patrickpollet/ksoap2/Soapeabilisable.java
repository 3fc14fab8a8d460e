// Stand-in for the Pollet ksoap2 helper library (net.patrickpollet), which no registry serves: only what the project calls.
package net.patrickpollet.ksoap2;

import org.ksoap2.serialization.SoapObject;

/**
 * Stand-in for the Pollet ksoap2 helper library's interface (not served by any registry): a type
 * that builds an instance of itself from a reply SoapObject.
 */
public interface Soapeabilisable {

	Soapeabilisable fromSoapResponse(SoapObject response);
}
