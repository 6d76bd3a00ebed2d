// Three automata in a chain, sharing labels 1 and 2; the tree MPA leaves each system its plan.
import brilavio._
import scala.collection.mutable.HashMap

// an automaton doing label a, then label b
def twoSteps(a: Int, b: Int, labels: List[Int]) =
  new Automaton(3, HashMap(0 -> HashMap(a -> List(1)), 1 -> HashMap(b -> List(2))), labels, List(0), List(2), true)

val g = new SimpleTreeInteraction[Automaton](Array(twoSteps(0, 1, List(0, 1)), twoSteps(1, 2, List(1, 2)), twoSteps(3, 2, List(2, 3))))
new SimpleTreeMPA[Automaton, SimpleTreeInteraction[Automaton]](g).run()
println("plans found: " + g.extractSolution())
for (id <- 0 until g.numSys) println("system " + id + ":\n" + g.getSystem(id))
