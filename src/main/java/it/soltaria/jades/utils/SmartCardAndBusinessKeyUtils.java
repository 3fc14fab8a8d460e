package it.soltaria.jades.utils;

import org.apache.log4j.Logger;

/**
 * Finds the PKCS#11 library of the inserted smart card or business key through the PKCS11Manager
 * of the running operating system.
 */
public class SmartCardAndBusinessKeyUtils {

  protected static Logger logger = Logger.getLogger(SmartCardAndBusinessKeyUtils.class);

  private static SmartCardAndBusinessKeyUtils instance;

  private PKCS11Manager manager;

  private SmartCardAndBusinessKeyUtils(PKCS11Manager manager) {
    this.manager = manager;
  }

  /**
   * Linux and macOS use LinuxAndMACOSPKCS11MAnager; any other os.name is not supported.
   */
  public static synchronized SmartCardAndBusinessKeyUtils getInstance() throws Exception {
    if (instance == null) {
      String os = System.getProperty("os.name");
      logger.info("os.name: " + os);
      if (os.contains("Linux") || os.contains("Mac")) {
        instance = new SmartCardAndBusinessKeyUtils(new LinuxAndMACOSPKCS11MAnager(os));
      } else {
        throw new Exception("Sistema operativo non supportato: " + os);
      }
    }
    return instance;
  }

  /**
   * The business key library if a key is found, otherwise the library for the card in the reader.
   */
  public String getFirstDeviceLib() {
    String lib = manager.getLibFromBusinessKey();
    if (lib == null) {
      lib = manager.getLibFromATR();
    }
    return lib;
  }

  public String getFirstBusinessKeyLib() {
    return manager.getLibFromBusinessKey();
  }

  public String getLibraryNameFromATR() {
    return manager.getLibFromATR();
  }

}
