/*
 * Tests Petrinet through a local builder that numbers transitions first and places after them. It
 * covers the product, which fuses transitions with a shared label; projection, which relabels
 * hidden transitions as -1; and the reductions, which drop duplicate transitions, isolated places
 * and silent transitions while renumbering places.
 */
package brilavio

import scala.collection.mutable.HashMap

import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test

class PetrinetTest {

  // transitions are 0 until labeling.length, places follow; arcs go from node to node
  private def net(places: Int, labeling: Array[Int], m0: List[Int], arcs: (Int, Int)*) = {
    // in maps each node to the nodes with an arc into it, and out maps it to the nodes it leads
    // to. Both are built from the same arcs, so the two directions agree.
    val in = HashMap.empty[Int, List[Int]]
    val out = HashMap.empty[Int, List[Int]]
    for ((a, b) <- arcs) {
      out(a) = b :: out.getOrElse(a, Nil)
      in(b) = a :: in.getOrElse(b, Nil)
    }
    // The label list holds the distinct labels of the transitions, in the order they first appear.
    new Petrinet(places, labeling.length, in, out, labeling.distinct.toList, labeling, m0, false)
  }

  @Test def productSynchronisesSharedLabelsAndProjectionHidesTheRest(): Unit = {
    // 2 -t0:0-> 3 -t1:1-> 4, and 1 -t0:1-> 2
    val a = net(3, Array(0, 1), List(2), (2, 0), (0, 3), (3, 1), (1, 4))
    val b = net(2, Array(1), List(1), (1, 0), (0, 2))
    val p = a.product(b, List(1))
    assertEquals(2, p.getTransitions())
    assertEquals(5, p.getPlaces())
    assertEquals(List(0, 1), p.getLabeling().toList)
    // After the two transitions, a's places keep the numbers 2 to 4 and b's places 1 and 2 become
    // 5 and 6. b's t0 is fused with a's t1, which carries the same label.
    assertEquals(List(2, 5), p.getInitialMarking())
    assertEquals(List(3, 5), p.getInFlow()(1).sorted)
    assertEquals(List(4, 6), p.getOutFlow()(1).sorted)
    assertEquals(List(1), p.getOutFlow()(5))

    val hidden = p.projection(List(0))
    // Projecting onto label 0 keeps t0's label and turns t1's label 1 into -1, which numSilent
    // counts.
    assertEquals(List(0, -1), hidden.getLabeling().toList)
    assertEquals(1, hidden.numSilent())
    assertTrue(hidden.toString.contains("\"1:-1\"->4;"))
  }

  @Test def productOfASharedTransitionWithoutPlaces(): Unit = {
    // t0:1 of a has no places; in b, 1 -t0:1-> 2
    val p = net(1, Array(1), List(1)).product(net(2, Array(1), List(1), (1, 0), (0, 2)), List(1))
    // The fused transition gets its only arcs from b, whose places 1 and 2 are shifted past a's
    // single place to become 2 and 3.
    assertEquals(List(2), p.getInFlow()(0))
    assertEquals(List(3), p.getOutFlow()(0))
  }

  @Test def reductionsKeepTheMarkingOnTheSamePlace(): Unit = {
    // two identical transitions from place 2 to place 3
    val twins = net(2, Array(0, 0), List(2), (2, 0), (0, 3), (2, 1), (1, 3)).removeLODTransitions()
    assertEquals(1, twins.getTransitions())
    assertEquals(List(1), twins.getInitialMarking())
    assertEquals(List(1), twins.getInFlow()(0))
    assertTrue(twins.toString.contains("\t1[shape=diamond];"))

    // place 1 is isolated
    val isolated = net(3, Array(0), List(2), (2, 0), (0, 3)).removeRedPlaces()
    assertEquals(2, isolated.getPlaces())
    assertEquals(List(1), isolated.getInitialMarking())
    assertEquals(List(1), isolated.getInFlow()(0))
  }

  @Test def optimizeContractsSilentTransitions(): Unit = {
    // 2 -t0:0-> 3 -t1:tau-> 4: contracting t1 merges places 3 and 4
    val o = net(3, Array(0, -1), List(2), (2, 0), (0, 3), (3, 1), (1, 4)).optimize(true)
    assertEquals(0, o.numSilent())
    assertEquals(1, o.getTransitions())
    assertEquals(2, o.getPlaces())
    // t1:tau has no input place
    assertEquals(1, net(2, Array(0, -1), List(2), (2, 0), (0, 3), (1, 3)).optimize(true).numSilent())
  }
}
