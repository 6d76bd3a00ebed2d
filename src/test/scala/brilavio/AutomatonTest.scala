/*
 * Exercises Automaton on small automata built with the Plans helpers. It covers product and
 * projection, compared by language equality, shortest plans under constraint automata, the DOT
 * text of toString, minimisation, and the parameters kept by random generation.
 */
package brilavio

import scala.collection.mutable.HashMap

import org.junit.Assert.{assertEquals, assertFalse, assertTrue}
import org.junit.Test

import Plans._

class AutomatonTest {

  @Test def productProjectionAndShortestPlan(): Unit = {
    // The product synchronises on label 1 only, so the two two-step sequences meet in the middle
    // and give 0 1 2.
    val both = seq(List(0, 1), 0, 1).product(seq(List(1, 2), 1, 2), List(1))
    assertTrue(both == seq(List(0, 1, 2), 0, 1, 2))
    assertFalse(both == seq(List(0, 1, 2), 1, 0, 2))
    assertTrue(both.projection(List(0, 2)) == seq(List(0, 2), 0, 2))

    // "0 1 2" or "2"; the constraint forbids 2 before 0
    val choice = aut(List(0, 1, 2), (0, 0, 1), (1, 1, 2), (2, 2, 3), (0, 2, 3))
    assertEquals(List(2), labelsOf(choice.shortestPath(Nil)))
    assertEquals(List(0, 1, 2), labelsOf(choice.shortestPath(List(seq(List(0, 2), 0, 2)))))
    // The constraint needs 1 before 0. Neither way of choice does that, since "0 1 2" has 0 first
    // and "2" has neither label, so no plan is returned.
    assertTrue(choice.shortestPath(List(seq(List(0, 1), 1, 0))).isEmpty)
    assertFalse(choice.shortestPath(Nil).isEmpty)

    val dot = seq(List(0, 1), 0, 1).toString(HashMap(0 -> "load", 1 -> "go"))
    assertTrue(dot.contains("0->1 [label=\"load\"];") && dot.contains("1->2 [label=\"go\"];"))
    assertTrue(seq(List(0, 1), 0, 1).toString.contains("\t0[shape=diamond];\n\t2[peripheries=2];"))
  }

  @Test def minimizeMergesTheWaysOfOneLanguage(): Unit = {
    // "0 1" or "0 2", branching on the first step, then merged after it
    val branching = aut(List(0, 1, 2), (0, 0, 1), (0, 0, 2), (1, 1, 3), (2, 2, 3))
    val merged = aut(List(0, 1, 2), (0, 0, 1), (1, 1, 2), (1, 2, 2))
    val min = branching.minimize()
    assertTrue(min.isDeterministic)
    // The minimal deterministic form has three states, matching merged, whose states are 0, 1 and
    // 2.
    assertEquals(3, min.getStates())
    assertTrue(branching == merged)
    assertFalse(branching == aut(List(0, 1, 2), (0, 0, 1), (1, 1, 2)))
  }

  @Test def generateKeepsItsParameters(): Unit = {
    val a = Automaton.generate(5, 8, 2, 1, 2)
    assertEquals(5, a.getStates())
    assertEquals(List(0, 1), a.getLabels())
    assertEquals(List(0), a.getInitials())
    assertEquals(2, a.getFinals().length)
    assertEquals(List(3, 4), Automaton.generate(3, 2, List(3, 4), 1, 1).getLabels())
  }
}
