package brilavio

import scala.collection.mutable.HashMap

/** Builders of small systems for the tests, and readers of the plans they leave. */
object Plans {

  // arcs are (from, label, to); the initial state is 0, the final state the highest one
  def aut(labels: List[Int], arcs: (Int, Int, Int)*): Automaton = {
    val transitions = HashMap.empty[Int, HashMap[Int, List[Int]]]
    for ((from, l, to) <- arcs) {
      val out = transitions.getOrElseUpdate(from, HashMap.empty[Int, List[Int]])
      out(l) = to :: out.getOrElse(l, Nil)
    }
    val last = arcs.map(a => a._1 max a._3).max
    new Automaton(last + 1, transitions, labels, List(0), List(last), false)
  }

  // an automaton doing the given steps in order
  def seq(labels: List[Int], steps: Int*): Automaton =
    aut(labels, steps.zipWithIndex.map { case (l, i) => (i, l, i + 1) }: _*)

  // System 0 does "1" or "0 1 1", system 1 "1 2" or "1 1 2 2", system 2 "2 2 3": only the
  // messages from system 2 tell system 0 that it must take its longer way.
  def chain() = Array(
    aut(List(0, 1), (0, 1, 3), (0, 0, 1), (1, 1, 2), (2, 1, 3)),
    aut(List(1, 2), (0, 1, 1), (1, 2, 4), (1, 1, 2), (2, 2, 3), (3, 2, 4)),
    seq(List(2, 3), 2, 2, 3))

  // arcs are (from, label, to, cost)
  def waut(labels: List[Int], arcs: (Int, Int, Int, Int)*): WAutomatonNM = {
    val transitions = HashMap.empty[Int, HashMap[Int, List[(Int, Int)]]]
    for ((from, l, to, c) <- arcs) {
      val out = transitions.getOrElseUpdate(from, HashMap.empty[Int, List[(Int, Int)]])
      out(l) = (to, c) :: out.getOrElse(l, Nil)
    }
    val last = arcs.map(a => a._1 max a._3).max
    new WAutomatonNM(last + 1, transitions, labels, List((0, 0)), List((last, 0)), false)
  }

  // the labels of a plan left by shortestPath, from its initial state on
  def labelsOf(plan: Automaton): List[Int] = {
    var state = plan.getInitials().head
    var res = List.empty[Int]
    while (plan.getTransitions().contains(state)) {
      val (l, targets) = plan.getTransitions()(state).head
      res = l :: res
      state = targets.head
    }
    res.reverse
  }

  def labelsOf(plan: WAutomatonNM): List[Int] = {
    var state = plan.getInitials().head._1
    var res = List.empty[Int]
    while (plan.getTransitions().contains(state)) {
      val (l, targets) = plan.getTransitions()(state).head
      res = l :: res
      state = targets.head._1
    }
    res.reverse
  }
}
