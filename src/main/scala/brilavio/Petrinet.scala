package brilavio

/**
 * \class Petrinet
 * \brief Implementing Petri nets
 * \details Implementation of (normal or weighted) Place/transitions nets.
 *  Allows to compute products and projections.
 *  Transitions are numbered from 0 until transitions, places follow them.
 *  inFlow and outFlow give the predecessors and successors of each node,
 *  labeling gives the label of each transition, labels the list of possible
 *  labels and m0 the initially marked places.
 */
class Petrinet(places: Int, transitions: Int,
               inFlow: scala.collection.mutable.HashMap[Int, List[Int]],
               outFlow: scala.collection.mutable.HashMap[Int, List[Int]],
               labels: List[Int], labeling: Array[Int], m0: List[Int],
               weighted: Boolean) extends AbstractSystem[Petrinet] {

  /**
   * \fn def getPlaces() : Int
   * \brief Basic getter, returning the number of places.
   */
  def getPlaces(): Int = places

  /**
   * \fn def getTransitions() : Int
   * \brief Basic getter, returning the number of transitions.
   */
  def getTransitions(): Int = transitions

  /**
   * \fn def getInFlow() : scala.collection.mutable.HashMap[Int, List[Int]]
   * \brief Basic getter, returning the inFlow.
   */
  def getInFlow(): scala.collection.mutable.HashMap[Int, List[Int]] = inFlow

  /**
   * \fn def getOutFlow() : scala.collection.mutable.HashMap[Int, List[Int]]
   * \brief Basic getter, returning the outFlow.
   */
  def getOutFlow(): scala.collection.mutable.HashMap[Int, List[Int]] = outFlow

  /**
   * \fn def getLabels() : List[Int]
   * \brief Basic getter, returning the list of possible labels.
   */
  def getLabels(): List[Int] = labels

  /**
   * \fn def getLabeling() : Array[Int]
   * \brief Basic getter, returning the labeling of transitions.
   */
  def getLabeling(): Array[Int] = labeling

  /**
   * \fn def getInitialMarking() : List[Int]
   * \brief Basic getter, returning the initial marking.
   */
  def getInitialMarking(): List[Int] = m0

  /**
   * \fn def isWeighted : Boolean
   * \brief Basic test, asking if the Petri net is weighted or not.
   */
  def isWeighted: Boolean = weighted

  /**
   * \def def displaySize()
   * \brief Display the size of the Petri net
   */
  def displaySize() = {
    println(places + "\t" + transitions)
  }

  /**
   * Label of unobserved (tau) transitions.
   */
  val epsilon = -1

  /* \fn myUnion(l1 : List[Int], l2 : List[Int]) : List[Int]
		  * \brief Basic union function
		  */
  private def myUnion(l1: List[Int], l2: List[Int]): List[Int] = {
    var res = l1
    for (i <- l2)
      // Only elements of l2 absent from l1 are prepended; l1 stays unchanged at the tail.
      if (!(l1 contains i)) res = i :: res
    res
  }

  def emptyIntersect(l1: List[Int], l2: List[Int], l3: List[Int]): Boolean = {
    var res = true
    var l = l1
    while (res && !l.isEmpty) {
      // True unless the element is in both l2 and l3, so the result is true exactly when the three
      // lists share no element; the loop stops at the first shared one.
      res = (!(l2 contains l.head)) || (!(l3 contains l.head))
      l = l.tail
    }
    res
  }

  //====================
  // Products
  //====================

  /* \fn def simpleProd(that : Petrinet, v : VariableSet) : Petrinet
  		  * \param v : For a product, the set of synchronization variables.
  		  * \brief Push forward product
  		  * \details Compute the synchronized product of two Petri nets by a given set of
  		  * 			actions (synchronizing actions, and then in VariableSet)
  		  * \return The product of the two Petri nets.
  		  */
  def simpleProd(that: Petrinet, v: VariableSet) = {
    if (v contains epsilon) println(v)

    /* First step: computing the different sets of places/transitions */
    val thePlaces = this.places + that.getPlaces();
    var theTransitions = 0;

    val newNamesThis = scala.collection.mutable.HashMap.empty[Int, Int]
    val newNamesThat = scala.collection.mutable.HashMap.empty[Int, Int]
    // For shared transitions, need to remember from which transitions they were created
    val sharedByLabel = scala.collection.mutable.HashMap.empty[Int, Pair[List[Int], List[Int]]]
    // Map the generated transitions to their origin in this and that
    val newNamesShared = scala.collection.mutable.HashMap.empty[Pair[Int, Int], Int]

    for (i <- List.range(0, transitions)) {
      // A transition whose label is in v is not copied; it only joins the list for its label, to
      // be paired below.
      if ((v contains labeling(i))) {
        if (sharedByLabel.contains(labeling(i))) {
          val old_value = sharedByLabel(labeling(i))
          sharedByLabel(labeling(i)) = ((i :: old_value._1, old_value._2))
        }
        else sharedByLabel += (labeling(i) -> ((List(i), List())))
      }
      else {
        newNamesThis += (i -> theTransitions)
        theTransitions = theTransitions + 1
      }
    }
    for (i <- List.range(0, that.getTransitions())) {
      if ((v contains that.getLabeling()(i))) {
        if (sharedByLabel.contains(that.getLabeling()(i))) {
          val old_value = sharedByLabel(that.getLabeling()(i))
          sharedByLabel(that.getLabeling()(i)) = ((old_value._1, i :: old_value._2))
        }
        else sharedByLabel += (that.getLabeling()(i) -> ((List(), List(i))))
      }
      else {
        newNamesThat += (i -> theTransitions)
        theTransitions = theTransitions + 1
      }
    }
    // One product transition per (this, that) pair sharing a label, numbered after all unshared
    // ones: two this-transitions and three that-transitions labelled a give six. A shared label
    // present on one side only yields no pair, so those transitions are dropped.
    for (i <- sharedByLabel.keys)
      for (trThis <- sharedByLabel(i)._1)
        for (trThat <- sharedByLabel(i)._2) {
          newNamesShared += ((trThis, trThat) -> theTransitions)
          theTransitions = theTransitions + 1
        }

    /* Second step: rebuilt the flow function */
    var theInFlow = scala.collection.mutable.HashMap.empty[Int, List[Int]]
    for (i <- this.inFlow.keys)
      if (i < transitions) { // i.e. i is a transition
        if (v contains labeling(i)) { // if labeling(i) is shared, more work is to be done
          for (t <- newNamesShared.filterKeys(_._1 == i).keys)
            // Places of this move from starting at transitions to starting at theTransitions: with
            // 3 transitions in this and 5 in the product, place 3 becomes 5. Every product copy of
            // i gets the same preset.
            theInFlow += (newNamesShared(t) -> (inFlow(i).map(_ - transitions + theTransitions)))
        }
        else
          theInFlow += (newNamesThis(i) -> (inFlow(i).map(_ - transitions + theTransitions)))
      } else { // i.e., i is a place
        var in: List[Int] = List()
        for (t <- inFlow(i)) {
          // A place linked to a shared transition is linked to all of its product copies.
          if (v contains labeling(t)) {
            for (tb <- newNamesShared.filterKeys(_._1 == t).keys) {
              in = newNamesShared(tb) :: in
            }
          }
          else in = newNamesThis(t) :: in
        }
        theInFlow += (i - transitions + theTransitions -> in)
      }

    for (i <- that.getInFlow().keys)
      if (i < that.getTransitions()) { // i.e. i is a transition
        if (v contains that.getLabeling()(i)) { // if labeling(i) is shared, more work is to be done
          // Places of that come after the places of this: with 2 transitions in that, 5 in the
          // product and 2 places in this, place 2 of that becomes 7.
          val list = that.getInFlow()(i).map(_ - that.getTransitions() + theTransitions + this.places)
          for (t <- newNamesShared.filterKeys(_._2 == i).keys) {
            val k = newNamesShared(t)
            // theInFlow(k) holds the preset from this, if any, so the loop over this.inFlow has to
            // run before this one.
            theInFlow(k) = list:::theInFlow.getOrElse(k, List())
          }
        }
        else
          theInFlow += (newNamesThat(i) -> (that.getInFlow()(i).map(_ - that.getTransitions() + theTransitions + places)))
      } else { // i.e., i is a place
        var in: List[Int] = List()
        for (t <- that.getInFlow()(i)) {
          if (v contains that.getLabeling()(t)) {
            for (tb <- newNamesShared.filterKeys(_._2 == t).keys) {
              in = newNamesShared(tb) :: in
            }
          }
          else in = newNamesThat(t) :: in
        }
        theInFlow += (i - that.getTransitions() + theTransitions + places -> in)
      }

    /* Third step: rebuilt the out flow function */
    var theOutFlow = scala.collection.mutable.HashMap.empty[Int, List[Int]];
    for (i <- this.outFlow.keys)
      if (i < transitions) { // i.e., i is a transition
        if (v contains labeling(i)) { // if labeling(i) is shared, more work is to be done
          for (t <- newNamesShared.filterKeys(_._1 == i).keys)
            theOutFlow += (newNamesShared(t) -> (outFlow(i).map(_ - transitions + theTransitions)))
        }
        else
          theOutFlow += (newNamesThis(i) -> (outFlow(i).map(_ - transitions + theTransitions)))
      } else { // i.e., i is a place
        var out: List[Int] = List()
        for (t <- outFlow(i)) {
          if (v contains labeling(t)) {
            for (tb <- newNamesShared.filterKeys(_._1 == t).keys) {
              out = newNamesShared(tb) :: out
            }
          }
          else out = newNamesThis(t) :: out
        }
        theOutFlow += (i - transitions + theTransitions -> out)
      }

    for (i <- that.getOutFlow().keys)
      if (i < that.getTransitions()) { // i.e., i is a transition
        if (v contains that.getLabeling()(i)) { // if labeling(i) is shared, more work is to be done
          val list = that.getOutFlow()(i).map(_ - that.getTransitions() + theTransitions + places)
          for (t <- newNamesShared.filterKeys(_._2 == i).keys) {
            val k = newNamesShared(t)
            // theOutFlow(k) holds the postset from this, if any, so the loop over this.outFlow has
            // to run before this one.
            theOutFlow(k) = list:::theOutFlow.getOrElse(k, List())
          }
        }
        else
          theOutFlow += (newNamesThat(i) -> (that.getOutFlow()(i).map(_ - that.getTransitions() + theTransitions + places)))
      } else { // i.e., i is a place
        var out: List[Int] = List()
        for (t <- that.getOutFlow()(i)) {
          if (v contains that.getLabeling()(t)) {
            for (tb <- newNamesShared.filterKeys(_._2 == t).keys) {
              out = newNamesShared(tb) :: out
            }
          }
          else out = newNamesThat(t) :: out
        }
        theOutFlow += (i - that.getTransitions() + theTransitions + places -> out)
      }

    /* Forth step: the labels and the labeling function */
    val theLabels = myUnion(this.labels, that.getLabels())

    val theLabeling = new Array[Int](theTransitions)
    for (i <- newNamesThis.keys)
      theLabeling(newNamesThis(i)) = this.labeling(i)
    for (i <- newNamesThat.keys)
      theLabeling(newNamesThat(i)) = that.getLabeling()(i)
    for (i <- newNamesShared.keys)
      // Both sides of a shared pair carry the same label, so the label from this is used.
      theLabeling(newNamesShared(i)) = labeling(i._1)

    // Initial places are renumbered with the same shifts as the flows.
    val theM0 = (m0.map(_ - transitions + theTransitions)) :::
      (that.getInitialMarking().map(_ - that.getTransitions() + theTransitions + places))

    new Petrinet(thePlaces, theTransitions,
      theInFlow,
      theOutFlow,
      theLabels, theLabeling,
      theM0,
      this.weighted || that.isWeighted)
  }

  type VariableSet = List[Int]

  //====================
  // Projections
  //====================
  /* \fn def simpleProj(v : VariableSet) : Petrinet
		  * \param v : The set of action to observe
		  * \brief Push forward projection
		  * \details Accessible projection, with epsilon-transition
		  * \return The projection of the Petri net.
   */
  def simpleProj(v: VariableSet) = {
    // Structure and marking are kept; only transitions labelled outside v become epsilon.
    val theLabels = labels.filter(v contains _)

    var theLabeling = new Array[Int](transitions)
    for (i <- List.range(0, transitions))
      if (v contains labeling(i))
        theLabeling(i) = labeling(i)
      else theLabeling(i) = epsilon

    var theInFlow = scala.collection.mutable.HashMap.empty[Int, List[Int]]
    for (i <- inFlow.keys) theInFlow += (i -> inFlow(i))

    var theOutFlow = scala.collection.mutable.HashMap.empty[Int, List[Int]]
    for (i <- outFlow.keys) theOutFlow += (i -> outFlow(i))

    new Petrinet(places, transitions,
      theInFlow, theOutFlow,
      theLabels, theLabeling,
      m0, weighted)
  }

  //====================
  // Contractions
  //====================
  // Checks whether a type 1 contraction is secure
  def isType1Secure(t: Int): Boolean = {
    // A transition with no inFlow entry counts as secure; otherwise every input place must have t
    // as its only output transition.
    if (!(inFlow contains t)) true
    else {
      def testSucc(l: List[Int]): Boolean = {
        var res = true
        var list = l
        while (res && !(list.isEmpty)) {
          res = ((outFlow contains list.head) && (outFlow(list.head) == List(t)))
          list = list.tail
        }
        res
      }
      testSucc(inFlow(t))
    }
  }

  // Checks whether a type 2 contraction is secure
  def isType2Secure(t: Int): Boolean = {
    def testPred(l: List[Int]): Boolean = {
      var res = true
      var list = l
      while (res && !(list.isEmpty)) {
        res = ((inFlow contains list.head) && (inFlow(list.head) == List(t)))
        list = list.tail
      }
      res
    }
    def testMark(l: List[Int]): Boolean = {
      var res = true
      var list = l
      while (res && !(list.isEmpty)) {
        res = !(m0 contains list.head)
        list = list.tail
      }
      res
    }
    // Without an outFlow entry type 2 is refused; otherwise every output place of t must be
    // initially unmarked and have t as its only input transition.
    if (!(outFlow contains t)) false
    else testMark(outFlow(t)) && testPred(outFlow(t))
  }

  // Checks whether a transition is type 1 or 2 secure
  def isSecure(t: Int) = isType1Secure(t) || isType2Secure(t)

  // For non weighted case

  // Checks whether a transition preserves safeness in a non-weighted Petri net
  def preservesSafeness(t: Int) =
    ((inFlow contains t) && inFlow(t).length == 1) ||
      ((outFlow contains t) && outFlow(t).length == 1 && isType2Secure(t))

  // For weighted case

  //	 * \param t : the contracted transition
  //	 * \return a boolean expressing the security of the type 3 contraction
  def onlyOne(t: Int): Boolean = {

    // Works assuming preset of t is a singleton
    var succsucct: List[Int] = List() // successors of successors of t
    var res = true

    if (outFlow contains t) {
      for (p <- outFlow(t)) {
        if (outFlow contains p)
          // myUnion keeps out transitions already collected from earlier places.
          succsucct = myUnion(succsucct, outFlow(p))
      }
      // for each pair of transitions in this set, compare their predecessors;
      // reject as soon as a pair shares no predecessor within the postset of t
      while (!succsucct.isEmpty && res) {
        // Each transition is paired only with those after it, so every unordered pair is checked
        // once; the first pair with no common predecessor in outFlow(t) stops both loops.
        val tt = succsucct.head
        val prett = inFlow(tt)
        succsucct = succsucct.tail
        var remains = succsucct
        var prettt: List[Int] = List()

        while (!remains.isEmpty && res) {
          val ttt = remains.head
          prettt = inFlow(ttt)
          remains = remains.tail
          // check if there exists a place of the postset of t
          // that is a predecessor of both tt and ttt
          res = !(emptyIntersect(prett, prettt, outFlow(t)))
        }

      }
    }
    res
  }

  def weightCase3Ok(t: Int) = {
    // Case 3. Conditions are
    // - the input place of t is not initially marked,
    var p = inFlow(t).head
    // inFlow(t).head throws on an empty preset; canContract only reaches this once inFlow(t) holds
    // exactly one place.
    var res = !(m0 contains p)
    var prep: List[Int] = List()
    if (inFlow contains p) prep = inFlow(p)
    else res = false
    // - and it is the only output place of its input transitions
    while (res && !(prep.isEmpty)) {
      val tt = prep.head
      res = (outFlow(tt).length == 1)
      prep = prep.tail
    }
    res
  }

  // Checks whether a transitions may be contracted
  def canContract(t: Int): Boolean = {
    if (weighted)
      (isType2Secure(t) &&
        ((outFlow contains t) && outFlow(t).length == 1 ||
          (inFlow contains t) && inFlow(t).length == 1 && onlyOne(t))) ||
      (isType1Secure(t) &&
        (inFlow contains t) && inFlow(t).length == 1 && weightCase3Ok(t))
    else isSecure(t) && preservesSafeness(t)
  }

  // Actually performs the contraction
  def contraction(t: Int) = {

    /* First step: finding the number of places, and the new names of them */
    var thePlaces = 0
    val theTransitions = transitions - 1
    val newPlacesNames = scala.collection.mutable.HashMap.empty[Int, Pair[Int, Int]]
    var compFromIn = List[Int]() // we first find places two-coupled by the preset of t
    var compFromOut = List[Int]()
    // and the postset of t. We get them here
    val inT = if (inFlow contains t) inFlow(t) else List()
    val outT = if (outFlow contains t) outFlow(t) else List()

    // A place in both the preset and postset of t goes only to compFromIn. Other places keep their
    // order and are numbered from theTransitions, since the transition range shrinks by one.
    for (i <- List.range(transitions, places + transitions)) {
      if (inT contains i)
        compFromIn = i :: compFromIn
      else
        if (outT contains i)
      compFromOut = i :: compFromOut
      else { // we deal with places not two-coupled here
        newPlacesNames += ((thePlaces + theTransitions) -> (i, -1))
        thePlaces = thePlaces + 1
      }
    }
    // Each (input place, output place) pair of t becomes one merged place; if the preset or
    // postset is empty, the places of the other side vanish.
    for (i <- compFromIn) // and now with two-coupled ones
      for (j <- compFromOut) {
        newPlacesNames += ((thePlaces + theTransitions) -> (i, j))
        thePlaces = thePlaces + 1
      }

    /* Second step: computing the new flow function */
    var theInFlow = scala.collection.mutable.HashMap.empty[Int, List[Int]]
    var theOutFlow = scala.collection.mutable.HashMap.empty[Int, List[Int]]

    def lessT(a: Int) = {
      // Shifts transitions above t down by one to close the gap left by t.
      if (a < t) a else (a - 1)
    }
    for (i <- List.range(theTransitions, thePlaces + theTransitions)) {
      val (n1, n2) = newPlacesNames(i)
      if (n2 == -1) {
        if (inFlow contains n1) theInFlow += (i -> (inFlow(n1).map(lessT)))
        if (outFlow contains n1) theOutFlow += (i -> (outFlow(n1).map(lessT)))
      } else {
        if ((inFlow contains n1) && (inFlow contains n2))
          theInFlow += (i -> myUnion(inFlow(n1).filter(_ != t).map(lessT), inFlow(n2).filter(_ != t).map(lessT)))
        else {
          if (inFlow contains n1)
            theInFlow += (i -> inFlow(n1).filter(_ != t).map(lessT))
          if (inFlow contains n2)
            theInFlow += (i -> inFlow(n2).filter(_ != t).map(lessT))
        }

        if ((outFlow contains n1) && (outFlow contains n2))
          theOutFlow += (i -> myUnion(outFlow(n1).filter(_ != t).map(lessT), outFlow(n2).filter(_ != t).map(lessT)))
        else {
          if (outFlow contains n1)
            theOutFlow += (i -> outFlow(n1).filter(_ != t).map(lessT))
          if (outFlow contains n2)
            theOutFlow += (i -> outFlow(n2).filter(_ != t).map(lessT))
        }

      }
    }

    // Transition entries are rebuilt by inverting the place entries: a transition feeding place i
    // gets i in its outFlow, one consuming from i gets i in its inFlow. Transition keys stay below
    // theTransitions, so they never meet place keys.
    for (i <- List.range(theTransitions, thePlaces + theTransitions)) {
      if (theInFlow contains i)
        for (j <- theInFlow(i)) {
          if (!(theOutFlow contains j)) {
            theOutFlow += (j -> List())
          }
          theOutFlow(j) = i :: theOutFlow(j)
        }
      if (theOutFlow contains i)
        for (j <- theOutFlow(i)) {
          if (!(theInFlow contains j)) {
            theInFlow += (j -> List())
          }
          theInFlow(j) = i :: theInFlow(j)
        }
    }

    /* Third step: fix the new labeling */
    val theLabeling = new Array[Int](theTransitions)
    for (i <- List.range(0, theTransitions))
      if (i < t)
        theLabeling(i) = labeling(i)
      else
        // Transitions after t move down by one, so their labels shift with them.
        theLabeling(i) = labeling(i + 1)

    /* Fourth step: merge (the initial marking is not maintained) */
    new Petrinet(thePlaces, theTransitions, theInFlow, theOutFlow,
      labels, theLabeling, List(),
      weighted)
  }

  // No path is computed for Petri nets: the net itself is returned
  def shortestPath(constraints: List[Petrinet]): Petrinet = this

  /*  Functions to speed up computations */

  // Remove useless transitions:
  // We remove transition t1 if exists t2 with the same label such that
  // pred(t1)=pred(t2) and succ(t1)=succ(t2)
  def removeLODTransitions(): Petrinet = {
    // First step : find transition to remove
    var lotList = List[Int]()
    val hashTable = scala.collection.mutable.HashMap.empty[(Int, List[Int], List[Int]), Int]

    for (i <- List.range(0, transitions)) {
      // Sorted so that the same neighbours listed in a different order give the same key.
      val predi = if (inFlow contains i) inFlow(i).sortWith(_ < _) else List()
      val succi = if (outFlow contains i) outFlow(i).sortWith(_ < _) else List()

      val key = (labeling(i), predi, succi)
      if (hashTable contains key) // A transition with same neighborhood and label already exists
        // The first transition with a key is kept and later matches are removed.
        lotList = i :: lotList
      else {
        hashTable += (key -> i)
        // A transition that does nothing (both neigh being equal)
        if (labeling(i) == epsilon && predi == succi)
          lotList = i :: lotList
      }

    }
    // The renaming below reads indexWhere as the number of removed transitions smaller than i,
    // which holds only on a sorted list.
    lotList = lotList.sortWith(_ < _) // needed by next step
    val numRemove = lotList.length

    // Second step : renames transitions
    val theTransitions = transitions - numRemove
    val newTransitionsNames = scala.collection.mutable.HashMap.empty[Int, Int]
    val theLabeling = new Array[Int](theTransitions)
    for (i <- List.range(0, transitions))
      if (!(lotList contains i)) {
        // Subtracts the number of removed transitions below i. indexWhere gives that count k, or
        // -1 when no removed transition lies above i, and the modulo turns -1 into numRemove. With
        // lotList = [1, 3]: 0 -> 0, 2 -> 1, 4 -> 2.
        newTransitionsNames += (i -> (i - (1 + lotList.indexWhere(_ >= i) + numRemove) % (numRemove + 1)))
        theLabeling(newTransitionsNames(i)) = labeling(i)
      }

    // Third step: rebuild a consistent flow function
    var theInFlow = scala.collection.mutable.HashMap.empty[Int, List[Int]]
    for (i <- inFlow.keys)
      if (i < transitions) { // i.e., is a transition
        if (!(lotList contains i))
          // All places move down by numRemove along with the transition count.
          theInFlow += (newTransitionsNames(i) -> inFlow(i).map(_ - numRemove))
      } else {
        // Removed transitions are dropped from place entries and the rest are renamed.
        theInFlow += (i - numRemove -> inFlow(i).filter(!lotList.contains(_)).map(newTransitionsNames(_)))
      }
    var theOutFlow = scala.collection.mutable.HashMap.empty[Int, List[Int]];
    for (i <- outFlow.keys)
      if (i < transitions) {
        if (!(lotList contains i))
          theOutFlow += (newTransitionsNames(i) -> outFlow(i).map(_ - numRemove))
      } else {
        theOutFlow += (i - numRemove -> outFlow(i).filter(!lotList.contains(_)).map(newTransitionsNames(_)))
      }

    // The initial marking moves down with the places; other elements do not change
    new Petrinet(places, theTransitions, theInFlow, theOutFlow,
      labels, theLabeling,
      m0.map(_ - numRemove), weighted)
  }

  // Second kind of reduction :
  // remove places that does not change anything
  def removeRedPlaces(): Petrinet = {
    // First step : find out places to remove
    var redPList = List[Int]()
    val hashTable = scala.collection.mutable.HashMap.empty[(Boolean, List[Int], List[Int]), Int];
    for (i <- List.range(transitions, transitions + places)) {
      val inFlowi = if (inFlow contains i) inFlow(i).sortWith(_ < _) else List()
      val outFlowi = if (outFlow contains i) outFlow(i).sortWith(_ < _) else List()
      val isInit = m0 contains i
      // a place with same initial status and same neighbors already exists
      val key = (isInit, inFlowi, outFlowi)
      if (hashTable contains key)
        redPList = i :: redPList
      else {
        hashTable += (key -> i)
        // an initial place with same predecessors and successors, or an isolated place
        if ((isInit && inFlowi == outFlowi) || (inFlowi.length == 0 && outFlowi.length == 0))
          redPList = i :: redPList
      }
    }
    redPList = redPList.sortWith(_ < _)
    val numRemove = redPList.length

    // Second and third steps : renumbering places and fix flow
    val thePlaces = places - numRemove

    var newPlacesNames = scala.collection.mutable.HashMap.empty[Int, Int];
    for (i <- List.range(transitions, transitions + places))
      if (!(redPList contains i))
        // Same renaming as for transitions. With transitions = 2 and redPList = [3], place 2 stays
        // 2 and place 4 becomes 3; transition numbers are untouched.
        newPlacesNames += (i -> (i - (1 + redPList.indexWhere(_ >= i) + numRemove) % (numRemove + 1)))

    var theInFlow = scala.collection.mutable.HashMap.empty[Int, List[Int]]
    for (i <- inFlow.keys)
      if (i >= transitions) { // i.e., is place
        if (!(redPList contains i))
          // Transition numbers do not change here, so place entries keep their lists.
          theInFlow += (newPlacesNames(i) -> inFlow(i))
      } else {
        theInFlow += (i -> inFlow(i).filter(!redPList.contains(_)).map(newPlacesNames(_)))
      }

    var theOutFlow = scala.collection.mutable.HashMap.empty[Int, List[Int]]
    for (i <- outFlow.keys)
      if (i >= transitions) { // i.e., is place
        if (!(redPList contains i))
          theOutFlow += (newPlacesNames(i) -> outFlow(i))
      } else {
        theOutFlow += (i -> outFlow(i).filter(!redPList.contains(_)).map(newPlacesNames(_)))
      }

    val theLabeling = new Array[Int](transitions)
    Array.copy(labeling, 0, theLabeling, 0, transitions)

    new Petrinet(thePlaces, transitions, theInFlow, theOutFlow,
      labels, theLabeling,
      m0.filter(!redPList.contains(_)).map(newPlacesNames(_)), weighted)
  }

  // Main simplification function: contract all contractible transitions
  def optimize(firstTry: Boolean): Petrinet = {
    // choosing the next transition to contract.
    // the smallest generated number of places
    var transition = -1
    // obtained is a Pair (transition name, places generated)

    def coupleOrdering = new Ordering[Pair[Int, Int]] {
      // PriorityQueue dequeues its greatest element first, so comparing b to a makes it hand out
      // the pair with the smallest second component.
      def compare(a: Pair[Int, Int], b: Pair[Int, Int]) = b._2 compare a._2
    }

    val nextContraction = scala.collection.mutable.PriorityQueue.empty[Pair[Int, Int]](coupleOrdering)

    for (i <- List.range(0, transitions))
      // A tau transition lacking an inFlow or outFlow entry has an empty preset or postset.
      if (labeling(i) == epsilon && // Can only contract 'tau' transitions
        // exclude 'loops' and check if contraction is harmless
        inFlow.getOrElse(i, List()).filter(outFlow.getOrElse(i, List()) contains _).isEmpty && canContract(i)) {
        val succ = outFlow.getOrElse(i, List()).length
        val pred = inFlow.getOrElse(i, List()).length
        // Contracting i replaces its pred input places and succ output places by pred*succ merged
        // ones, so this is the change in place count: 2 inputs and 3 outputs give 6 - 5 = 1.
        nextContraction.enqueue((i, succ * pred - (succ + pred)))
      }

    if (!nextContraction.isEmpty) {
      // Computes the contraction
      val obtained = nextContraction.dequeue()
      transition = obtained._1
    }
    if (transition == -1)
      // With nothing contractible, the net is reduced once and retried with firstTry false, so the
      // reductions are not repeated forever. Every contraction removes one transition, so the
      // recursion ends.
      if (firstTry) removeLODTransitions().removeRedPlaces().optimize(false)
      else this
    else {
      (contraction(transition)).optimize(true)
    }
  }

  // Graphviz (dot) description of the net, useful for drawings
  override def toString(): String =
    {
      var str = "digraph G {\n"
      str += "\tnode[shape=circle]\n"
      for (i <- m0)
        str += "\t" + i + "[shape=diamond];\n"
      for (i <- List.range(0, transitions)) {
        val l = labeling(i)
        // Transitions are quoted "index:label" nodes, places bare numbers, initial places
        // diamonds.
        str += "\t\"" + i + ":" + l + "\"[shape=box];\n"
      }
      for (i <- List.range(transitions, places + transitions)) {
        if (inFlow contains i)
          for (j <- inFlow(i))
            str += "\t\"" + j + ":" + labeling(j) + "\"->" + i + ";\n"
      }

      for (i <- List.range(transitions, places + transitions)) {
        if (outFlow contains i)
          for (j <- outFlow(i))
            str += "\t" + i + "->\"" + j + ":" + labeling(j) + "\";\n"
      }

      str += "}"
      str
    }

  def numSilent(): Int = {
    var res = 0
    for (i <- List.range(0, transitions))
      if (labeling(i) == epsilon)
        res += 1
    res
  }

  /* Every element from the super class must be implemented */
  def getVariables() = getLabels()
  def product(that: Petrinet, v: VariableSet) = simpleProd(that, v)
  def projection(v: VariableSet) = simpleProj(v)
  def copy() =
    new Petrinet(places, transitions,
      inFlow.clone, outFlow.clone(),
      labels, labeling.clone,
      m0, weighted)
  /**
   * A net with no places or no transitions counts as empty.
   */
  def isEmpty(): Boolean = places == 0 || transitions == 0

}
