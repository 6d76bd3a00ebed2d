package brilavio

import collection.mutable.HashMap
import collection.mutable.Queue
import collection.mutable.PriorityQueue
import scala.math.min
import scala.util.Random

/** Weighted automaton with integer costs
  *
  * @param states the number of states in the automaton
  * @param transitions for each state and label, the list of reached states with their costs
  * @param labels the list of labels for this automaton
  * @param initials a set of pairs representing the initial states and their costs
  * @param finals a set of pairs representing the final states and their costs
  * @param deterministic true if the automaton is known to be deterministic
  */
class WAutomatonNM (
                     private[this] val states: Int,
                     private[this] val transitions: HashMap[Int, HashMap[Int, List[(Int, Int)]]],
                     private[this] val labels: List[Int],
                     private[this] val initials: List[(Int, Int)],
                     private[this] val finals: List[(Int, Int)],
                     private[this] val deterministic: Boolean
                   ) extends AbstractWeightedSystem[WAutomatonNM]{

  def getStates(): Int = states
  def getTransitions(): HashMap[Int, HashMap[Int, List[(Int, Int)]]] = transitions
  def getLabels(): List[Int] = labels
  def getInitials(): List[(Int, Int)] = initials
  def getFinals(): List[(Int,Int)] = finals
  def isDeterministic: Boolean = this.deterministic

  def displaySize(): Unit = {
    println(states + "\t" + transitions.values.map(_.values.map(_.length).sum).sum)
  }

  /** Remove all costs in the automaton (i.e. set every cost to 0)
    *
    * @return a copy of this automaton without costs
    */
  private def removeCosts(): WAutomatonNM = {

    // Only the state numbers are kept. All initial and final costs become 0.
    val theInitials = initials.map(x => (x._1, 0))
    val theFinals = finals.map(x => (x._1, 0))

    val theTransitions = HashMap.empty[Int, HashMap[Int, List[(Int, Int)]]]
    for (i <- transitions.keys) {
      theTransitions(i) = HashMap.empty[Int, List[(Int, Int)]]
      for (l <- transitions(i).keys) {
        theTransitions(i)(l) = transitions(i)(l).map(x => (x._1, 0))
      }
    }

    new WAutomatonNM(states, theTransitions, labels, theInitials, theFinals, this.isDeterministic)
  }

  /** Compute epsilon closure of the given set of labels
    *
    * @param v a set of labels to close over
    * @return epsilon closure of the automaton, for the given set of labels
    */
  private def close(v: List[Int]): HashMap[Int, List[(Int, Int)]] = {

    // result of the closure
    val vClosure = HashMap.empty[Int, List[(Int, Int)]]

    // for all state i in the automaton, compute its reach closure
    for (i <- transitions.keys) {

      if (transitions.contains(i)) {

        // result for state i
        var reach = List[(Int,Int)]()
        // queue containing reachable nodes for next iteration
        val nexts = Queue.empty[(Int, Int)]
        // i starts at cost 0 but only enters reach if a cycle of closed labels leads back to it.
        nexts.enqueue((i, 0))

        // add every node reachable in one transition to the queue, and iterate
        while (!nexts.isEmpty) {

          // pop current state
          val next = nexts.dequeue()
          val elem = next._1
          val cost = next._2

          if (transitions.contains(elem)) {

            for (l <- v) {
              if (transitions(elem).contains(l)) {
                for (j <- transitions(elem)(l)) {

                  // if j already reachable with a cost c' and cost + j.cost < c', update
                  if (reach.map(_._1).contains(j._1)) {

                    // The cost improved, so the state is queued again and the lower cost is
                    // propagated to its successors.
                    if (reach.find(_._1 == j._1).get._2 > cost + j._2) {

                      reach = (j._1, cost + j._2) :: reach.filter(_._1 != j._1)
                      nexts.enqueue((j._1, cost + j._2))

                    }
                    // else add j to reachable nodes, and nodes to process
                  } else {

                    reach = (j._1, cost + j._2) :: reach
                    nexts.enqueue((j._1, cost + j._2))
                  }
                }
              }
            }
          }
        }
        vClosure += (i -> reach)
      }
    }

    vClosure
  }

  /** Compute this automaton's natural projection over v
    *
    * @param v the set of labels to project over
    * @return this automaton's natural projection over v
    */
  private def project(v: List[Int]): WAutomatonNM = {

    val theTransitions = HashMap.empty[Int, HashMap[Int, List[(Int, Int)]]]

    var theFinals = finals
    val theLabels = labels.filter(x => !v.contains(x))

    // build the projection without taking into account epsilon transitions
    // for all state i in the transitions domain
    for (i <- transitions.keys) {

      if (transitions.contains(i)) {

        // for all possible labels in alphabet v
        for (l <- v) {

          // if i has transitions by l
          if (transitions(i).contains(l)) {
            addTransitions(i, l, transitions(i)(l), theTransitions)
          }
        }
      }
    }

    // compute epsilon closure on the projection
    val vClosure = close(theLabels)

    // complete the projection automaton by taking epsilon transitions into account
    for (i <- transitions.keys) {

      if (transitions.contains(i) && vClosure.contains(i)) {
        for (j <- vClosure(i)) {

          // if there exists an outgoing transition from j in the original automaton
          if (transitions.contains(j._1)) {
            for (l <- labels) {
              if (transitions(j._1).contains(l) && v.contains(l)) {
                // Transitions taken after an epsilon path have that path's cost added to their own
                // cost.
                addTransitions(i, l, transitions(j._1)(l).map(x => (x._1, x._2 + j._2)), theTransitions)
              }
            }
          }

          // if a final state is reachable through epsilon transitions, i becomes final with the lowest cost
          if (finals.map(x => x._1).contains(j._1)) {

            var costi = j._2 + finals.find(_._1 == j._1).get._2

            if (theFinals.map(_._1).contains(i))
              costi = min(costi, theFinals.find(_._1 == i).get._2)

            // When a state can reach several finals, the lowest epsilon cost plus final cost is kept.
            theFinals = (i, costi) :: theFinals.filter(_._1 != i)
          }
        }
      }
    }

    // The projection is defined over v only. The epsilon closure can add several targets per
    // label, so it is marked nondeterministic.
    new WAutomatonNM(this.states, theTransitions, v, this.initials, theFinals, deterministic = false)
  }

  /** Compare two couples
    *
    * @param x the first couple
    * @param y the second couple
    * @return true if x is lower than or equal to y
    */
  private def compare(x: (Int, Int), y: (Int, Int)) = {
    (x._2 < y._2) || ((x._2 == y._2) && (x._1 <= y._1))
  }

  /** Weight pushing algorithm
    *
    * @return an equivalent automaton with pushed weights
    */
  def weightPushing(): WAutomatonNM = {

    // Compute every shortest paths using Floyd-Warshall adapted algorithm
    // (-1 stands for "no path")
    val automatonMatrix : Array[Array[Int]] = new Array[Array[Int]](states)

    for (i <- List.range(0, states)) {
      automatonMatrix(i) = new Array[Int](states)
      for (j <- List.range(0, states)) {
        // -1 means "no path", so every min below must first check for it.
        automatonMatrix(i)(j) = -1
      }
      // A zero diagonal lets a final state count its own final cost as a path of length 0. This
      // means shortestDistances is never -1 for a final state.
      automatonMatrix(i)(i) = 0
      if (transitions.contains(i)) {
        for (l <- transitions(i).keys) {
          for ((j, c) <- transitions(i)(l)) {

            if (automatonMatrix(i)(j) == -1)
              automatonMatrix(i)(j) = c
            else
              automatonMatrix(i)(j) = min(c, automatonMatrix(i)(j))
          }
        }
      }
    }

    // k must be the outermost loop for the Floyd-Warshall updates to combine intermediate states
    // correctly.
    for (k <- transitions.keys) {
      for (i <- transitions.keys) {
        for (j <- List.range(0, states)) {
          if (automatonMatrix(i)(k) != -1 && automatonMatrix(k)(j) != -1) {
            if (automatonMatrix(i)(j) == -1)
              automatonMatrix(i)(j) = automatonMatrix(i)(k) + automatonMatrix(k)(j)
            else
              automatonMatrix(i)(j) = min(automatonMatrix(i)(j), automatonMatrix(i)(k) + automatonMatrix(k)(j))
          }
        }
      }
    }

    // shortest distance from each state to a final state, final cost included
    val shortestDistances : Array[Int] = new Array[Int](states)

    for (i <- List.range(0, states)) {
      var shortest = -1
      for ((j, c) <- finals) {

        if (automatonMatrix(i)(j) != -1) {
          if (shortest == -1)
            shortest = automatonMatrix(i)(j) + c
          else
            shortest = min(shortest, automatonMatrix(i)(j) + c)
        }
      }
      shortestDistances(i) = shortest
    }

    val theTransitions = HashMap.empty[Int, HashMap[Int, List[(Int, Int)]]]
    for (i <- transitions.keys) {
      for (l <- transitions(i).keys) {

        var nexts = List.empty[(Int, Int)]

        for ((j, c) <- transitions(i)(l)) {

          if (shortestDistances(i) != -1 && shortestDistances(j) != -1) {
            // Reweighting is c - d(i) + d(j). With c = 2, d(i) = 5 and d(j) = 3 the new cost is 0.
            // Transitions touching a state that cannot reach a final state are dropped.
            nexts = (j, c - shortestDistances(i) + shortestDistances(j)) :: nexts
          }
        }

        if (!nexts.isEmpty) {
          if (!theTransitions.contains(i))
            theTransitions += i -> HashMap.empty[Int, List[(Int, Int)]]

          theTransitions(i) += l -> nexts
        }
      }
    }

    var theInitials = List.empty[(Int, Int)]
    for ((i, c) <- initials) {

      if (shortestDistances(i) != -1) {
        // The initial cost absorbs d(i), so the cost of a complete path is unchanged by the
        // reweighting.
        theInitials = (i, c + shortestDistances(i)) :: theInitials
      }
    }

    var theFinals = List.empty[(Int, Int)]
    for ((i, c) <- finals) {

      // The diagonal is 0, so d(i) <= c and the new final cost is never negative. No -1 check is
      // needed here, because finals always have a distance.
      theFinals = (i, c - shortestDistances(i)) :: theFinals
    }

    new WAutomatonNM(this.states, theTransitions, this.labels, theInitials, theFinals, deterministic = true)
  }

  private def compareBis(x: Int, y: Int) = {x <= y}

  /** Remove the unreachable states and rename the remaining ones
    *
    * @return an equivalent automaton with only reachable states
    */
  private def trim(): WAutomatonNM = {

    // first pass to find reachable states
    var reachable = List.empty[Int]
    val nexts = Queue.empty[Int]

    for (i <- initials) {

      // This check stops a state listed twice among the initials from being queued twice.
      if (!reachable.contains(i._1)) {
        nexts.enqueue(i._1)
        reachable = i._1 :: reachable
      }
    }

    while (!nexts.isEmpty) {

      val current = nexts.dequeue()

      if (transitions.contains(current)) {

        for (l <- labels) {

          if (transitions(current).contains(l))

            for (next <- transitions(current)(l)) {

              if (!reachable.contains(next._1)) {

                nexts.enqueue(next._1)
                reachable = next._1 :: reachable
              }
            }
        }
      }
    }

    // remove unreachable states
    val theTransitions = transitions
    for (i <- transitions.keys) {

      if (!reachable.contains(i) && theTransitions.contains(i))
        theTransitions.remove(i)

    }
    val theFinals = finals.filter(x => reachable contains x._1)

    // rename states
    val newNames = HashMap.empty[Int, Int]
    var count = 0
    // Every reachable state gets a distinct new name from 0 to count - 1. count becomes the new
    // number of states.
    for (i <- reachable) {
      newNames += (i -> count)
      count += 1
    }

    // update states in the transitions
    val theNewTransitions = HashMap.empty[Int, HashMap[Int, List[(Int, Int)]]]
    for (i <- theTransitions.keys) {
      theNewTransitions += (newNames(i) -> HashMap.empty[Int, List[(Int, Int)]])
      for (l <- theTransitions(i).keys) {
        theNewTransitions(newNames(i)) += (l -> theTransitions(i)(l).map(x => (newNames(x._1), x._2)))
      }
    }

    // update final states
    var theNewFinals = List.empty[(Int, Int)]
    for ((i, c) <- theFinals) {
      theNewFinals = (newNames(i), c) :: theNewFinals
    }

    // update initial states
    var theNewInitials = List.empty[(Int, Int)]
    // Initial states seed the search, so each of them is always in newNames.
    for ((i, c) <- initials) {
      theNewInitials = (newNames(i), c) :: theNewInitials
    }

    new WAutomatonNM(count, theNewTransitions, this.labels, theNewInitials, theNewFinals, this.isDeterministic)
  }

  /** Returns a visual representation of the automaton, in dot format
    *
    * @return a description of the automaton in dot language
    */
  override def toString(): String = {

    var str = "digraph G {\n"

    str += "\t" + "node[shape=circle]\n"

    for (i <- this.initials) {

      // A state that is both initial and final is drawn with a double border and shows both costs.
      if (finals.map(x => x._1).contains(i._1)) {

        val costf = finals.find(x => x._1 == i._1).get._2
        str += "\t" + i._1 + "[shape=diamond,peripheries=2,label=\"(" + i._1 + "," + i._2 + ", " + costf + ")\"];\n"

      } else {

        str += "\t" + i._1 + "[shape=diamond,label=\"(" + i._1 + "," + i._2 + ")\"];\n"
      }
    }

    for (i <- finals.filter(x => !initials.map(y => y._1).contains(x._1))) {

      str += "\t" + i._1 + "[peripheries=2,label=\"(" + i._1 + "," + i._2 + ")\"];\n"

    }

    for (i <- transitions.keys) {

      if (transitions.contains(i)) {

        for (l <- labels) {

          if (transitions(i).contains(l)) {

            for (j <- transitions(i)(l)) {
              str += "\t" + i + "->" + j._1 + " [label=\"" + l + ", " + j._2 + "\"];\n"
            }
          }
        }
      }
    }

    str += "}"

    str
  }

  /** Returns true if both systems' shortest path have same cost and behaviour
    *
    * @param that another automaton
    * @return true if both systems' shortest path are identical
    */
  private def hasSamePath(that: WAutomatonNM): Boolean = {
    var res = true

    if (!this.isEmpty && !that.isEmpty) {

      val path1 = this.shortestPath(Nil)
      val path2 = that.shortestPath(Nil)
      // a side with no final state reachable counts as empty
      if (path1.isEmpty || path2.isEmpty) return true

      var c1 = path1.getInitials().head._2 + path1.getFinals().head._2
      var c2 = path2.getInitials().head._2 + path2.getFinals().head._2
      var next1 = path1.getInitials().head._1
      var next2 = path2.getInitials().head._1

      val f1 = path1.getFinals().head._1
      val f2 = path2.getFinals().head._2

      var samePath : Boolean = true

      while (samePath && next1 != f1 && next2 != f2) {

        val l1 = path1.getTransitions()(next1).keys.head
        val l2 = path2.getTransitions()(next2).keys.head

        samePath &&= (l1 == l2)
        c1 += path1.getTransitions()(next1)(l1).head._2
        c2 += path2.getTransitions()(next2)(l2).head._2
        next1 = path1.getTransitions()(next1)(l1).head._1
        next2 = path2.getTransitions()(next2)(l2).head._1
      }

      res = (c1 == c2) && samePath && (next1 == f1 && next2 == f2)
    }

    res

  }

  override def equals(obj: Any): Boolean = {
    // Two automata are compared only through their shortest paths, not through their full
    // structure.
    obj match {
      case a: WAutomatonNM => hasSamePath(a)
      case _ => false
    }
  }

  /** Add transitions from start by l to the given goals, keeping the lowest cost for each reached state
    *
    * @param start the origin state
    * @param l the label of the transitions
    * @param goal the reached states and their costs
    * @param theTransitions the transitions to update
    */
  private def addTransitions(start : Int, l : Int, goal : List[(Int, Int)], theTransitions: HashMap[Int, HashMap[Int, List[(Int, Int)]]]): Unit = {
    // add to the automaton transitions
    if (theTransitions.contains(start)) {
      if (theTransitions(start).contains(l)) {

        for (g <- goal) {

          // If the state is already a target, the cheaper cost is kept, so the list holds at most
          // one entry per target.
          if (theTransitions(start)(l).map(x => x._1).contains(g._1)) {

            val oldCost = theTransitions(start)(l).find(x => x._1 == g._1).get._2
            theTransitions(start)(l) = (g._1, min(g._2, oldCost)) :: theTransitions(start)(l).filter(x => x._1 != g._1)

          } else {
            theTransitions(start)(l) = g :: theTransitions(start)(l)
          }
        }

      } else {
        // For a new label, goal is stored as given, and any duplicates inside it are not merged.
        theTransitions(start) += (l -> goal)
      }
    } else {
      theTransitions += (start -> HashMap.empty[Int, List[(Int, Int)]])
      theTransitions(start) += (l -> goal)
    }
  }

  type VariableSet = List[Int]

  /** Return the name of the variables on which this system is defined
    *
    * @return the name of the variables on which this system is defined
    */
  override def getVariables(): VariableSet = this.getLabels()

  /** Return a weighted product between this system and that
    *
    * @param that the other system
    * @param v the set of variables on which to constrain the product
    * @return a product of this and that constrained over v
    */
  override def product(that: WAutomatonNM, v: VariableSet): WAutomatonNM = {

    val states1 = states
    val states2 = that.getStates()
    var theStates = states1 * states2
    val theTransitions = HashMap.empty[Int, HashMap[Int, List[(Int, Int)]]]

    val transitions1 = transitions
    val transitions2 = that.getTransitions()
    val labels1 = labels
    val labels2 = that.getLabels()

    // build the transitions in product automaton
    for (i <- List.range(0, states1)) {
      for (j <- List.range(0, states2)) {

        // A product state (i, j) is encoded as i * states2 + j. With states2 = 3, the pair (2, 1)
        // becomes 7, and decoding is n / states2 and n % states2.

        // add transitions while looking for every possible outgoing transition with label l
        for (l <- labels1.diff(v)) {
          if (transitions1.contains(i) && transitions1(i).contains(l)) {
            // A move on a label that this automaton does not share fires alone. Only the first
            // component changes, so j stays as it is in every target.
            addTransitions(i * states2 + j, l, transitions1(i)(l).map(x => (x._1 * states2 + j, x._2)), theTransitions)
          }
        }
        // add that transitions while looking for every possible outgoing transition with label l
        for (l <- labels2.diff(v)) {
          if (transitions2.contains(j) && transitions2(j).contains(l)) {
            // A move of that on a label it does not share keeps i fixed and changes only the
            // second component.
            addTransitions(i * states2 + j, l, transitions2(j)(l).map(x => (i * states2 + x._1, x._2)), theTransitions)
          }
        }
        // add synchronised transitions for the shared labels in v
        for (l <- v) {
          if (transitions1.contains(i) && transitions2.contains(j) && transitions1(i).contains(l) && transitions2(j).contains(l)) {
            // A shared label fires only if both sides have it. Every pair of targets is combined
            // and their costs are added, so 2 targets times 3 targets gives 6 product transitions.
            addTransitions(i * states2 + j, l, transitions1(i)(l).map(x => transitions2(j)(l).map(y => ((x._1 * states2 + y._1), x._2 + y._2))).flatten, theTransitions)
          }
        }
      }
    }

    val theLabels = labels1.diff(v).union(labels2.diff(v)).union(v)

    val initials1 = initials
    val initials2 = that.getInitials()
    var theInitials = initials1.map(x => initials2.map(y => (x._1 * states2 + y._1, x._2 + y._2))).flatten

    val finals1 = finals
    val finals2 = that.getFinals()
    var theFinals = finals1.map(x => finals2.map(y => ((x._1 * states2 + y._1), x._2 + y._2))).flatten

    // Most of the states1 * states2 encoded states may be unreachable. trim drops them and
    // renumbers the rest from 0.
    new WAutomatonNM(theStates, theTransitions, theLabels, theInitials, theFinals, this.isDeterministic && that.isDeterministic).trim()

  }

  /** Return a weighted projection of this system defined over v
    *
    * @param v the set of variables on which to project
    * @return a projection of this system over v
    */
  override def projection(v: VariableSet): WAutomatonNM = {

    this.project(v).trim()
  }

  /** Return a copy of this system
    *
    * @return a copy of this system
    */
  override def copy(): WAutomatonNM = {

    val theTransitions = HashMap.empty[Int, HashMap[Int, List[(Int, Int)]]]
    for (i <- transitions.keys) {
      if (transitions.contains(i)) {
        // Each per-state map is cloned, so mutating the copy's maps leaves this automaton intact.
        // The target lists are immutable and are shared.
        theTransitions += (i -> transitions(i).clone())
      }
    }

    new WAutomatonNM(states, theTransitions, labels, initials, finals, isDeterministic)
  }

  /** Return a shortest path of the system, subject to optional constraints
    *
    * @param constraints a set of subautomata to constraint over
    * @return a shortest path of this system
    */
  override def shortestPath(constraints: List[WAutomatonNM]): WAutomatonNM = {

    // reverse ordering on costs, so that the queue dequeues the lowest cost first
    def CoupleOrdering = new Ordering[(Int, Int)] {
      // PriorityQueue dequeues the greatest element, so reversing the comparison makes it dequeue
      // the lowest cost first.
      def compare(a: (Int, Int), b: (Int, Int)) = b._2 compare a._2
    }

    var automaton = this.copy()

    // build the interproduct
    for (c <- constraints) {
      // Constraint costs are zeroed so a constraint only restricts which traces are allowed and
      // adds nothing to the cost. The product synchronises on the variables shared with the
      // automaton built so far.
      automaton = automaton.product(c.removeCosts(), c.getVariables().filter(x => automaton.getVariables().contains(x)))
    }

    // perform weight pushing
    automaton = automaton.weightPushing()

    // initialize A* algorithm
    var theInitials = List.empty[(Int, Int)]
    var theStates = 0
    val theLabels = automaton.getLabels()
    val theTransitions = HashMap.empty[Int, HashMap[Int, List[(Int, Int)]]]
    var theFinals = List.empty[(Int, Int)]

    // A* algorithm
    if (!automaton.isEmpty) {

      val nexts = PriorityQueue.empty[(Int, Int)](CoupleOrdering)
      var found = false
      var goal = 0
      // predecessor state, label and cost of the best known path to each state
      val pred = HashMap.empty[Int,(Int, Int, Int)]

      // Every initial state seeds the search. The marker (-1, -1) stops the backward walk at the
      // initial state the path starts from.
      for (i <- automaton.getInitials()) {
        pred(i._1) = (-1, -1, i._2)
        nexts.enqueue(i)
      }

      while(!nexts.isEmpty && !found) {

        val current = nexts.dequeue()

        // for each adjacent node of current
        if (automaton.getTransitions().contains(current._1)) {
          for (l <- automaton.getTransitions()(current._1).keys) {
            for (q <- automaton.getTransitions()(current._1)(l)) {

              if (pred.contains(q._1)) {
                // A cheaper path re-enqueues q without removing the older, costlier entry. That
                // stale entry is later dequeued and expanded again.
                if (pred(q._1)._3 > current._2 + q._2) {
                  pred(q._1) = (current._1, l, current._2 + q._2)
                  nexts.enqueue((q._1, current._2 + q._2))
                }
              } else {
                pred(q._1) = (current._1, l, current._2 + q._2)
                nexts.enqueue((q._1, current._2 + q._2))
              }
            }
          }
        }
        // The goal is tested on dequeue, after current has been expanded. The first final state
        // dequeued ends the search.
        if (automaton.getFinals().map(_._1).contains(current._1)) {
          found = true
          goal = current._1
        }
      }

      if (found) {

        var i1 = goal
        var sp1 = (pred(i1)._1, pred(i1)._2)

        // walk back from the goal to the initial state, building the path backwards
        while (sp1 != (-1, -1)) {

          // The path is rebuilt from the goal backwards. The goal becomes state 0, and each step
          // adds state theStates + 1 with a zero-cost transition to theStates. A 2-step path
          // yields states 0, 1 and 2, with 2 initial and 0 final.
          theTransitions(theStates + 1) = HashMap.empty[Int, List[(Int, Int)]]
          theTransitions(theStates + 1)(pred(i1)._2) = (theStates, 0) :: Nil
          i1 = pred(i1)._1
          sp1 = (pred(i1)._1, pred(i1)._2)
          theStates = theStates + 1
        }

        // built the trivial automaton with initial cost = cost of the path
        theInitials = (theStates, pred(goal)._3) :: theInitials
        theFinals = (0, 0) :: theFinals
        theStates = theStates + 1
      }
    }

    new WAutomatonNM(theStates, theTransitions, theLabels, theInitials, theFinals, deterministic = true)
  }

  /**
    * Returns true if this system does not accept any trace
    *
    * @return true if this system has no accepted trace
    */
  override def isEmpty(): Boolean = {
    // A system with no states, no initial state or no final state accepts no trace.
    this.states == 0 || initials.isEmpty || finals.isEmpty
  }

  type cost = Int

  /**
    * Returns an equivalent weighted automaton, normalized (in particular, shortest execution cost is 1)
    *
    * @return a normalized weighted system
    */
  def normalize(): WAutomatonNM = {

    // Empty automaton
    if (isEmpty)
      this

    // Non-empty automaton
    else {

      // compute the shortest path
      val path = shortestPath(Nil)
      // with no final state reachable, there is no path to normalize
      if (path.isEmpty) return this

      // compute path cost
      var c: Int = path.getInitials().head._2 + path.getFinals().head._2

      for (i <- path.getTransitions().keys) {
        for (l <- path.getTransitions()(i).keys) {
          // A path from shortestPath has one label and one target per state, so head covers every
          // transition.
          c += path.getTransitions()(i)(l).head._2
        }
      }

      // Subtracting c - 1 from the initial costs makes the shortest path cost 1. A path of cost 5
      // gives c = 4 and a new cost of 1.
      c -= 1

      // shift the initial costs so that the shortest path costs 1
      val theInitials = initials.map(x => (x._1, x._2 - c))

      new WAutomatonNM(states, transitions, labels, theInitials, finals, isDeterministic).weightPushing()

    }
  }

  /** Sum of the first initial cost, the first final cost and the first cost of every transition
    *
    * @return the cost of this automaton, or -1 if it is empty
    */
  def cost(): Double = {

    var res = 0

    // -1 marks an empty automaton and cannot be a real path cost here.
    if (isEmpty)
      res = -1

    else {

      // Only the first initial, the first final and the first target of each label are summed.
      // This matches the single-path automata built by shortestPath.
      res = initials.head._2 + finals.head._2
      for (i <- transitions.keys)
        for (l <- transitions(i).keys)
          res += transitions(i)(l).head._2
    }

    res
  }
}

object WAutomatonNM {
  private val randomGen = new Random

  // randomly generate a transitions HashMap
  private def genTransitions(t : Int, theStates: Int, theLabels: List[Int]) : HashMap[Int, HashMap[Int, List[(Int, Int)]]] = {

    val transitions = HashMap.empty[Int, HashMap[Int, List[(Int, Int)]]]

    var numTrans = t
    while (numTrans > 0) {

      // nextInt throws an IllegalArgumentException when theStates is 0 or negative.
      val start = randomGen.nextInt(theStates)
      val end = randomGen.nextInt(theStates)
      // head on an empty label list throws a NoSuchElementException.
      val label = randomGen.shuffle(theLabels).head
      val cost = 1

      // add transition to the automaton
      if (transitions.contains(start)) {
        if (transitions(start).contains(label)) {
          // A duplicate transition is skipped but still counts toward t, so fewer than t distinct
          // transitions can result.
          if (!transitions(start)(label).map(x => x._1).contains(end))
            transitions(start)(label) = (end, cost) :: transitions(start)(label)
        } else {
          transitions(start) += (label -> ((end, cost) :: Nil))
        }
      } else {
        transitions += (start -> HashMap.empty[Int, List[(Int, Int)]])
        transitions(start) += (label -> ((end, cost) :: Nil))
      }

      numTrans -= 1
    }

    transitions
  }

  def generate(s: Int, t: Int, l: Int, i: Int, f: Int ): WAutomatonNM = {

    // generate labels
    val theStates = s
    val theLabels = List.range(0,l)

    // generate initials
    val theInitials = List.range(0,i).map(x => (x,0))

    // generate random finals
    val theFinals = randomGen.shuffle(List.range(0,theStates)).drop(theStates-f).map(x => (x,0))

    val theTransitions = genTransitions(t, theStates, theLabels)

    new WAutomatonNM(theStates, theTransitions, theLabels, theInitials, theFinals, deterministic = false)
  }

  def generate(s: Int, t: Int, labels: List[Int], i: Int, f: Int ): WAutomatonNM = {

    val theStates = s
    val theLabels = labels

    // generate initials
    val theInitials = List.range(0,i).map(x => (x,0))

    // generate random finals
    val theFinals = randomGen.shuffle(List.range(0,theStates)).drop(theStates-f).map(x => (x,0))

    val theTransitions = genTransitions(t, theStates, theLabels)

    new WAutomatonNM(theStates, theTransitions, theLabels, theInitials, theFinals, deterministic = false)
  }
}
