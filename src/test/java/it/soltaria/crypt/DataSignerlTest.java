package it.soltaria.crypt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The stand-in native library (stubs/native) returns the ATR in DATASIGNERL_ATR, set by surefire. */
class DataSignerlTest {

  @Test
  void readsAtrThroughNativeLibrary() {
    assertEquals(System.getenv("DATASIGNERL_ATR"), new DataSignerl().loadDLL());
  }
}
