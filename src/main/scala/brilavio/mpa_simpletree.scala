package brilavio

/** Message Passing Algorithm for any graph
  *
  * This algorithm basically just remembers which messages have not been sent yet, and which ones are forbidden
  * Then, at each step, it checks if the head of the messages to send is not forbidden
  * If it is forbidden, it voids it and takes the next one, else it sends the head and removes it of the list of messages
  *
  * A message is forbidden if it's the reverse of a message that has just been received.
  *
  * As a message (a, b) creates a dependency to the messages (b, c) for all c != a,
  * And as we consider tree interaction graphes, that means that we will not deadlock before reception of all messages
  * As we start by sending all possible messages, and as the algorithm doesn't re-order the messages,
  * we will send all possibles messages
  *
  * That's the main job of the algorithm, to not deadlock on a tree
  *
  * Now, we know that as we avoid de deadlock, we will converge towards irreductible messages, that we cannot send
  * without receiving some more before. The irreductible messages are the leaf-to-root ones, that don't satisfy the
  * condition c != a
  * To put in other words, the leaf-to-root messages are the one where the sender as only one neighbor,
  * so when we satisfy this message, the only forbidden message is the receiving of the same message in the other way.
  * These messages are sent without any others having been received, so by receiving them, we create new messages to
  * send that are not any more forbidden.
  *
  * By a simple recurrence on the height of the tree, we know that we will eventually sent all messages.
  */
class SimpleTreeMPA[Sys <: AbstractSystem[Sys], IntGraph <: NonStructuredGraph[Sys]](g: IntGraph) extends MPA[Sys](g) {

	private val numSys: Int = g.numSys

	private def getNeighbors(): Array[List[Int]] = {
		val neighbors: Array[List[Int]] = new Array[List[Int]](numSys)
		for { i <- List.range(0, numSys) } {
			neighbors(i) = g.getNeighbours(i)
		}
		neighbors
	}

	private val neighbors : Array[List[Int]] = getNeighbors()

	/**
	 * One message per directed edge, prepended, so the last system's messages come first. For
	 * neighbors 0:[1], 1:[0,2], 2:[1] this gives (2,1), (1,2), (1,0), (0,1); next() then sends
	 * (2,1), skips (1,2) while (0,1) is pending, and sends (1,0).
	 */
	private def constructMessages(): List[(Int, Int)] = {
		var messages: List[(Int, Int)] = List.empty
		for { i <- List.range(0, numSys) } {
			for { j <- neighbors(i) } {
				messages = (i, j) :: messages
			}
		}
		messages
	}

	private var toTreat: List[(Int, Int)] = constructMessages()

	/**
	 * Must only be called while done() is false, since taking the head of an empty list throws.
	 */
	def next(): (Int, Int) = {
		var mess = toTreat.head
		var list = List.empty[(Int, Int)]
		toTreat = toTreat.tail
		// Skip messages that still wait for an incoming message from another neighbor
		while (!(list ::: toTreat).filter(x => (x._1 != mess._2 && x._2 == mess._1)).isEmpty) {
			list = mess :: list
			// On a tree some pending message is always unblocked; if none is, the scan runs off
			// the end and head throws on the empty list.
			mess = toTreat.head
			toTreat = toTreat.tail
		}
		// Skipped messages go back in front of the rest, most recently skipped first, so none is
		// lost and each directed edge is returned exactly once.
		toTreat = list ::: toTreat
		// Every emitted message is printed to standard output.
		println(mess)
		mess
	}

	/**
	 * True once every message built at construction has been returned by next().
	 */
	def done() = toTreat.isEmpty
}

/** Cheating simple tree mpa
  *
  * This cheating tree mpa basically computes all possible messages to sent at each step,
  * and then send them all, without constraints.
  *
  * This is cheating, as we use global informations, the shared discrete space belonging to nobody in particular.
  * So, we use a global omniscent referee that tells us at each step what we can send.
  */
class CheatingSimpleTreeMPA[Sys <: AbstractSystem[Sys], IntGraph <: NonStructuredGraph[Sys]](g: IntGraph)
	extends CheatingMPA[Sys](g) {

	private val numSys: Int = g.numSys

	private def getNeighbors(): Array[List[Int]] = {
		val neighbors: Array[List[Int]] = new Array[List[Int]](numSys)
		for { i <- List.range(0, numSys) } {
			neighbors(i) = g.getNeighbours(i)
		}
		neighbors
	}

	private val neighbors : Array[List[Int]] = getNeighbors()

	private def constructMessages(): List[(Int, Int)] = {
		var messages: List[(Int, Int)] = List.empty
		for { i <- List.range(0, numSys) } {
			for { j <- neighbors(i) } {
				messages = (i, j) :: messages
			}
		}
		messages
	}

	private var toTreat: List[(Int, Int)] = constructMessages()

	def next(): (Int, Int) = {
		var mess = toTreat.head
		var list = List.empty[(Int, Int)]
		toTreat = toTreat.tail
		// Skip messages that still wait for an incoming message from another neighbor
		while (!(list ::: toTreat).filter(x => (x._1 != mess._2 && x._2 == mess._1)).isEmpty) {
			list = mess :: list
			mess = toTreat.head
			toTreat = toTreat.tail
		}
		toTreat = list ::: toTreat
		mess
	}

	def done() = toTreat.isEmpty
}

class OneWaySimpleTreeMPA[Sys <: AbstractSystem[Sys], IntGraph <: OneWaySimpleTreeInteraction[Sys]](g: IntGraph) extends MPA[Sys](g) {

	private val numSys: Int = g.numSys

	private def getNeighbors(): Array[List[Int]] = {
		val neighbors: Array[List[Int]] = new Array[List[Int]](numSys)
		for { i <- List.range(0, numSys) } {
			neighbors(i) = g.getNeighbours(i)
		}
		neighbors
	}

	private val neighbors : Array[List[Int]] = getNeighbors()

	private def constructMessages(): List[(Int, Int)] = {
		var messages: List[(Int, Int)] = List.empty
		for { i <- List.range(0, numSys) } {
			for { j <- neighbors(i) } {
				// Only edges from the higher to the lower index are kept, so each edge carries one
				// message and a system waits only on its higher-index neighbours.
				if (i > j) { // It is reverse (wrt the other simple tree mpa) as we use the trees the other way around
					messages = (i, j) :: messages
				}
			}
		}
		messages
	}

	private var toTreat: List[(Int, Int)] = constructMessages()

	def next(): (Int, Int) = {
		var mess = toTreat.head
		var list = List.empty[(Int, Int)]
		toTreat = toTreat.tail
		// Skip messages that still wait for an incoming message from another neighbor
		while (!(list ::: toTreat).filter(x => (x._1 != mess._2 && x._2 == mess._1)).isEmpty) {
			list = mess :: list
			mess = toTreat.head
			toTreat = toTreat.tail
		}
		toTreat = list ::: toTreat
		mess
	}

	def done() = toTreat.isEmpty
}
