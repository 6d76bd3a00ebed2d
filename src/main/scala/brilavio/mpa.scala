/*
 * Runs message passing over an interaction graph, with a subclass's next choosing each sender and
 * receiver until its done holds. Each message joins the sender's system with what its other
 * neighbours sent it, keeps only the variables shared with the receiver, and is stored. The graph
 * then updates its systems. Variants normalize messages or write the joined system back into the
 * sender.
 */
package brilavio

import scala.collection.JavaConversions._
import scala.concurrent.duration._
import scala.concurrent.ExecutionContext.Implicits.global
import scala.language.implicitConversions

// Abstract Message Passing Algorithm
abstract class MPA[Sys <: AbstractSystem[Sys]]
(
  g : InteractionGraph[Sys]
) {
  // next : unit → (int * int)
  def next() : (Int, Int)
  // done : unit → bool
  def done() : Boolean

  // run : unit → unit
  def run() = {
    // done is tested before each call to next, so a loop that is already done sends nothing and
    // only updates the systems.
    while(!done()) {
      val (from, to) = next()
      var newMessage = g.getSystem(from).copy
      // The receiver's own message is left out, so what it gets reflects only the sender's other
      // neighbours.
      val messageNeighbours = g.getNeighbours(from).filter(_ != to)
      messageNeighbours.foreach(idMessage => {
        val sys = g.getMessage(idMessage, from)
        newMessage = newMessage.product(sys, sys.getVariables)
      })
      newMessage.displaySize
      // Keeps only the variables both endpoints hold; for example, sender {a,b,c} and receiver
      // {b,c,d} give a message over {b,c}.
      newMessage = newMessage.projection(
        g
          .getSystem(to)
          .getVariables
          .filter(g.getSystem(from).getVariables.contains(_))
      )
      g.updateMessage(from, to, newMessage)
    }
    g updateSystems
  }

}

// Abstract Message Passing Algorithm where problem is weighted
abstract class WMPA[Sys <: AbstractWeightedSystem[Sys]]
(
  g : InteractionGraph[Sys]
) extends MPA[Sys](g) {

  // run : unit → unit
  override def run() = {
    while(!done()) {
      val (from, to) = next()
      var newMessage = g.getSystem(from).copy
      val messageNeighbours = g.getNeighbours(from).filter(_ != to)
      messageNeighbours.foreach(idMessage => {
        val sys = g.getMessage(idMessage, from)
        newMessage = newMessage.product(sys, sys.getVariables)
      })
      newMessage = newMessage.projection(
        g
          .getSystem(to)
          .getVariables
          .filter(g.getSystem(from).getVariables.contains(_))
      ).normalize
      g.updateMessage(from, to, newMessage)
    }
    g updateSystems
  }

}

// Abstract Message Passing Algorithm with incorporation of the received messages
// into the sender's system
abstract class CheatingMPA[Sys <: AbstractSystem[Sys]]
(
  g : InteractionGraph[Sys]
) extends MPA[Sys](g) {

  // run : unit → unit
  override def run() = {
    while(!done()) {
      val (from, to) = next()
      var newMessage = g.getSystem(from).copy
      val messageNeighbours = g.getNeighbours(from).filter(_ != to)
      messageNeighbours.foreach(idMessage => {
        val sys = g.getMessage(idMessage, from)
        newMessage = newMessage.product(sys, sys.getVariables)
      })
      // Stores the joined system as the sender's own before projecting, so the variable filter
      // below reads the updated sender's variables.
      g.updateSystem(from, newMessage.copy)
      newMessage = newMessage.projection(
        g
          .getSystem(to)
          .getVariables
          .filter(g.getSystem(from).getVariables.contains(_))
      )
      g.updateMessage(from, to, newMessage)
    }
    g updateSystems
  }

}
