/*
 * Checks the interaction graphs built over the chain from Plans: which systems neighbour each
 * other, the message one system sends another, graph equality, and what updateSystems leaves
 * before any message travels.
 */
package brilavio

import org.junit.Assert.{assertEquals, assertFalse, assertTrue}
import org.junit.Test

import Plans._

class InteractionTest {

  @Test def graphsJoinSystemsThatShareLabels(): Unit = {
    val other = chain()
    other(2) = seq(List(2, 3), 3, 2)
    val graphs = List(
      (new BasicInteraction[Automaton](chain()), new BasicInteraction[Automaton](other)),
      (new SimpleTreeInteraction[Automaton](chain()), new SimpleTreeInteraction[Automaton](other)),
      (new OneWaySimpleTreeInteraction[Automaton](chain()), new OneWaySimpleTreeInteraction[Automaton](other)))
    for ((g, h) <- graphs) {
      assertEquals(List(1), g.getNeighbours(0))
      assertEquals(List(2, 0), g.getNeighbours(1))
      // system 1 seen by system 0: "1" or "1 1"
      assertTrue(g.getMessage(1, 0) == aut(List(1), (0, 1, 1), (1, 1, 2), (0, 1, 2)))
      assertTrue(g == g)
      // h differs from g only in system 2, which does 3 before 2, so graph equality must compare
      // the systems themselves.
      assertFalse(g == h)
    }
  }

  @Test def updateSystemsAbsorbsTheMessagesBeforeExtraction(): Unit = {
    val g = new BasicInteraction[Automaton](chain())
    g.updateSystems()
    assertEquals(List(1, 1, 2, 2), labelsOf(g.getSystem(1).shortestPath(Nil)))
    // no message has travelled: system 0 still plans "1", which system 1 cannot follow
    assertFalse(g.extractSolution())
  }
}
