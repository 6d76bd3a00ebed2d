package brilavio

import scala.collection.mutable.HashMap

/** Implementation of Turbo MPA, by changing the message passing order.
  *
  * == Overview ==
  * Look at the graph as if it was a tetrahedra, and pass messages between
  * connected points using the following fixed order :
  *  - 0 -> 1 -> 2 -> 3 -> 0 -> 2 -> 1 -> 3 -> 2 -> 0 -> 3 -> 1 -> 0
  *
  * Then, compare the value of the messages with their previous value.
  * If nothing has changed, stop there.
  *
  * == Remarks ==
  * This implementation is '''not''' scalable to other graphs than
  * tetrahedras.
  * */
class TurboWMPATetrahedra[Sys <: AbstractWeightedSystem[Sys],
                          IntGraph <: NonStructuredGraph[Sys]] 
                          (g: IntGraph, i: Int) extends WMPA[Sys](g){
  
  /**
   * All 12 ordered pairs of the four nodes, each exactly once. One full pass over this list counts
   * as one iteration.
   */
  private val messageOrder =
  List((0,1), (1,2), (2,3), (3,0), (0,2), (2,1), (1,3),
  (3,2), (2,0), (0,3), (3,1), (1,0))

  private var nextList : List[(Int, Int)] = messageOrder
  private val previous = HashMap.empty[(Int, Int), AbstractSystem[Sys]]
  
  private def changed() : Boolean = {
    var res = false
    previous.keys.foreach((mess) => {
        res = res || (previous(mess) != g.getMessage(mess._1, mess._2))
      })
    res
  }
  
  var numIter = 1
  private def manyIterations() : Boolean = {
    // numIter starts at 1 and grows on each wrap in next(), so with i = 3 this fires after the
    // third wrap.
    if (this.numIter > this.i) {
      this.numIter = 0
      return true
    }
    return false
  }
  
  /** Returns the next message to pass */
  def next(): (Int, Int) = {
    if (nextList.isEmpty) { //If we have passed all the necessary messages
      val next = messageOrder.head
      nextList = messageOrder.tail
      // The snapshot is taken before the message is passed, so changed() compares each message
      // with its value at the start of its latest pass. Taking the head again starts a new
      // iteration.
      previous(next) = g.getMessage(next._1, next._2).copy() //we save the current state
      numIter += 1
      return next
    }
    else {
      val next = nextList.head
      nextList = nextList.tail
      previous(next) = g.getMessage(next._1, next._2).copy() //we save the current state
      return next
    }
  }
  
  /** Returns true if we have passed all the necessary messages
    * and that we have reached convergence (or we have made more 
    * than i iterations)
    */
  def done() : Boolean ={
    // && binds tighter than ||, so manyIterations() runs whenever the pass is unfinished or a
    // message changed. When it fires it resets numIter to 0, so the cap starts over for any later
    // run.
    return (nextList.isEmpty && (! changed()) || manyIterations())
  }
}

/** Implementation of Turbo MPA, by changing the message passing order.
  *
  * == Overview ==
  * Look at the graph as if it was a tetrahedra, and pass messages between
  * connected points using the following fixed order :
  *  - 0 -> 1 -> 2 -> 3 -> 0 -> 2 -> 1 -> 3 -> 2 -> 0 -> 3 -> 1 -> 0
  *
  * Then, compare the value of the messages with their previous value.
  * If nothing has changed, stop there.
  *
  * == Remarks ==
  * This implementation is '''not''' scalable to other graphs than
  * tetrahedras.
  * */
class TurboMPATetrahedra[Sys <: AbstractSystem[Sys],
                         IntGraph <: NonStructuredGraph[Sys]] 
                         (g: IntGraph, i: Int) extends MPA[Sys](g){
  
  /**
   * Same ordering, snapshot and stopping rules as TurboWMPATetrahedra.
   */
  private val messageOrder =
  List((0,1), (1,2), (2,3), (3,0), (0,2), (2,1), (1,3),
  (3,2), (2,0), (0,3), (3,1), (1,0))

  private var nextList : List[(Int, Int)] = messageOrder
  private val previous = HashMap.empty[(Int, Int), AbstractSystem[Sys]]
  
  private def changed() : Boolean = {
    var res = false
    previous.keys.foreach((mess) => {
        res = res || (previous(mess) != g.getMessage(mess._1, mess._2))
      })
    res
  }
  
  var numIter = 1
  private def manyIterations() : Boolean = {
    if (this.numIter > this.i) {
      this.numIter = 0
      return true
    }
    return false
  }
  
  /** Returns the next message to pass */
  def next(): (Int, Int) = {
    if (nextList.isEmpty) { //If we have passed all the necessary messages
      val next = messageOrder.head
      nextList = messageOrder.tail
      previous(next) = g.getMessage(next._1, next._2).copy() //we save the current state
      numIter += 1
      return next
    }
    else {
      val next = nextList.head
      nextList = nextList.tail
      previous(next) = g.getMessage(next._1, next._2).copy() //we save the current state
      return next
    }
  }
  
  /** Returns true if we have passed all the necessary messages
    * and that we have reached convergence (or we have made more 
    * than i iterations)
    */
  def done() : Boolean ={
    // && binds tighter than ||, and manyIterations() resets numIter when it fires.
    return (nextList.isEmpty && (! changed()) || manyIterations())
  }
}


/** Implementation of Turbo MPA, by changing the message passing order.
  *
  * == Overview ==
  * Pass messages from each system to each of its neighbours in turn
  *
  */
class TurboMPA[Sys <: AbstractSystem[Sys],
               IntGraph <: NonStructuredGraph[Sys]] 
               (g: IntGraph, i: Int) extends MPA[Sys](g){
   
  private def getOrder() : List[(Int, Int)] = {
    var order = List.empty[(Int, Int)]
    
    // Prepending reverses the build order, so pairs from the highest-numbered system come first. A
    // graph with no neighbours gives an empty list, and next() then fails on messageOrder.head.
    for(from <- List.range(0, g.numSys)){
      for(to <- g.getNeighbours(from)){
        order = (from, to) :: order
      }
    }
    
    return order
  }
  
  private val messageOrder = getOrder()

  private var nextList : List[(Int, Int)] = messageOrder
  private val previous = HashMap.empty[(Int, Int), AbstractSystem[Sys]]
  
  private def changed() : Boolean = {
    var res = false
    previous.keys.foreach((mess) => {
      res = res || previous(mess) != g.getMessage(mess._1, mess._2)
    })
    res
  }
  
  var numIter = 1
  private def manyIterations() : Boolean = {
    if (this.numIter > this.i) {
      this.numIter = 0
      return true
    }
    return false
  }
  
  /** Returns the next message to pass */
  def next(): (Int, Int) = {
    if (nextList.isEmpty) { //If we have passed all the necessary messages
      val next = messageOrder.head
      nextList = messageOrder.tail
      previous(next) =  g.getMessage(next._1, next._2).copy() //we save the current state
      numIter += 1
      return next
    }
    else {
      val next = nextList.head
      nextList = nextList.tail
      previous(next) = g.getMessage(next._1, next._2).copy() //we save the current state
      return next
    }
  }
  
  /** Returns true if we have passed all the necessary messages
    * and that we have reached convergence (or we have made more 
    * than i iterations)
    */
  def done() : Boolean ={
    // && binds tighter than ||, and manyIterations() resets numIter when it fires.
    return (nextList.isEmpty && (! changed()) || manyIterations())
  }
}


/** Implementation of Turbo MPA, by changing the message passing order.
 *
 * == Overview ==
 * Pass messages around the ring of systems, first to the right, then to the left
 *
 */
class SimpleTurboMPA[Sys <: AbstractSystem[Sys],
               			IntGraph <: NonStructuredGraph[Sys]] 
               			(g: IntGraph, i: Int) extends MPA[Sys](g){
  
  private var toTreat = List.range(0, g.numSys)
  
  private val previous = HashMap.empty[(Int, Int), AbstractSystem[Sys]]
  
  private var allModified = false
  
  private var iterations = 0
  
  private var toTheRight = true
    
  def next():(Int, Int) = {
    // This is cleared on every call, so done() can only succeed right after a left pass completes,
    // at a round boundary.
    allModified = false
    val nextFrom = toTreat.head
    // The right pass sends id to id+1 and the left pass sends it to id-1. Adding numSys keeps the
    // modulo non-negative, e.g. with 4 systems id 0 goes to 3.
    val nextTo = if(toTheRight){(toTreat.head + 1) % g.numSys} else {(toTreat.head + g.numSys - 1) % g.numSys}
    if(previous contains (nextFrom, nextTo)){
     previous((nextFrom, nextTo)) = g.getMessage(nextFrom, nextTo).copy()
    } else {
      previous += ((nextFrom, nextTo) -> g.getMessage(nextFrom, nextTo).copy())
    }
    toTreat = toTreat.tail
    if(toTreat.isEmpty){
      if(toTheRight){
        // The left pass walks from numSys-1 down to 0.
        toTreat = List.range(0, g.numSys).reverse
        toTheRight = false
      } else { 
        toTreat = List.range(0, g.numSys)
        allModified = true
        iterations += 1
        toTheRight = true
      }
    }
    (nextFrom, nextTo)
  }
  
  var numitused = 0
  
  def done():Boolean = {
    if(!allModified){
      false
    } else {
      var res = true
      for(id <- List.range(0, g.numSys)){
        // Both ring neighbours of every id need a snapshot equal to the current message. contains
        // is checked first so the lookup never throws for a pair not yet passed.
        res = res && (previous contains (id, (id + 1) % g.numSys)) && (previous((id, (id + 1) % g.numSys)) == g.getMessage(id, (id + 1) % g.numSys))
        res = res && (previous contains (id, (id + g.numSys - 1) % g.numSys)) && (previous((id, (id + g.numSys - 1) % g.numSys)) == g.getMessage(id, (id + g.numSys - 1) % g.numSys))
      }
      // The cap wins over convergence. numitused is 0 when the run is stopped by the cap, and the
      // round count when it converged.
      if(iterations > i){
        numitused = 0
        return true
      }
      if(res){ numitused = iterations }
      res
    }
  }
}

/** Implementation of Turbo MPA, by changing the message passing order.
 *
 * == Overview ==
 * Pass messages around the ring of systems, first to the right, then to the left
 *
 */
class SimpleTurboWMPA[Sys <: AbstractWeightedSystem[Sys],
                  	IntGraph <: NonStructuredGraph[Sys]] 
                  	(g: IntGraph, i: Int) extends WMPA[Sys](g){
  
  private var toTreat = List.range(0, g.numSys)
  
  private val previous = HashMap.empty[(Int, Int), AbstractSystem[Sys]]
  
  private var allModified = false
  
  private var iterations = 0
  
  private var toTheRight = true
    
  def next():(Int, Int) = {
    allModified = false
    val nextFrom = toTreat.head
    // Same ring walk as SimpleTurboMPA; adding numSys keeps the modulo non-negative.
    val nextTo = if(toTheRight){(toTreat.head + 1) % g.numSys} else {(toTreat.head + g.numSys - 1) % g.numSys}
    if(previous contains (nextFrom, nextTo)){
     previous((nextFrom, nextTo)) = g.getMessage(nextFrom, nextTo).copy()
    } else {
      previous += ((nextFrom, nextTo) -> g.getMessage(nextFrom, nextTo).copy())
    }
    toTreat = toTreat.tail
    if(toTreat.isEmpty){
      if(toTheRight){
        toTreat = List.range(0, g.numSys).reverse
        toTheRight = false
      } else { 
        toTreat = List.range(0, g.numSys)
        allModified = true
        iterations += 1
        toTheRight = true
      }
    }
    (nextFrom, nextTo)
  }
  
  var numitused = 0
  
  def done():Boolean = {
    if(!allModified){
      false
    } else {
      var res = true
      for(id <- List.range(0, g.numSys)){
        // Both ring neighbours must match their snapshots; contains guards the lookup.
        res = res && (previous contains (id, (id + 1) % g.numSys)) && (previous((id, (id + 1) % g.numSys)) == g.getMessage(id, (id + 1) % g.numSys))
        res = res && (previous contains (id, (id + g.numSys - 1) % g.numSys)) && (previous((id, (id + g.numSys - 1) % g.numSys)) == g.getMessage(id, (id + g.numSys - 1) % g.numSys))
      }
      // The cap wins over convergence and leaves numitused at 0.
      if(iterations > i){
        numitused = 0
        return true
      }
      if(res){ numitused = iterations }
      res
    }
  }
}
