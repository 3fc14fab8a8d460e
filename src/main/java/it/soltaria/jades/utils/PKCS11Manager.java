/*
 * Base class for the per-OS library finders: subclasses set atrFile and implement the ATR and key
 * lookups, while copyStream extracts bundled native resources to disk and checkATRFile maps a card
 * ATR to a library name through the ini resource, using atrMatch for wildcard comparison.
 */
package it.soltaria.jades.utils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.apache.log4j.Logger;

abstract class PKCS11Manager {

  protected Logger logger = Logger.getLogger(PKCS11Manager.class);

  protected String atrFile;

  protected final String[] supportedBKManufactorer = { "Eutron", "Bit4id" };

  public abstract String getLibFromATR();

  public abstract String getLibFromBusinessKey();

  protected String copyStream(InputStream input, String outputNameFile) {

    try {
      InputStream inputStream = input;
      // Writes to a fixed name in java.io.tmpdir, overwriting any earlier copy; the input stream
      // is closed even if closing the output fails, and an IOException yields null instead of a
      // path.
      String tempFile = System.getProperty("java.io.tmpdir")
          + File.separatorChar + outputNameFile;

      OutputStream out = null;
      try {
        out = new FileOutputStream(new File(tempFile));

        int read = 0;
        byte[] bytes = new byte[1024];
        System.out.println(tempFile);
        while ((read = inputStream.read(bytes)) != -1) {
          out.write(bytes, 0, read);
        }
        out.flush();
      } finally {
        try {
          if (out != null) {
            out.close();
          }
        } finally {
          inputStream.close();
        }
      }
      logger.info("New file created!");

      return System.getProperty("java.io.tmpdir") + File.separatorChar
          + outputNameFile;
    } catch (IOException e) {
      System.out.println(e.getMessage());
    }
    return null;
  }

  /**
   * Scans the ini resource for an "ATR=pattern" line that matches scAtr and returns the text after
   * "=" on the line right after it; with no match it returns null, and any exception, such as a
   * missing resource or no following line, is printed and also gives null.
   */
  protected String checkATRFile(String scAtr) {
    InputStream atrStream = getClass().getResourceAsStream("/pkcs11/" + atrFile);
    try {
      DataInputStream in = new DataInputStream(atrStream);
      BufferedReader br = new BufferedReader(new InputStreamReader(in));
      String strLine;
      // Read File Line By Line
      while (true) {
        if ((strLine = br.readLine()) == null) {
          in.close();
          return null;
        }
        if (strLine.startsWith("ATR=")
            && (atrMatch(scAtr, strLine.split("=")[1]))) {
          break;
        }
      }
      try {
        return br.readLine().split("=")[1];
      } finally {
        in.close();
      }
    } catch (Exception e) {
      System.err.println("Error: " + e.getMessage());
      e.printStackTrace();
    }
    return null;
  }

  /** controlla la conformità tra l'ATR della SmartCard inserita e 
   * un maschera di ATR mantenuta sul file (Linux.atr.ini e MACOS.atr.ini)
   * 
   * @param atr Atr della Smart Card che si sta utilizzando
   * @param pattern Maschera dell'atr da confrontare con la Smart Card da usare
   * @return true se corrisponde, false altrimenti
   */
  private boolean atrMatch(String atr, String pattern) {
    final char WILD_CHAR = '_';
    if (pattern == null) {
      // No pattern means all atr.
      return true;
    }
    if ((atr == null) || (atr.trim().length() == 0)) {
      // No atr means no match
      return false;
    }

    // Equal length is required; then each position matches if the characters agree ignoring case
    // or the pattern has '_', e.g. pattern "3B_F" accepts "3b9f" but rejects "3b9e".
    if (pattern.length() != atr.length()) {
      logger.trace("Pattern and atr differs for size");
      return false;
    }

    String aaJ;
    String ppJ;
    char[] ppCharArray = pattern.toCharArray();
    char[] aaCharArray = atr.toCharArray();
    for (int j = 0; j < ppCharArray.length; j++) {

      aaJ = Character.toString(aaCharArray[j]).toUpperCase();
      ppJ = Character.toString(ppCharArray[j]).toUpperCase();;

      if (ppJ.equals(aaJ)) {
        continue;
      }
      if (ppCharArray[j] == WILD_CHAR) {
        continue;
      }
      logger.trace("Pattern and atr differs at char: " + j);
      return false;
    }
    return true;
  }

}
