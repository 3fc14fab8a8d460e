/*
 * Lazily created singleton whose only job is to build a new DeSignMessageVerifier for each
 * configuration it is given.
 */
package it.soltaria.jades.cms;

import it.soltaria.jades.cms.jdesign.DeSignMessageVerifier;

public class SignMessageVerifierFactory {

    private static SignMessageVerifierFactory instance;

    private SignMessageVerifierFactory() {

    }

    public static SignMessageVerifierFactory getInstance() {
        if(instance == null)
            instance = new SignMessageVerifierFactory();
        return instance;
    }

    public ISignMessageVerifier createISignMessageVerifier(SignMessageVerifyCfg cfg) {
        return new DeSignMessageVerifier(cfg);
    }

}
