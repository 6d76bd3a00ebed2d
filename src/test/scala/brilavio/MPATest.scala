/*
 * Runs each message-passing schedule over small interaction graphs and checks the order of system
 * pairs it yields and the plans extractSolution leaves. The chain is solved only if system 2's
 * constraint reaches system 0, so a complete schedule must carry messages all the way along it.
 * The ring and the four-system graph have cycles, where the turbo schedules iterate up to a cap,
 * and the weighted variants must also pick the cheapest plans.
 */
package brilavio

import java.io.ByteArrayOutputStream

import org.junit.Assert.{assertEquals, assertFalse, assertTrue}
import org.junit.Test

import Plans._

class MPATest {

  /**
   * This is the shared check for the chain: a solution exists, system 0 takes its longer way 0 1
   * 1, and system 2's plan holds the labels of the whole chain, 0 1 1 2 2 3.
   */
  private def assertChainPlanned(g: InteractionGraph[Automaton]): Unit = {
    assertTrue(g.extractSolution())
    assertEquals(List(0, 1, 1), labelsOf(g.getSystem(0)))
    assertEquals(List(0, 1, 1, 2, 2, 3), labelsOf(g.getSystem(2)))
  }

  @Test def basicMPASweepsForwardThenBack(): Unit = {
    val g = new BasicInteraction[Automaton](chain())
    val mpa = new BasicMPA[Automaton, BasicInteraction[Automaton]](g)
    // The basic schedule sweeps along the edges 0-1 and 1-2, then back again, in four steps, and
    // then reports done.
    assertEquals(List((0, 1), (1, 2), (2, 1), (1, 0)), List.fill(4)(mpa.next()))
    assertTrue(mpa.done())
    val run = new BasicInteraction[Automaton](chain())
    new BasicMPA[Automaton, BasicInteraction[Automaton]](run).run()
    assertChainPlanned(run)
  }

  @Test def simpleTreeMPASendsEachEdgeOnceAfterWhatItWaitsFor(): Unit = {
    val g = new SimpleTreeInteraction[Automaton](chain())
    val mpa = new SimpleTreeMPA[Automaton, SimpleTreeInteraction[Automaton]](g)
    // The tree schedule starts at leaf 2, so the constraint on system 2 reaches system 0 before
    // system 0 answers back. Each of the four directed edges appears once.
    assertEquals(List((2, 1), (1, 0), (0, 1), (1, 2)), List.fill(4)(mpa.next()))
    assertTrue(mpa.done())
    val run = new SimpleTreeInteraction[Automaton](chain())
    new SimpleTreeMPA[Automaton, SimpleTreeInteraction[Automaton]](run).run()
    assertChainPlanned(run)
    val cheating = new SimpleTreeInteraction[Automaton](chain())
    new CheatingSimpleTreeMPA[Automaton, SimpleTreeInteraction[Automaton]](cheating).run()
    assertChainPlanned(cheating)
  }

  @Test def simpleTreeMPAOnAStar(): Unit = {
    // system 0 does 1, 2 and 3 in order; leaf k does 10+k then k
    def star(leaf1: Automaton) = new SimpleTreeInteraction[Automaton](
      Array(seq(List(1, 2, 3), 1, 2, 3), leaf1, seq(List(2, 12), 12, 2), seq(List(3, 13), 13, 3)))
    val g = star(seq(List(1, 11), 11, 1))
    new SimpleTreeMPA[Automaton, SimpleTreeInteraction[Automaton]](g).run()
    assertTrue(g.extractSolution())
    val plan = labelsOf(g.getSystem(0))
    assertEquals(List(1, 2, 3), plan.filter(_ < 10))
    // System 0's plan also holds the leaves' own labels, and leaf 3 must do 13 before it can share
    // 3.
    assertTrue(plan.indexOf(13) < plan.indexOf(3))
    val twice = star(seq(List(1, 11), 11, 1, 1))
    new SimpleTreeMPA[Automaton, SimpleTreeInteraction[Automaton]](twice).run()
    // When leaf 1 must do 1 twice, system 0, which does 1 once, cannot agree with it, so no
    // solution is extracted.
    assertFalse(twice.extractSolution())
  }

  @Test def oneWaySimpleTreeMPAFlowsToSystem0(): Unit = {
    val g = new OneWaySimpleTreeInteraction[Automaton](chain())
    new OneWaySimpleTreeMPA[Automaton, OneWaySimpleTreeInteraction[Automaton]](g).run()
    assertEquals(List(0, 1, 1), labelsOf(g.getSystem(0).shortestPath(Nil)))
    assertEquals(List(1, 2), labelsOf(g.getSystem(1).shortestPath(Nil)))
    val out = new ByteArrayOutputStream()
    // The one-way schedule only carries messages towards system 0, so system 1 keeps its short
    // plan 1 2. System 0's plan 0 1 1 contradicts it, so extractSolution fails and prints a
    // warning.
    assertFalse(Console.withOut(out) { g.extractSolution() })
    assertTrue(out.toString.startsWith("WARNING"))
  }

  @Test def randomSchedules(): Unit = {
    val g = new BasicInteraction[Automaton](chain())
    new RandomIterMPA[Automaton, BasicInteraction[Automaton]](g, 2).run()
    assertChainPlanned(g)
    val h = new BasicInteraction[Automaton](chain())
    new RandomMPA[Automaton, BasicInteraction[Automaton]](h).run()
    assertChainPlanned(h)
  }

  // system i shares label i with system i+1 mod 4; system 2, planned last, may do 1 and 2 in
  // either order, so that the plans of this loopy graph never clash
  private def ring() =
    Array(seq(List(3, 0), 0, 3), seq(List(0, 1), 0, 1), aut(List(1, 2), (0, 1, 1), (1, 2, 3), (0, 2, 2), (2, 1, 3)), seq(List(2, 3), 2, 3))

  @Test def turboSchedulesStopOnConvergence(): Unit = {
    val g = new BasicInteraction[Automaton](chain())
    val turbo = new TurboMPA[Automaton, BasicInteraction[Automaton]](g, 5)
    turbo.run()
    // The run may end before the cap of 5 passed to the constructor, but never after it.
    assertTrue(turbo.numIter <= 5)
    assertChainPlanned(g)

    val r = new BasicInteraction[Automaton](ring())
    val simple = new SimpleTurboMPA[Automaton, BasicInteraction[Automaton]](r, 5)
    simple.run()
    assertTrue(simple.numitused > 0)
    assertTrue(r.extractSolution())
    // Sorted, system 2's plan holds each ring label exactly once.
    assertEquals(List(0, 1, 2, 3), labelsOf(r.getSystem(2)).sorted)

    // label 10*i+j is shared by systems i < j; system 1, planned last, may do 12 and 13 in either order
    val t = new BasicInteraction[Automaton](Array(
      seq(List(1, 2, 3), 1, 2, 3), aut(List(1, 12, 13), (0, 1, 1), (1, 12, 2), (2, 13, 4), (1, 13, 3), (3, 12, 4)),
      seq(List(2, 12, 23), 2, 12, 23), seq(List(3, 13, 23), 3, 13, 23)))
    new TurboMPATetrahedra[Automaton, BasicInteraction[Automaton]](t, 5).run()
    assertTrue(t.extractSolution())
    assertEquals(List(1, 2, 3, 12, 13, 23), labelsOf(t.getSystem(1)).sorted)
  }

  @Test def simpleTurboMPAStopsOnTheCap(): Unit = {
    val simple = new SimpleTurboMPA[Automaton, BasicInteraction[Automaton]](new BasicInteraction[Automaton](ring()), 0)
    simple.run()
    // With a cap of 0, the simple turbo schedule uses no iteration.
    assertEquals(0, simple.numitused)
  }

  @Test def weightedSchedulesExtractTheCheapestPlans(): Unit = {
    // the ring, where system 0 does 0 then 3 for 1 + 1, or for 5 + 0; the others take two steps of cost 1
    def wring() = Array(
      waut(List(3, 0), (0, 0, 1, 1), (1, 3, 3, 1), (0, 0, 2, 5), (2, 3, 3, 0)),
      waut(List(0, 1), (0, 0, 1, 1), (1, 1, 2, 1)), waut(List(1, 2), (0, 1, 1, 1), (1, 2, 3, 1), (0, 2, 2, 1), (2, 1, 3, 1)),
      waut(List(2, 3), (0, 2, 1, 1), (1, 3, 2, 1)))
    val g = new BasicInteraction[WAutomatonNM](wring())
    new SimpleTurboWMPA[WAutomatonNM, BasicInteraction[WAutomatonNM]](g, 5).run()
    assertTrue(g.extractSolution())
    // Each system ends with a plan of cost 4. System 0's plan reads 0 3 whichever of its two ways
    // it takes.
    for (id <- 0 until 4) assertEquals(4.0, g.getSystem(id).cost(), 0)
    assertEquals(List(0, 3), labelsOf(g.getSystem(0)))

    val t = new BasicInteraction[WAutomatonNM](Array(
      waut(List(1, 2, 3), (0, 1, 1, 1), (1, 2, 2, 1), (2, 3, 3, 1)),
      waut(List(1, 12, 13), (0, 1, 1, 1), (1, 12, 2, 1), (2, 13, 4, 1), (1, 13, 3, 1), (3, 12, 4, 1)),
      waut(List(2, 12, 23), (0, 2, 1, 1), (1, 12, 2, 1), (2, 23, 3, 1)),
      waut(List(3, 13, 23), (0, 3, 1, 1), (1, 13, 2, 1), (2, 23, 3, 1))))
    new TurboWMPATetrahedra[WAutomatonNM, BasicInteraction[WAutomatonNM]](t, 5).run()
    assertTrue(t.extractSolution())
    // The weighted four-system graph must give system 1 the same set of labels as the unweighted
    // one does.
    assertEquals(List(1, 2, 3, 12, 13, 23), labelsOf(t.getSystem(1)).sorted)
  }
}
