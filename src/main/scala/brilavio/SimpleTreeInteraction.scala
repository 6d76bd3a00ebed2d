package brilavio

import scala.collection.mutable.HashMap
import scala.collection.mutable.Queue

/** Represents the simplest case of interactions between systems: a tree.
	*
	* If a family of systems are not interacting in a tree shape, it is always
	* possible to create fake systems to build an interaction graph in the form
	* of a tree from those systems.
	*
	* @constructor create a new tree of interactions given an array of systems
	* @param systems the systems between which the interaction will occur
	*/
class SimpleTreeInteraction[Sys <: AbstractSystem[Sys]]
(systems : Array[Sys])
	extends NonStructuredGraph[Sys]
{

	// total number of systems within the graph
	val numSys : Int = systems.length
	// for any id between 0 and numSys-1, gives the id of its neighbours
	val neighbours : Array[List[Int]] = constNeighbours()
	// for all i between 0 and numSys-1, for all j in neighbours(i), gives the message sent from i to j
	val messages : HashMap[(Int, Int), Sys] = initMessages()

	/** Constructs the appropriate neighbours relation for each system
		*
		* @return an array which for any id between 0 and numSys-1, gives the id of its neighbours
		*/
	private def constNeighbours() : Array[List[Int]] = {
		// numSys must be declared before neighbours, and neighbours before messages, since these
		// builders read them during construction; in another order they would see 0 or null.
		val neighbours = new Array[List[Int]](numSys)

		for(i <- List.range(0, numSys)){
			neighbours(i) = List.empty
			for(j <- List.range(0, numSys).filter(_ != i)){
				val inter = systems(i).getVariables.filter(systems(j).getVariables.contains(_))
				// Two systems are neighbours exactly when they share at least one variable, so the
				// relation is symmetric and every (i, j) message has a matching (j, i). Prepending
				// makes each list descending: with three systems all sharing a variable,
				// neighbours(0) is List(2, 1).
				if(!inter.isEmpty && !neighbours(i).contains(j)){neighbours(i) = j::neighbours(i)}
			}
		}

		return neighbours
	}

	/** Creates what the messages should be initially.
		*
		* Each system sends a projection of itself to all its neighbours.
		*
		* @return the initial messages
		*/
	private def initMessages() : HashMap[(Int, Int), Sys] = {
		val messages : HashMap[(Int, Int), Sys] = HashMap.empty

		for(i <- List.range(0, numSys); j <- neighbours(i)){
			// The message from i to j is i projected onto the variables it shares with j.
			messages += (((i,j), systems(i).projection(systems(j).getVariables.filter(systems(i).getVariables.contains(_)))))
		}

		return messages
	}

	def getSystem(id : Int) : Sys = {
		return systems(id)
	}

	def updateSystem(id : Int, sys : Sys) = {
		systems(id) = sys
	}

	def getNeighbours(id : Int) : List[Int] = {
		return neighbours(id)
	}

	def getMessage(from : Int, to : Int) : Sys = {
		return messages((from, to))
	}

	def updateMessage(from : Int, to : Int, mes : Sys) = {
		messages((from, to)) = mes
	}

	def updateSystems() = {
		for(id <- List.range(0, numSys); from <- neighbours(id)){
			// The product is folded back into systems(id), so each incoming message is applied on
			// top of the earlier ones. The array given to the constructor is written in place.
			systems(id) = systems(id).product(messages((from, id)) , messages((from, id)).getVariables)
		}
	}

	def extractSolution() : Boolean = {
		// determining the order in which to visit the nodes
		val plans : HashMap[Int, AbstractSystem[Sys]] = HashMap.empty
		val nexts : Queue[Int] = Queue.empty
		// The walk starts from system 0, so there must be at least one system. Only systems
		// reachable from 0 get a plan.
		nexts.enqueue(0)

		// visiting the nodes to extract a solution
		while(!nexts.isEmpty){
			// choosing the next node in the queue
			val current : Int = nexts.dequeue()
			// exploring its neighbours
			var neighboursPlans : List[AbstractSystem[Sys]] = List.empty
			// In a tree the only neighbour already planned is the one that enqueued current;
			// system 0 has none.
			for(n <- neighbours(current)){
				if(plans.contains(n)){neighboursPlans = plans(n)::neighboursPlans} 
				else{nexts.enqueue(n)}
			}
			// cutting itself according to its already visited neighbours
			val plan : AbstractSystem[Sys] = systems(current).shortestPath(neighboursPlans.asInstanceOf[List[Sys]])
			// memorising the results for the system
			plans(current) = plan
			// Written back so getSystem returns the cut plan.
			systems(current) = plan.asInstanceOf[Sys]
		}

		// collecting the plans and checking that none of them is empty
		var res : List[AbstractSystem[Sys]] = List.empty
		// One empty plan among the visited systems makes the result false.
		var exists : Boolean = true
		for(id <- plans.keys){
			res = plans(id)::res
			if(plans(id).isEmpty){exists = false}
		}

		return exists
	}

	override def equals(obj : Any) : Boolean = {
		var isEqual = true
		obj match {
			case g : SimpleTreeInteraction[Sys] => {
				// Sizes are compared first so the loop never indexes past the other graph.
				if(g.numSys == numSys){
					for(i <- List.range(0, numSys)){
						isEqual = isEqual && (systems(i) == g.getSystem(i))
					}
				} else {
					isEqual = false
				}
			}
			case _ => isEqual = false
		}
		return isEqual
	}

}
