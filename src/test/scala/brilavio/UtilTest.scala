/*
 * Checks that Timer reports no negative time after go, and that hex2dec converts two hex strings.
 */
package brilavio

import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test

class UtilTest {

  @Test def timerAndHexConverter(): Unit = {
    Timer.go
    assertTrue(Timer.get >= 0)
    assertEquals(416, Converter.hex2dec("1a0"))
    assertEquals(4095, Converter.hex2dec("fff"))
  }
}
