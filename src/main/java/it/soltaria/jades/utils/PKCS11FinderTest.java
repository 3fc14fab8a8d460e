/*
 * Manual check that configures log4j from log4j.xml in the working directory, then prints the
 * first device, key and ATR-based library names from the utility singleton; any exception is
 * printed.
 */
package it.soltaria.jades.utils;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

public class PKCS11FinderTest {

  // logger
  protected static Logger logger;

  public static void main(String[] args) {
    DOMConfigurator.configure("log4j.xml");
    try {
      // Recupero l'istanza dell'utility
      SmartCardAndBusinessKeyUtils ut = SmartCardAndBusinessKeyUtils.getInstance();
      System.out.println("First device : " + ut.getFirstDeviceLib());
      System.out.println("First BK found : " + ut.getFirstBusinessKeyLib());
      System.out.println("First SC found : " + ut.getLibraryNameFromATR());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
