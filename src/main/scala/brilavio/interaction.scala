package brilavio

/**
* This file defines the way systems with interact.
* The basic idea is that an interacntion graph is composed of nodes (aka systems) and edges (aka inputs and outputs)
* One would choose a particular graph representation, with particular methods to access various elements like neighbours, in or out messages
*/

/**InteractionGraph is the most abstract from, where the sole important aspect is that the graph is composed of systems which acn be accessed by
* their ID, and one can ask the list of neighbours for a given system. **/
abstract class InteractionGraph[Sys <: AbstractSystem[Sys]]{
	/**Get the system given by its ID*/
	def getSystem(id : Int) : Sys
	/**Update the system given by its ID*/
	def updateSystem(id : Int, sys : Sys) : Unit
	/**Get the list of neightbours for the given system*/
	def getNeighbours(id : Int) : List[Int]
	/**Get the last message sent from system "from" to system "to" -- should be an AbstractSystem */
	def getMessage(from : Int, to : Int) : Sys
	/**Update the last message sent from one system to another */
	def updateMessage(from : Int, to : Int, mes : Sys) : Unit
	/**Make all systems declare the messages to their neighbours*/
	def updateSystems() : Unit
	/**Called when the MPA terminated to resotre the solution!**/
	def extractSolution() : Boolean
}

/**A NonStructuredGraph is a simple undirected graph of N nodes. Used to represent generic graphs, or fully connected graphs.
*/
abstract class NonStructuredGraph[Sys <: AbstractSystem[Sys]] extends InteractionGraph[Sys]{
	/**Get the number of systems in the graph*/
	val numSys : Int
}
/**A StructuredGraph is an undirected graph, for which not only the number of nodes is known, but the structure itself (for instance "circular" of size 5, or Tree with
* a specific permutation, etc.). Used to represent more specific graphs, for which specific MPA change the order of updates etc. for faster/better convergence
*/
abstract class StructuredGraph[Sys <: AbstractSystem[Sys]] extends InteractionGraph[Sys]{
	/**is the graph a tree?*/
	val isTree : Boolean
}
