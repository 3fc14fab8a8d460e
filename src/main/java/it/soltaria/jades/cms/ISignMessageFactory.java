/*
 * Factory contract: canHandle tests a driver, and createISignMessage builds the matching signed
 * message from a driver and an engine.
 */
package it.soltaria.jades.cms;

import it.soltaria.jades.crypto.CryptoEngine;
import it.soltaria.jades.crypto.Driver;

public interface ISignMessageFactory {

    public ISignMessage createISignMessage(CryptoDriver driver, CryptoEngine crypto);

    public boolean canHandle(Driver d);

}
