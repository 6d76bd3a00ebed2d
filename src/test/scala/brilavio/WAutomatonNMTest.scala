/*
 * Tests WAutomatonNM, whose arcs carry a target and a cost and whose initial and final states are
 * paired with a cost. It covers shortest plans, normalize, projection, constrained plans,
 * equality, size display and generation.
 */
package brilavio

import java.io.ByteArrayOutputStream

import scala.collection.mutable.HashMap

import org.junit.Assert.{assertEquals, assertFalse, assertTrue}
import org.junit.Test

class WAutomatonNMTest {

  // 0 -l0,c0-> 1 -l1,c1-> 2, initial (0,0), final (2,f)
  private def chain(l0: Int, c0: Int, l1: Int, c1: Int, f: Int) =
    new WAutomatonNM(3, HashMap(0 -> HashMap(l0 -> List((1, c0))), 1 -> HashMap(l1 -> List((2, c1)))),
      List(l0, l1), List((0, 0)), List((2, f)), true)

  @Test def shortestPathAndNormalizeReachAFinalSink(): Unit = {
    val a = chain(0, 1, 1, 2, 0)
    // The shortest plan costs 1 + 2 = 3. After normalize, the plan costs only 1.
    assertEquals(3.0, a.shortestPath(Nil).cost(), 0)
    assertEquals(1.0, a.normalize().shortestPath(Nil).cost(), 0)
  }

  @Test def projectionKeepsTheFinalCostBehindHiddenLabels(): Unit = {
    val a = chain(0, 1, 9, 1, 5)
    // The final cost 5 counts in the plan, giving 1 + 1 + 5 = 7, and hiding label 9 by projection
    // keeps that cost.
    assertEquals(7.0, a.shortestPath(Nil).cost(), 0)
    assertEquals(7.0, a.projection(List(0)).shortestPath(Nil).cost(), 0)
  }

  @Test def shortestPathUnderAConstraintTakesTheDearAllowedWay(): Unit = {
    // label 0 costs 1, label 1 costs 5; the constraint only allows label 1
    val a = new WAutomatonNM(2, HashMap(0 -> HashMap(0 -> List((1, 1)), 1 -> List((1, 5)))),
      List(0, 1), List((0, 0)), List((1, 0)), false)
    val onlyOne = new WAutomatonNM(2, HashMap(0 -> HashMap(1 -> List((1, 0)))), List(0, 1), List((0, 0)), List((1, 0)), true)
    assertEquals(1.0, a.shortestPath(Nil).cost(), 0)
    val plan = a.shortestPath(List(onlyOne))
    // The constraint rules out the cheaper arc with label 0, leaving the arc with label 1 and cost
    // 5.
    assertEquals(5.0, plan.cost(), 0)
    assertTrue(plan.toString.contains("label=\"1, 0\""))
    // The plan equals a chain that does 0 for free and 1 for 5, seen through label 1 only.
    assertTrue(plan == chain(0, 0, 1, 5, 0).projection(List(1)))
    assertFalse(plan == a)
  }

  @Test def shortestPathStartsFromEveryInitial(): Unit = {
    // initial 0 pays 10 to reach final 1, initial 2 pays 1
    val a = new WAutomatonNM(3, HashMap(0 -> HashMap(0 -> List((1, 10))), 2 -> HashMap(1 -> List((1, 1)))),
      List(0, 1), List((2, 0), (0, 0)), List((1, 0)), false)
    // Both initial states are tried, so the cheaper start at state 2 gives cost 1 rather than 10.
    assertEquals(1.0, a.shortestPath(Nil).cost(), 0)
  }

  @Test def noReachableFinalIsNormalizedAndComparedWithoutAPath(): Unit = {
    val a = new WAutomatonNM(2, HashMap.empty[Int, HashMap[Int, List[(Int, Int)]]], List(0), List((0, 0)), List((1, 0)), true)
    assertTrue(a.normalize().shortestPath(Nil).isEmpty)
    assertTrue(a == a)
  }

  @Test def displaySizeAndGenerate(): Unit = {
    val out = new ByteArrayOutputStream()
    Console.withOut(out) { chain(0, 1, 1, 2, 0).displaySize() }
    assertEquals("3\t2\n", out.toString)
    val a = WAutomatonNM.generate(5, 8, 2, 1, 2)
    assertEquals(List(0, 1), a.getLabels())
    assertEquals(List((0, 0)), a.getInitials())
    assertEquals(2, a.getFinals().length)
  }
}
