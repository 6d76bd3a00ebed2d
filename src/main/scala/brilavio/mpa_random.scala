/*
 * Schedules message updates on an unstructured graph by returning (sender, receiver) pairs in
 * random order: each sweep visits every system once in shuffled order and, for each, its
 * neighbours in shuffled order. RandomIterMPA stops after a fixed number of sweeps, while
 * RandomMPA stops once a full sweep leaves every directed edge's message unchanged. Callers
 * alternate next() with done().
 */
package brilavio

import scala.util.Random

/**
* This file defines MPAs for NonStructured graph
*/

class RandomIterMPA[Sys <: AbstractSystem[Sys], IntGraph <: NonStructuredGraph[Sys]](g : IntGraph, i : Int) extends MPA[Sys](g){
	private val randomGen = new Random()
	private var toTreat = randomGen.shuffle(List.range(0, g.numSys)).tail //This seems ugly!
	private var iterations = 0
	/**
	 * The start system is the head that was dropped from the shuffled list, so the first sweep
	 * still covers every system exactly once.
	 */
	private var current = List.range(0, g.numSys).find( !toTreat.contains(_) ).get
	private var treatNeighbours = randomGen.shuffle(g.getNeighbours(current))
	def next() : (Int, Int) = {
		val source = current
		// This assumes every system has at least one neighbour, because head of an empty list
		// throws.
		val next = treatNeighbours.head
		treatNeighbours = treatNeighbours.tail
		// Both lists are empty only at the end of a sweep, so reshuffle all systems and count one
		// completed iteration.
		if(toTreat.isEmpty && treatNeighbours.isEmpty){
			toTreat = randomGen.shuffle(List.range(0, g.numSys))
			current = toTreat.head
			treatNeighbours = randomGen.shuffle(g.getNeighbours(current))
			toTreat = toTreat.tail
			iterations += 1
		}
		else if(treatNeighbours.isEmpty){
			current = toTreat.head //safe because of structure of if
			treatNeighbours = randomGen.shuffle(g.getNeighbours(current))
			toTreat = toTreat.tail
		}
		println("  next update: message from "+source+" to "+next)
		(source, next)
	}
	def done() : Boolean = {
		iterations >= i
	}
}

class RandomMPA[Sys <: AbstractSystem[Sys], IntGraph <: NonStructuredGraph[Sys]](g : IntGraph) extends MPA[Sys](g){
	private val randomGen = new Random()
	private var toTreat = randomGen.shuffle(List.range(0, g.numSys)).tail //This seems ugly!
	/**
	 * This keeps each directed edge's message as read when that edge was last chosen, to compare
	 * later in done().
	 */
	private val previous = collection.mutable.HashMap[(Int, Int), AbstractSystem[Sys]]()
	private var allModified = false
	private var current = List.range(0, g.numSys).find( !toTreat.contains(_) ).get
	private var treatNeighbours = randomGen.shuffle(g.getNeighbours(current))
	def next() : (Int, Int) = {
		// Because this flag is reset on every call, done() can return true only right after the
		// call that finished a sweep.
		allModified = false
		val source = current
		val next = treatNeighbours.head
		previous.update((current, next), g.getMessage(current, next))
		treatNeighbours = treatNeighbours.tail
		if(toTreat.isEmpty && treatNeighbours.isEmpty){
			toTreat = randomGen.shuffle(List.range(0, g.numSys)) //not exacty true, may send message to the same guys twice in a row
			current = toTreat.head
			treatNeighbours = randomGen.shuffle(g.getNeighbours(current))
			toTreat = toTreat.tail
			allModified = true
		}
		else if(treatNeighbours.isEmpty){
			current = toTreat.head //safe because of structure of if
			treatNeighbours = randomGen.shuffle(g.getNeighbours(current))
			toTreat = toTreat.tail
		}
		println("next update: message from "+source+" to "+next)
		(source, next)
	}
	def done() : Boolean = {
		if(allModified){
			var res = true
			for(from <- List.range(0, g.numSys); to <- g.getNeighbours(from))
				// Convergence needs every directed edge to have been recorded and to still equal
				// its recorded message.
				res = res && previous.contains((from, to)) && previous((from, to)) == g.getMessage(from, to)
			res
		}
		else false
	}
}
