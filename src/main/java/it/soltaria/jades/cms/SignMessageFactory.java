/*
 * Singleton factory that maps a CryptoDriver's flags to one of six concrete CAdES message classes,
 * each built around the given engine.
 */
package it.soltaria.jades.cms;

import it.soltaria.jades.crypto.CryptoEngine;
import it.soltaria.jades.crypto.Driver;

import org.apache.log4j.Logger;

public class SignMessageFactory implements ISignMessageFactory {

    private static final Logger logger = Logger.getLogger(SignMessageFactory.class);

    /**
     * Shared by both getters and created on the first call to either one, so both always return
     * the same object.
     */
    private static ISignMessageFactory instance;

    private SignMessageFactory() {

    }

    public static ISignMessageFactory getFactoryInstance() {
        if(instance == null)
            instance = new SignMessageFactory();
        return instance;
    }
    public static SignMessageFactory getInstance() {
        if(instance == null)
            instance = new SignMessageFactory();
        return (SignMessageFactory)instance;
    }


    /**
     * External signing checks the counter-sign DN issuer first, then nestedSign. For example, an
     * issuer of "  " trims to empty, so nestedSign true gives CadesExtMessage. Non-external
     * signing checks nestedSign first: false gives CadesPSignMessage even when a counter-sign
     * serial is set.
     */
    public ISignMessage createISignMessage(CryptoDriver driver, CryptoEngine engine) {
        String cryptoDriverName = driver.getClass().getName();
        logger.trace("CryptoDriver class: " + cryptoDriverName);
        if (driver.isExternalSign()) {
            if ((driver.getCounterSignDNIssuer()!=null) && (driver.getCounterSignDNIssuer().trim().length() > 0)) {
                return new CadesExtCounterSignMessage(engine);
            }
            else {
                if (!driver.isNestedSign())
                    return new CadesExtPSignMessage(engine);
                else
                    return new CadesExtMessage(engine);
            }
        } else {
            if (!driver.isNestedSign())
                return new CadesPSignMessage(engine);
            else {
                if (driver.getCounterSignSN() != null)
                    return new CadesCounterSignMessage(engine);
                else
                    return new CadesMessage(engine);
            }
        }
    }



    public boolean canHandle(Driver d) {
        // Requires an exact class match, so a subclass of CryptoDriver is not accepted.
        return d.getClass().equals(CryptoDriver.class);
    }

}
