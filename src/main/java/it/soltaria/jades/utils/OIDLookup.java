/*
 * Only the four RSA OIDs registered in the static block resolve; any other OID, or null, returns
 * null from the map lookup.
 */
package it.soltaria.jades.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps signature algorithm OIDs to their JCA signature names.
 */
public class OIDLookup {

  private static final Map<String, String> OID_TO_SIGNATURE = new HashMap<String, String>();
  static {
    OID_TO_SIGNATURE.put("1.2.840.113549.1.1.5", "SHA1withRSA");
    OID_TO_SIGNATURE.put("1.2.840.113549.1.1.11", "SHA256withRSA");
    OID_TO_SIGNATURE.put("1.2.840.113549.1.1.12", "SHA384withRSA");
    OID_TO_SIGNATURE.put("1.2.840.113549.1.1.13", "SHA512withRSA");
  }
  
  public static String findSignatureFromOID(String oid) {
    return OID_TO_SIGNATURE.get(oid);
  }
  
}
