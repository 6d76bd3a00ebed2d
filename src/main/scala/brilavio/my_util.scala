/*
 * Timer holds one shared start and end time: go stamps the start, then stop prints and get returns
 * seconds since it, so go must run first; Converter reads three lowercase hex digits into an Int.
 */
package brilavio

object Timer{
  private var start : Long = 0
  private var end : Long = 0
  def go : Unit = {
	start = System.currentTimeMillis()
  }
  def stop : Unit = {
	end = System.currentTimeMillis()
	// Milliseconds over 1000.0 give fractional seconds, e.g. 1500 ms prints 1.5.
	print((end-start)/1000.0)
  }
  def get : Double = {
	end = System.currentTimeMillis()
	(end-start)/1000.0
  }
}
object Converter{
	/**
	 * Needs exactly three lowercase hex digits, most significant first; other characters throw a
	 * MatchError. For example "1a0" gives 1*256 + 10*16 + 0 = 416.
	 */
	def hex2dec( s : String ) : Int = {
		assert(s.length == 3)
		var res = 0
		var mult = 1
		// Scans the least significant digit first, so mult is 1, 16, then 256.
		for( i <- 2 to 0 by -1 ){
			val add = s(i) match {
				case '0' => 0
				case '1' => 1*mult
				case '2' => 2*mult
				case '3' => 3*mult
				case '4' => 4*mult
				case '5' => 5*mult
				case '6' => 6*mult
				case '7' => 7*mult
				case '8' => 8*mult
				case '9' => 9*mult
				case 'a' => 10*mult
				case 'b' => 11*mult
				case 'c' => 12*mult
				case 'd' => 13*mult
				case 'e' => 14*mult
				case 'f' => 15*mult
			}
			res += add
			mult *= 16
		}
		res
	}
}
