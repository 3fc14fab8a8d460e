/*
 * Turns a numeric return code into a readable description through one lookup table shared by the
 * whole class. Each code is a static int field. load copies every described code into a Hashtable
 * keyed by its boxed value, and getMsgError builds that table on its first call, then only reads
 * it. Server codes and the client codes above 1000 are looked up the same way, so callers pass any
 * rc without saying where it came from.
 */
package it.soltaria.firma.apps.remoteclient.common.util;

import java.util.Hashtable;

/**
 * Maps numeric return codes from the server and client to Italian descriptions.
 */
public class MsgErr_FMServer {

    /**
     * Code fields are static but neither final nor private, so classes in this package can
     * reassign them. load reads their values at the moment it runs, so a change made before the
     * first lookup moves that description to the new key.
     */
    static int SRV_NOERR = 0;
    static int SRV_GENERIC = 1;
    static int SRV_DLL_LOAD = 2;
    static int SRV_DLL_EXEC = 3;
    static int SRV_PKCS11 = 4;
    /**
     * Code 5 is a separate case from the generic SRV_PKCS11 (4), so a wrong PIN can be told apart
     * from other PKCS#11 errors.
     */
    static int SRV_PKCS11_CKR_PIN_INCORRECT = 5;
    static int SRV_NOTOKEN = 6;
    static int SRV_TOOBIGPIN = 7;
    static int SRV_NOCERT = 8;
    static int SRV_TOOCERT = 9;
    static int SRV_NOMEM = 10;
    static int SRV_NOSLOTLOAD = 11;
    static int SRV_NOCERTLOAD = 12;
    static int SRV_CERT_NON_EXTR = 13;
    static int SRV_NOPKEY = 14;
    static int SRV_TOOPKEY = 15;
    static int SRV_PKEY_CKA_ID_NON_EXTR = 16;
    static int SRV_PKEY_MODULUS_NON_EXTR = 17;
    static int SRV_NULL_DN = 18;
    static int SRV_CERT_DN_NOT_FOUND = 19;
    static int SRV_CERT_NO_MODULUS = 20;
    static int SRV_CERT_NO_CKA_ID = 21;
    static int SRV_NULL_DGST = 22;
    static int SRV_PKEY_NOT_FOUND = 23;
    static int SRV_INIT = 24;
    static int SRV_DBCONN = 25;
    static int SRV_DBERROR = 26;
    static int SRV_NO_ACTIVE_CERT = 27;
    static int SRV_HIJACKEDSESSION = 28;
    static int SRV_LICENSEERROR = 29;
    static int SRV_INVALID_SESSION = 30;
    static int SRV_SIGN = 31;
    static int SRV_INVALID_REQ_ARG = 32;
    /**
     * Server codes are not contiguous. They run from 0 to 32, then 100, 110 and 502.
     */
    static int SRV_AUTH_FAIL = 100;
    static int SRV_CERT_EXPIRED = 110;
    /**
     * 502 is the highest server code, and a new server code must stay below 1001 so it cannot land
     * on a client key.
     */
    static int SRV_PKCS11_SCBLOCK = 502;
    /**
     * Filled on the first lookup and never rebuilt. Changing a code field after that does not
     * change the map.
     */
    private static Hashtable map_errors = null;
    
    /**
     * Client codes start at 1001, above every server code, so both ranges share one map without
     * key collisions.
     */
    static int CLI_ERR_BINDING = 1001;
    /**
     * Adding a code takes two steps: declare the field and add a put in load, or getMsgError
     * returns null for it.
     */
    static int CLI_REMOTE_ECC = 1002;


    /**
     * SRV_SIGN (31) and SRV_INVALID_REQ_ARG (32) get no entry here.
     */
    private static void load() {
        // Hashtable allows neither null keys nor null values, so every description put here must
        // be a non-null string.
        map_errors = new Hashtable();
        // Each text starts with the constant's name, so getMsgError(5) returns a string beginning
        // SRV_PKCS11_CKR_PIN_INCORRECT followed by the Italian description.
        map_errors.put(new Integer(SRV_NOERR), "SRV_NOERR - Operazione correttamente eseguita");
        map_errors.put(new Integer(SRV_GENERIC), "SRV_GENERIC - Errore generico");
        map_errors.put(new Integer(SRV_DLL_LOAD), "SRV_DLL_LOAD - non puo' caricare la libreria dinamicamente");
        map_errors.put(new Integer(SRV_DLL_EXEC), "SRV_DLL_EXEC - non puo' eseguire la funzione dinamicamente");
        map_errors.put(new Integer(SRV_PKCS11), "SRV_PKCS11 - errore funzione pkcs11");
        map_errors.put(new Integer(SRV_PKCS11_CKR_PIN_INCORRECT), "SRV_PKCS11_CKR_PIN_INCORRECT: Smart card pin non corretto");
        map_errors.put(new Integer(SRV_NOTOKEN), "SRV_NOTOKEN - nessun token presente");
        map_errors.put(new Integer(SRV_TOOBIGPIN), "SRV_TOOBIGPIN - la lungezza del pin supera la lunghezza massima");
        map_errors.put(new Integer(SRV_NOCERT), "SRV_NOCERT - non \ufffd presente alcun certificato");
        map_errors.put(new Integer(SRV_TOOCERT), "SRV_TOOCERT - numero di certificati sul dispositivo hw supera il max numero ammissibile");
        map_errors.put(new Integer(SRV_NOMEM), "SRV_NOMEM - memoria sistema server esaurita");
        map_errors.put(new Integer(SRV_NOSLOTLOAD), "SRV_NOSLOTLOAD - non e' stato rilevato alcun slot attivo");
        map_errors.put(new Integer(SRV_NOCERTLOAD), "SRV_NOCERTLOAD - non e' stato caricato alcun certificato da quelli presenti");
        map_errors.put(new Integer(SRV_CERT_NON_EXTR), "SRV_CERT_NON_EXTR - certificato non estraibile");
        map_errors.put(new Integer(SRV_NOPKEY), "SRV_NOPKEY - non rilevata alcuna chiave privata sul dipositivo hw");
        map_errors.put(new Integer(SRV_TOOPKEY), "SRV_TOOPKEY - numero di chiavi private sul dispositivo hw supera il max numero ammissibile");
        map_errors.put(new Integer(SRV_PKEY_CKA_ID_NON_EXTR), "SRV_PKEY_CKA_ID_NON_EXTR - CKA_ID della chiave privata non estraibile");
        map_errors.put(new Integer(SRV_PKEY_MODULUS_NON_EXTR), "SRV_PKEY_MODULUS_NON_EXTR - MODULUS della chiave privata non estraibile");
        map_errors.put(new Integer(SRV_NULL_DN), "SRV_NULL_DN - si cerca di firmare con DN di dimensione nulla");
        map_errors.put(new Integer(SRV_CERT_DN_NOT_FOUND), "SRV_CERT_DN_NOT_FOUND - non trovato certificato su dispositivo hw con dN");
        map_errors.put(new Integer(SRV_CERT_NO_MODULUS), "SRV_CERT_NO_MODULUS - il certificato trovato su dipositivo hw non ha MODULUS");
        map_errors.put(new Integer(SRV_CERT_NO_CKA_ID), "SRV_CERT_NO_CKA_ID - il certificato trovato su dipositivo hw non ha CKA_ID");
        map_errors.put(new Integer(SRV_NULL_DGST), "SRV_NULL_DGST - il digest da firmare ha dimensione nulla");
        map_errors.put(new Integer(SRV_PKEY_NOT_FOUND), "SRV_PKEY_NOT_FOUND - la chiave privata cercata non \ufffd stata trovata");
        map_errors.put(new Integer(SRV_INIT), "SRV_INIT - inizializzione non riuscita");
        // Puts are not in numeric order; for instance, 100 comes between 24 and 25. A hash lookup
        // does not depend on insertion order.
        map_errors.put(new Integer(SRV_AUTH_FAIL), "SRV_AUTH_FAIL - autentificazione fallita");
        map_errors.put(new Integer(SRV_DBCONN), "SRV_DBCONN - connessione database non disponibile");
        map_errors.put(new Integer(SRV_HIJACKEDSESSION), "SRV_HIJACKEDSESSION - tentativo di utilizzo sessione scaduta");
        map_errors.put(new Integer(SRV_LICENSEERROR), "SRV_LICENSEERROR - licenza non valida");
        map_errors.put(new Integer(SRV_INVALID_SESSION), "SRV_INVALID_SESSION - sessione non valida");
        map_errors.put(new Integer(SRV_DBERROR), "SRV_DBERROR - Errore server sul database");
        map_errors.put(new Integer(SRV_NO_ACTIVE_CERT), "SRV_NO_ACTIVE_CERT: certificato in stato \"disabilitato\"");
        // 110 is looked up like any other key, and being far from the 0 to 32 block changes
        // nothing for the table.
        map_errors.put(new Integer(SRV_CERT_EXPIRED), "SRV_CERT_EXPIRED: certificato scaduto, per raggiunta data di disattivazione o data di scadenza certificato");
        map_errors.put(new Integer(SRV_PKCS11_SCBLOCK), "SRV_PKCS11_SCBLOCK - Smart Card con Pin Bloccato");
        // Client entries use keys 1001 and 1002, so getMsgError(1002) returns the CLI_REMOTE_ECC
        // text.
        map_errors.put(new Integer(CLI_ERR_BINDING), "CLI_ERR_BINDING - Errore durante la fase di connesione al server");
        map_errors.put(new Integer(CLI_ERR_BINDING), "CLI_ERR_BINDING - Errore durante la fase di connesione al server");
        map_errors.put(new Integer(CLI_REMOTE_ECC), "CLI_REMOTE_ECC - Eccezione durante la connesione al server");

        
    }

    /**
     * Codes not in the map return null rather than a default text. This includes 31, 32 and any
     * negative value.
     */
    public static String getMsgError(int rc) {
        // The first call builds the table, and every later call skips load and goes straight to
        // the lookup, so getMsgError(502) returns the SRV_PKCS11_SCBLOCK text and getMsgError(33)
        // returns null.
        if (map_errors == null) {
            load();
        }
        // Integer keys compare by value, so a newly boxed rc finds the entry stored in load().
        return (String) map_errors.get(new Integer(rc));
    }
}
