/*
 * Checks the command-line entry point: main's printed output is captured and compared with the
 * usage text for no arguments, for -help, and for an unknown option.
 */
import java.io.ByteArrayOutputStream

import org.junit.Assert.assertEquals
import org.junit.Test

class BrilavioTest {

  private def output(args: String*): String = {
    val out = new ByteArrayOutputStream()
    Console.withOut(out) { Brilavio.main(args.toArray) }
    out.toString
  }

  @Test def usageForNoArgumentOrHelpAndUnknownOptionReported(): Unit = {
    val usage = Brilavio.usage + "\n"
    assertEquals(usage, output())
    assertEquals(usage, output("-help"))
    assertEquals("Unknown option: -x\n" + usage, output("-x", "-help"))
  }
}
