package it.soltaria.jades.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The card reader and its card come from the it.soltaria.jpcsc stand-in (property jpcsc.atr). */
class SmartCardAndBusinessKeyUtilsTest {

  static final String ATR = "3BFF1800FF8131FE55006B02090403010101434E53103180";

  @AfterEach
  void noCard() {
    System.clearProperty("jpcsc.atr");
  }

  @Test
  void finderPrintsLibraryOfCardInReader() {
    assertTrue(runFinder().contains("First SC found : null"));
    System.setProperty("jpcsc.atr", ATR);
    assertTrue(runFinder().contains("First SC found : libbit4xpki.so"));
    System.setProperty("jpcsc.atr", "3BDF18008131FE7D006B150C0181011101434E5310318000");
    assertTrue(runFinder().contains("First SC found : libASEP11.so"));
    System.setProperty("jpcsc.atr", "3BDB96008031FE4580670534B50201064081051B");
    assertTrue(runFinder().contains("First SC found : opensc-pkcs11.so"));
  }

  @Test
  void atrPatternMatchesWithWildcardsOnly() throws Exception {
    PKCS11Manager m = new LinuxAndMACOSPKCS11MAnager("Linux");
    // '_' takes any character and case is ignored
    assertEquals("libbit4xpki.so", m.checkATRFile("1800ff8131fe55006b02090403010109434e53103199"));
    assertNull(m.checkATRFile("1800FF8131FE55006B02090403010101434E53103180".replace("6B", "6C")));
    assertNull(m.checkATRFile("1800FF8131FE55006B02090403010101434E5310318000"));
  }

  private static String runFinder() {
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try {
      PKCS11FinderTest.main(new String[0]);
    } finally {
      System.setOut(out);
    }
    return buf.toString();
  }
}
