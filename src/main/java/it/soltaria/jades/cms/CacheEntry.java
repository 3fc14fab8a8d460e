/*
 * Holds a list of ISignMessageVerifier objects together with the System.currentTimeMillis() value
 * read when the entry was constructed.
 */
package it.soltaria.jades.cms;

import java.util.List;

class CacheEntry {

    private long creationDate;

    private List<ISignMessageVerifier> verifiers;

    public CacheEntry(List<ISignMessageVerifier> vv){
        creationDate = System.currentTimeMillis();
        verifiers = vv;
    }

    public long getCreationDate() {
        return creationDate;
    }

    public List<ISignMessageVerifier> getVerifiers(){
        return verifiers;
    }

}
