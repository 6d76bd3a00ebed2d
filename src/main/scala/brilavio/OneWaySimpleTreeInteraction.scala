package brilavio

import scala.collection.mutable.HashMap

/** Represents the simplest case of interactions between systems: a tree.
  *
  * If a family of systems are not interacting in a tree shape, it is always
  * possible to create fake systems to build an interaction graph in the form
  * of a tree from those systems.
  *
  * MPA can be run only one way on this class.
	* Therefore, extracting a solution from a run on this class is meaningless.
  *
  * @constructor create a new tree of interactions given an array of systems
  * @param systems the systems between which the interaction will occur
  */
class OneWaySimpleTreeInteraction[Sys <: AbstractSystem[Sys]]
(systems : Array[Sys])
	extends NonStructuredGraph[Sys]
{

	/**
	 * numSys must be declared before neighbours, and neighbours before messages, since these
	 * builders read them during construction.
	 */
	val numSys : Int = systems.length
	val neighbours : Array[List[Int]] = constNeighbours()
	val messages : HashMap[(Int, Int), Sys] = initMessages()

	/** Constructs the appropriate neighbours relation for each system
		*
		* @return an array which for any id between 0 and numSys-1, gives the id of its neighbours
		*/
	private def constNeighbours() : Array[List[Int]] = {
		val neighbours = new Array[List[Int]](numSys)

		for(i <- List.range(0, numSys)){
			neighbours(i) = List.empty
			for(j <- List.range(0, numSys).filter(_ != i)){
				val inter = systems(i).getVariables.filter(systems(j).getVariables.contains(_))
				// Neighbours share at least one variable, so both directions of each message are
				// created.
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

	// only the system 0 absorbs the messages of its neighbours
	def updateSystems() = {
		// Only system 0 is updated; every other system keeps its initial state.
		val id = 0
		for(from <- neighbours(id)){
			// Each product is stored back, so the messages accumulate on system 0.
			systems(id) = systems(id).product(messages((from, id)) , messages((from, id)).getVariables)
		}
	}

	def extractSolution() : Boolean = {
		// The result is always false, whatever state the graph is in.
		println("WARNING: impossible to extract a solution when the MPA is ran in only one way (half the messages are missing)")

		return false
	}

	override def equals(obj : Any) : Boolean = {
		var isEqual = true
		obj match {
			case g : OneWaySimpleTreeInteraction[Sys] => {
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
