/*
 * Schedules messages along a chain of systems numbered 0 to numSys-1. A pass to the right sends i
 * to i+1, then a pass to the left sends i to i-1, and done holds once the left pass reaches 1 to
 * 0.
 */
package brilavio

import scala.collection.JavaConversions._
import scala.concurrent.duration._
import scala.concurrent.ExecutionContext.Implicits.global
import scala.language.implicitConversions

class BasicMPA[Sys <: AbstractSystem[Sys], IntGraph <: NonStructuredGraph[Sys]]
(
  g : IntGraph
) extends MPA[Sys](g) {

  private var toTreat = List.range(0, g.numSys)
  private var allModified = false
  private var toTheRight = true

  override def next() = {
    var nextFrom = toTreat.head
    toTreat = toTreat.tail
    if(toTreat.isEmpty) {
      if(toTheRight) {
        toTreat = List.range(0, g.numSys).reverse
        toTheRight = false
        nextFrom = toTreat.head
        toTreat = toTreat.tail
      } else {
        toTreat = List.range(0, g.numSys)
        toTheRight = true
        nextFrom = toTreat.head
        toTreat = toTreat.tail
      }
    }
    val nextTo = if(toTheRight) nextFrom + 1 else nextFrom - 1
    // For numSys 4 the order is 0 to 1, 1 to 2, 2 to 3, 3 to 2, 2 to 1, 1 to 0; allModified is set
    // while returning 1 to 0, when one entry remains.
    if(!toTheRight && toTreat.tail.isEmpty) {
      allModified = true
    }
    (nextFrom, nextTo)
  }

  override def done() = allModified
}
