/** Entry point of brilavio.
 */
object Brilavio {
  val usage =
    """
    Usage: brilavio <options> [arguments]
       or  brilavio -help
    """

  /** Main function
   */
  def main(args: Array[String]) = {
    // No arguments prints usage; otherwise readLine matches the argument list.
    if (args.length==0) println(usage)
    else readLine(args.toList)
  }

  private def readLine(largs: List[String]): Unit = largs match {
    case List()    =>
    // Only the first argument is examined; anything after it is ignored.
    case "-help"::_ => println(usage)  
    case option::_ => {
      println("Unknown option: " + option)
      println(usage)
    }
  } 
  
}
