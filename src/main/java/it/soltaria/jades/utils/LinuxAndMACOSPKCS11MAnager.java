/*
 * Finds the PKCS#11 library for a connected smart card or USB key on Linux or macOS. The
 * constructor picks the ATR table and the bundled PC/SC bridge library by operating system, copies
 * the bridge to the temp directory, initializes it and opens a system-scope context. getLibFromATR
 * then reads the first card's ATR through that context and looks it up in the table, while
 * getLibFromBusinessKey scans USB listings from system tools for manufacturer names.
 */
package it.soltaria.jades.utils;

import it.soltaria.jpcsc.Apdu;
import it.soltaria.jpcsc.Context;
import it.soltaria.jpcsc.PCSC;
import it.soltaria.jpcsc.State;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LinuxAndMACOSPKCS11MAnager extends PKCS11Manager {

  private final String JPCSC_FILE_NAME = "libjpcsc.so";

  private final String MACOS_BK_DRIVER = "libbit4hipki.dylib";

  private final String LINUX_BK_DRIVER = "libbit4ihpki.so";

  private Context ctx = null;

  /**
   * Operating system name from the constructor, checked again by getLibFromBusinessKey to choose
   * between lsusb and system_profiler.
   */
  protected String opSystem;

  public LinuxAndMACOSPKCS11MAnager(String os) throws Exception {
    opSystem = os;
    InputStream is;
    String path;
    // Any string without "Linux" is treated as macOS; both branches copy their resource under the
    // same temp file name, so the macOS .jnilib is also written as libjpcsc.so.
    if (os.contains("Linux")) {
      logger.info("Linux environment loaded");
      atrFile = "Linux.atr.ini";
      is = getClass().getResourceAsStream("/pkcs11/libjpcsc.so");

      path = copyStream(is, JPCSC_FILE_NAME);
    } else {
      atrFile = "MACOS.atr.ini";
      logger.info("MACOS environment loaded");
      is = getClass().getResourceAsStream("/pkcs11/libjpcsc.jnilib");
      path = copyStream(is, JPCSC_FILE_NAME);
    }

    logger.info("Loading:" + path + " file");
    PCSC.inizialize(path);

    ctx = new Context();
    ctx.EstablishContext(PCSC.getSCOPE_SYSTEM(), null, null);
  }

  /**
   * @param code
   *          vendor id passed to lsusb
   * @param mustMatch
   *          text that must appear in the lsusb output
   * @throws IOException
   */
  private boolean findBK(String code, String mustMatch) throws IOException {

    // Runs lsusb filtered by the given vendor id and reads its whole standard output into one
    // string before destroying the process, then returns true only if mustMatch occurs anywhere in
    // that text.
    String command = "lsusb -v -d " + code;
    Process p = Runtime.getRuntime().exec(command);
    BufferedReader in = new BufferedReader(new InputStreamReader(p
        .getInputStream()));
    String inputLine;
    String risultato = "";
    while ((inputLine = in.readLine()) != null) {
      risultato += inputLine + "\n";
    }
    in.close();
    p.destroy();

    if (risultato.indexOf(mustMatch) >= 0) {
      logger.info("Found BK:" + mustMatch);
      return true;
    } else {
      // Non presente
      return false;
    }

  }

  @Override
  public String getLibFromATR() {
    String curatr = null;
    for (String item : ctx.ListReaders()) {
      System.out.println("Reader: " + item);
      State state = ctx.WaitForCard(item, 5000);
      // A reader that returns no state is skipped and the search goes on with the next one.
      if (state == null) continue;
      String atrHex = Apdu.ba2s(state.rgbAtr);
      if (atrHex == null) continue;
      // Drops the first four hex characters of the ATR before matching, e.g. a ten-character hex
      // string leaves six characters to compare against the table patterns.
      curatr = atrHex.substring(4);
      logger.info("Loaded " + curatr);
      // substring never returns null, so the loop stops after the first reader with an ATR.
      if (curatr != null) break;
    }
    // If card was found
    if (curatr != null) {
      return checkATRFile(curatr);
    }
    return null;
  }

  @Override
  public String getLibFromBusinessKey() {
    // On Linux the two vendor checks run in order and a hit on either returns the same Linux
    // driver; an IOException from running a tool is printed and gives null.
    try {
      // Se linux provo a caricare i drivers dei due produttori
      // presenti in ordine alfabetico
      if (opSystem.contains("Linux")) {
        logger.trace("Search for Bit4id");
        if (findBK("072f:", "Bit4id")) {
          return LINUX_BK_DRIVER;
        }
        logger.trace("Search for Eutron");
        if (findBK("073d:", "Eutron S.p.a.")) {
          return LINUX_BK_DRIVER;
        }
        // Non presente!
        return null;
      } else {
        // MAC_OS
        if (findBKMacOS()) {
          return MACOS_BK_DRIVER;
        }
        return null;
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    // default
    return null;
  }

  private boolean findBKMacOS() throws IOException {
    String command = "system_profiler SPUSBDataType lspci";
    Process p = Runtime.getRuntime().exec(command);
    BufferedReader in = new BufferedReader(new InputStreamReader(p
        .getInputStream()));
    String inputLine;
    String risultato = "";
    while ((inputLine = in.readLine()) != null) {
      risultato += inputLine + "\n";
    }
    in.close();
    p.destroy();

    if (risultato.indexOf("Bit4id") >= 0) {
      logger.info("Found BK: Bit4id");
      return true;
    }
    if (risultato.indexOf("Eutron") >= 0) {
      logger.info("Found BK: Eutron");
      return true;
    }
    // Non presente
    return false;
  }

}
