package brilavio

import scala.math.{max,min}

import scala.util.Random

import scala.collection.mutable.{Queue,HashMap}

/** Nondeterministic/deterministic finite-state automaton (possibly with non-accepting states,
  * initial/accepting/non-accepting infinite loops, unreachable/dead-end branches).
  *
  * @constructor	Create a new instance of `Automaton`
  * @param	states	Number of states
  * @param	transitions	Transitions
  * @param	labels	Labels (events/propositions)
  * @param	initials	Initial states
  * @param	finals	Accepting states
  * @param	deterministic	Marks if the automaton is deterministic
  */
class Automaton(
	private[this] val states: Int,	
	private[this] val transitions: HashMap[Int,HashMap[Int,List[Int]]],	
	private[this] val labels: List[Int],	
	private[this] val initials: List[Int],	
	private[this] val finals: List[Int],	
	private[this] val deterministic: Boolean	
) extends AbstractSystem[Automaton] {

     	
	/** Returns `states`.
	  *
	  * @return	The number of states
	  */
	def getStates(): Int = states

    
	/** Returns `transitions`.
	  *
	  * @return	The transition function
	  */
	def getTransitions(): HashMap[Int,HashMap[Int,List[Int]]] = transitions

     
	/** Returns `labels`.
	  *
	  * @return	The list of events/propositions
	  */
	def getLabels(): List[Int] = labels

     
	/** Returns `initials`.
	  *
	  * @return	The list of initial states
	  */
	def getInitials(): List[Int] = initials

     
	/** Returns `finals`.
	  *
	  * @return	The list of accepting states
	  */
	def getFinals(): List[Int] = finals

     
	/** Returns `deterministic`.
	  * 
	  * @return	`true` if the system is deterministic
	  */
	def isDeterministic: Boolean = deterministic

	/**
	 * This prints the state count, a tab, and the total number of transitions, counting every
	 * target in every list.
	 */
	def displaySize() : Unit = println(
		getStates()
			+"\t"
			+(getTransitions().foldLeft(0){case (x,y) => x + y._2.foldLeft(0){case (z,t) => z + t._2.length}})
	)
	
	/** Return the comparison of two integers (i.e. less than or equal).
	  * 
	  * @param	x	First integer
	  * @param	y	Second integer
	  * @return	`true` if x less than or equal to y
	  */
	private def compare(x: Int, y: Int): Boolean = x <= y 	


	/** Computing, for each state with outgoing transitions, the states reachable
	  * from it through transitions labelled in `v`.
 	  *
	  * @param	v	The labels to follow
	  * @return	A map from each state to the states reachable from it through `v`
	  */
	private def close(v: List[Int]): HashMap[Int,List[Int]] = {
		// Each state gets the states reachable from it in one or more steps over `v`. The state
		// itself appears only if a cycle leads back to it. States with no outgoing transitions get
		// no entry.
		val vClosure: HashMap[Int,List[Int]] = HashMap[Int,List[Int]]()
		for (i <- 0 until states) {
			if (transitions contains i) {
				var reach: List[Int] = List[Int]()
				val nexts: Queue[Int] = Queue[Int]()
				nexts enqueue i
				
				while (!nexts.isEmpty) {
					val elem = nexts.dequeue	
					if (transitions contains elem) {				
						v.foreach(l => {
							if (transitions(elem) contains l) {
								transitions(elem)(l).foreach(j => {
									if (reach contains j) {} else {
										reach = j::reach
										nexts enqueue j
									}
								})	
							}
						})
					}
				}	
				vClosure += (i -> reach)
			}
		}
		vClosure
	}

 
	/** Projecting this system onto the labels `v`, hiding the other labels.
 	  *
	  * @return An automaton for the observation of the system
	  */
	private def project(v: List[Int]): Automaton = {
		var theFinals: List[Int] = finals	
		// These are the hidden labels, meaning those not in `v`. The closure below follows only
		// them.
		val theLabels:List[Int] = labels.filter(x => !(v contains x))
		val theTransitions: HashMap[Int,HashMap[Int,List[Int]]] =
			HashMap[Int,HashMap[Int,List[Int]]]()

		for (i <- 0 until states) {
			if (transitions contains i) {
				// Visible transitions are copied unchanged before the hidden closure is added.
				v.foreach(l => {
					if (transitions(i) contains l) {	
						addTransitions(i, l, transitions(i)(l), theTransitions)
					}
				})
			}
		}
		val vClosure: HashMap[Int,List[Int]] = close(theLabels)

		// If i reaches j through hidden labels only, i gets j's visible transitions. i also
		// becomes accepting when j is accepting.
		for (i <- 0 until states) {
			if ((transitions contains i) && (vClosure contains i)) {
				vClosure(i).foreach(j => {
					if (transitions contains j) {
						labels.foreach(l => {
							if ((transitions(j) contains l) && (v contains l)) {
								addTransitions(i, l, transitions(j)(l), theTransitions)
							}
						})
					}
					if ((finals contains j) && !(theFinals contains i)) {
						theFinals = i::theFinals
					}
				})
			}
		}

		// Merging target lists can give one label several targets, so the result is marked
		// nondeterministic.
		new Automaton(
			states,
			theTransitions,
			v,
			initials,
			theFinals,
			false
		)
	}	

 
	/** Determinizing this automaton with the powerset method ignoring the empty transitions.
	  *
	  * @return	A deterministic automaton recognizing the same language of this automaton
	  */
	private def determinize(): Automaton = {
		var theStates:Int = 1
		val theTransitions:HashMap[Int,HashMap[Int,List[Int]]] = HashMap[Int,HashMap[Int,List[Int]]]()
		val theLabels:List[Int] = labels
		val theInitials:List[Int] = List[Int](0)
		var theFinals:List[Int] = List[Int]()
		// Subset state 0 is the sorted set of initial states. Keeping every subset sorted lets
		// list equality compare subsets as sets.
		val stateSets:HashMap[Int,List[Int]] = HashMap[Int,List[Int]](0 -> (initials sortWith compare))

		val nexts:Queue[Int] = Queue(0)

		if (initials.exists(finals.contains(_))) {
			theFinals = 0::theFinals
		}

		while (!nexts.isEmpty) {
			val current:Int = nexts.dequeue
			labels.foreach(l => {
				var nextSet: List[Int] = List[Int]()
				stateSets(current).foreach(i => {
					if (transitions.contains(i)) {
						if (transitions(i).contains(l)) {
							transitions(i)(l).foreach(j => {
								if (!(nextSet contains j)) {
									nextSet = j::nextSet 
								}
							})
						}					
					}
				})
				// An empty successor set gets no state or transition, so no sink state is created.
				// A missing transition means rejection.
				if (nextSet.nonEmpty) {
					nextSet = nextSet sortWith compare
					val nextState: Int = {
						if (stateSets.exists(x => x._2 == nextSet)) {
							stateSets.filter(x => x._2 == nextSet).head._1
						} else {
							val s = theStates
							nexts enqueue s
							// A subset state accepts if any of its members accepts.
							if (nextSet.exists(finals.contains(_))) {
								theFinals = s::theFinals
							}
							stateSets += (s->nextSet)
							theStates = theStates+1
							s
						}
					}
					if (theTransitions contains current) {
						if (theTransitions(current) contains l) {
							if (!(theTransitions(current)(l) contains nextState)) {
								theTransitions(current)(l) = nextState::theTransitions(current)(l)
							}
						} else {
							theTransitions(current) += (l -> List[Int](nextState))
						}
					} else {
						theTransitions += (current -> HashMap[Int,List[Int]]())
						theTransitions(current) += (l -> List[Int](nextState))
					}
				}
			})
		}
		new Automaton(theStates,theTransitions,theLabels,theInitials,theFinals,true)
	}


	/** Minimizing this deterministic automaton by marking the distinguishable pairs of states
	  * and merging the remaining equivalent states.
	  *
	  * @return	The minimization of this automaton
	  */
	def minimize(): Automaton = {
		// Only deterministic automata are processed directly. Other automata are determinized
		// first, and the result is minimized.
		if (isDeterministic) {
			val (thisTrimmed, stateSet) = this.trim
			val trans = thisTrimmed.getTransitions()

			var distinguishable: List[(Int,Int)] = List[(Int,Int)]()
			// The starting marks are every pair of a reachable accepting state and a reachable
			// non-accepting state. Each pair is stored with the smaller state first.
			thisTrimmed.getFinals().foreach(p => {
				stateSet.filter(!thisTrimmed.getFinals.contains(_)).foreach(q => {
					if (p < q) {
						distinguishable = (p,q)::distinguishable
					} else {
						distinguishable = (q,p)::distinguishable
					}
				})
			})

			while (true) {
				var newPairs: List[(Int,Int)] = List[(Int,Int)]()
				val pairs: List[(Int,Int)] = stateSet.flatMap(x => stateSet.map(y => (x,y)))
					.filter(x => (x._1 < x._2) && !(distinguishable contains x))
				pairs.foreach(
					(x) => x match {
						case (p,q) => {
							val pq: (Int,Int) = (min(p,q),max(p,q))
							def addPair() = if (!(newPairs contains pq)) {
								newPairs = pq::newPairs
							}
							// Taking `.head` relies on determinism, which gives one target per
							// label. A pair is marked when some label leads to marked successors,
							// or when only one of the two states has that label.
							labels.foreach(l => {
								if ((trans contains p) && (trans contains q)) {
									if ((trans(p) contains l) && (trans(q) contains l)) {
										val pp = trans(p)(l).head
										val qq = trans(q)(l).head
										if ((pp != qq)
											&& (distinguishable contains (min(pp,qq), max(pp,qq)))) {
											addPair()
										}	
									} else if (trans(p) contains l) {
										addPair()
									} else if (trans(q) contains l) {
										addPair()
									}
								} else if (trans contains p) {
									addPair()
								} else if (trans contains q){
									addPair()
								}
							})							
						}
					}
				)
				newPairs.foreach(pair => {
					if (!(distinguishable contains pair)) {
						distinguishable = pair::distinguishable
					}
				})	
				// The marking stops when a full pass adds no new pair. The states left unmarked
				// are equivalent.
				if (newPairs.isEmpty) {
					val equivalenceClasses: HashMap[Int,List[Int]] = HashMap[Int,List[Int]]()	
					var numClasses: Int = 0
					var theInitials: List[Int] = List[Int]()
					var theFinals: List[Int] = List[Int]()
					// Each state's class is itself plus every state not marked against it. Classes
					// already recorded are skipped, and class numbers follow the order of
					// `stateSet`.
					stateSet.foreach(p => {
						var pClass: List[Int] = List[Int](p)
						stateSet.filter(x => x!=p).foreach(q => {
							if (!(distinguishable contains (min(p,q), max(p,q)))) {
								pClass = q::pClass
							}
						})
						pClass = pClass sortWith compare
						if (!(equivalenceClasses exists (x => x._2 == pClass))) {
							equivalenceClasses += (numClasses -> pClass)
							if ((thisTrimmed.getInitials filter (pClass contains _)).nonEmpty) {
								theInitials = numClasses::theInitials
							}
							// A class accepts only when all of its members accept. The starting
							// marks already keep accepting and non-accepting states apart.
							if ((thisTrimmed.getFinals filter (pClass contains _) sortWith compare) == pClass) {
								theFinals = numClasses::theFinals
							}
							numClasses = numClasses + 1
						}
					})
					val theStates: Int = numClasses
					val theTransitions: HashMap[Int,HashMap[Int,List[Int]]] =
						HashMap[Int,HashMap[Int,List[Int]]]()
					for (eqClass <- 0 until numClasses) {
						// Any member can stand in for its class, because equivalent states have
						// equivalent successors.
						val q = equivalenceClasses(eqClass).head
						if (trans contains q) {		
							thisTrimmed.getLabels().foreach(l => {
								if (trans(q) contains l) {
									var nextClass: Int = equivalenceClasses
										.filter(x => x._2 contains trans(q)(l).head)
										.map(y => y._1).head

									if (theTransitions contains eqClass) {
										if (theTransitions(eqClass) contains l) {
											if (!(theTransitions(eqClass)(l) contains nextClass)) {
												theTransitions(eqClass)(l) = nextClass::theTransitions(eqClass)(l)
											}
										} else {
											theTransitions(eqClass) += (l -> List[Int](nextClass))
										} 
									} else {
										theTransitions += (eqClass -> HashMap[Int,List[Int]]())
										theTransitions(eqClass) += (l -> List[Int](nextClass))
									}
								}
							})
						}
					}
					val theLabels = thisTrimmed.getLabels
					return new Automaton(
						theStates,
						theTransitions,
						theLabels,
						theInitials,
						theFinals,
						true
					)
				}	
			}
			new Automaton(0,HashMap[Int,HashMap[Int,List[Int]]](),List[Int](),List[Int](),List[Int](),true)
		} else {
			determinize.minimize
		}
	}


	/** Trimming this automaton.
	  *
	  * @return	This automaton trimmed of the unreachable states, with the list of reachable states
	  */
	private def trim(): (Automaton,List[Int]) = {
		var reachable:List[Int] = List[Int]()
		val nexts:Queue[Int] = Queue[Int]()

		// Duplicate initial states are enqueued once. The breadth-first visit follows every label,
		// so `reachable` ends up holding every state reachable from any initial state.
		initials foreach(i => {
			if (!reachable.contains(i)) {
				nexts enqueue i
				reachable = i::reachable
			}
		})

		while (nexts.nonEmpty) {
			val current = nexts.dequeue
			if (transitions contains current) {
				labels.foreach(l => {
					if (transitions(current) contains l) {
						transitions(current)(l).foreach(next => {
							if (!(reachable contains next)) {
								nexts enqueue next
								reachable = next::reachable	
							}
						})
					}
				})
			}
		}

		// A copy of `transitions`, so the removals below leave this automaton unchanged.
		val theTransitions: HashMap[Int,HashMap[Int,List[Int]]] = transitions.clone
		for (i <- 0 until states) {
			if (!(reachable contains i)) {
				if (theTransitions contains i) {
					theTransitions.remove(i)
				}	
			}
		}

		val theFinals = finals.filter(reachable contains _)

		(new Automaton(
			states,
			theTransitions,
			labels,
			initials,
			theFinals,
			this.isDeterministic
		), reachable)
	}

		
	/** Printing this automaton in dot language.
	  *
	  * @return	A dot representation of this automaton
	  */
	override def toString(): String = {
		var str: String = "digraph G {\n";

		str += "\t" + "node[shape=circle]\n";

		initials.foreach(i => {
			if (finals.contains(i)) {
				str += "\t" + i + "[shape=diamond,peripheries=2];\n";
			} else {
				str += "\t" + i + "[shape=diamond];\n";
			}
		})
		finals.filter(!initials.contains(_)).foreach(i => str += "\t" + i + "[peripheries=2];\n")
		for (i <- 0 until states) {
			if (transitions contains i) {
				labels.foreach(l => {
					if (transitions(i) contains l) {
						transitions(i)(l).foreach(j => str += s"""\t$i->$j [label="$l"];\n""")
					}
				})
			}

		}
		str += "}";

		str	
	}


	/** Printing this automaton in dot language.
	  *
	  * @param	lmap	Map from labels id to strings
	  * @return	A dot representation of this automaton
	  */
	def toString(lmap: HashMap[Int,String]): String = {
		var str: String = "digraph G {\n";

		str += "\t" + "node[shape=circle]\n";

		initials.foreach(i => {
			if (finals.contains(i)) {
				str += "\t" + i + "[shape=diamond,peripheries=2];\n";
			} else {
				str += "\t" + i + "[shape=diamond];\n";
			}
		})
		finals.filter(!initials.contains(_)).foreach(i => str += "\t" + i + "[peripheries=2];\n")
		for (i <- 0 until states) {
			if (transitions contains i) {
				labels.foreach(l => {
					if (transitions(i) contains l) {
						transitions(i)(l).foreach(j => str += s"""\t$i->$j [label="${lmap(l)}"];\n""")
					}
				})
			}

		}
		str += "}";

		str	
	}


	/** Simultaneous visit of `this` and `that` and check if actually is `this` being
	  * a copy of `that`.
	  * 
	  * @param	that	A deterministic and minimal automaton
	  * @return	`true` if `that` automaton is identical to `this` one
	  */
	private def isCopy(that: Automaton): Boolean = {

		// Label sets are compared after sorting, so the order of labels does not matter.
		val theLabels: List[Int] = labels.sortWith(compare)
		if (theLabels == that.getLabels.sortWith(compare)) {

			var thisStates: HashMap[Int,Int] = HashMap[Int,Int]()
			var thatStates: HashMap[Int,Int] = HashMap[Int,Int]()
			// Each side must have at least one initial state, because `head` throws on an empty
			// list.
			val init: (Int,Int) = (initials.head, that.getInitials.head)
			var num = 0
			thisStates += ((init._1, num))
			thatStates += ((init._2, num))

			val next: Queue[(Int,Int)] = Queue[(Int,Int)]()
			next.enqueue(init)

			var res = (finals.contains(init._1) && that.getFinals.contains(init._2)) ||
				(!finals.contains(init._1) && !that.getFinals.contains(init._2))
			
			while (!next.isEmpty && res) {
				val from: (Int,Int) = next.dequeue
				if ((transitions contains from._1) && (that.getTransitions contains from._2)) {
					theLabels.foreach(l => {
						if ((transitions(from._1) contains l) && (that.getTransitions()(from._2) contains l)) {
							val thisTo = transitions(from._1)(l).head
							val thatTo = that.getTransitions()(from._2)(l).head
							if ((finals.contains(thisTo) && that.getFinals.contains(thatTo)) 
								|| (!finals.contains(thisTo) && !that.getFinals.contains(thatTo))) {
								val to: (Int,Int) = (thisTo, thatTo)
								// A pair not seen on either side gets a fresh shared number.
								// Otherwise both states must already carry the same number, which
								// keeps the state pairing one-to-one.
								if (!(thisStates contains thisTo) && !(thatStates contains thatTo)) {
									num = num + 1
									thisStates += (thisTo -> num)
									thatStates += (thatTo -> num)
									next.enqueue(to)
								} else {
									res = res && (thisStates contains thisTo) &&
										(thatStates contains thatTo) &&
										(thisStates(thisTo) == thatStates(thatTo))
								}
							} else {
								res = false
							}
						} else {
							// A label present on only one side means the two automata differ.
							res = res && !(transitions(from._1) contains l) && !(that.getTransitions()(from._2) contains l)
						}
					})
				} else {	
					res = res && !(transitions contains from._1) && !(that.getTransitions contains from._2)
				}
			}

			return res
		}
		false
	}


	/** Checking if this automaton is equal to that automaton.
	  *
	  * @return	`true` if the two automata are equal
	  */
	override def equals(obj: Any): Boolean = {
		if (obj.isInstanceOf[Automaton]) {
			val that: Automaton = obj.asInstanceOf[Automaton]
			// Both sides are minimized first, so automata that recognize the same language compare
			// equal.
			return minimize.isCopy(that.minimize)
		}
		false
	}

 
	/** Add transitions by label to the given map of transitions.
	  *
	  * @param	start	The starting state
	  * @param	l	The label of transitions to add
	  * @param	goal	The set of states reached from `start` by firing transitions with label `l`.
	  * @param	theTransitions	The map of transitions in which to add the new transitions
	  */
	private def addTransitions(
		start: Int,
		l: Int,
		goal: List[Int],
		theTransitions: HashMap[Int,HashMap[Int,List[Int]]]
	): Unit = {
		if (theTransitions contains start) {
			if (theTransitions(start) contains l) {
				// The new targets are prepended without removing duplicates.
				theTransitions(start)(l) = goal:::theTransitions(start)(l)
			} else {
				theTransitions(start) += (l -> goal)
			}
		} else {
			theTransitions += (start -> HashMap[Int,List[Int]]())
			theTransitions(start) += (l -> goal)
		}
	}


	type VariableSet = List[Int]
	

	/** Returns the set of this AbstractSystem#Variables.
	  *
	  * @return	The list of `labels`
	  */
	def getVariables(): VariableSet = getLabels

	
	/** Returns the synchronous product of `this` with `that` system, with
	  * synchronization on `v`.
	  *
	  * @return	The synchronous product of `this` with `that`
	  */
  	def product(that: Automaton, v: VariableSet): Automaton = { 
		val states1 = this.getStates()
		val states2 = that.getStates()

		// Each product state (i, j) is encoded as i*states2+j. For example, with states2 = 3 the
		// pair (2, 1) becomes state 7. Every state index below relies on this encoding.
		val theStates = states1*states2

		val theTransitions:HashMap[Int,HashMap[Int,List[Int]]] =
			HashMap[Int,HashMap[Int,List[Int]]]()

		val transitions1 = this.getTransitions()
		val transitions2 = that.getTransitions()

		val labels1 = this.getLabels()
		val labels2 = that.getLabels()

		for (i <- 0 until states1) {
			for (j <- 0 until states2) {
				// Labels of `this` that are not synchronized move only the first component, so j
				// stays fixed in the goal.
				labels1.diff(v).foreach(l => {
					if ((transitions1 contains i) && (transitions1(i) contains l)) {
						val start = i*states2+j
						val goal = transitions1(i)(l).map(x => x*states2+j)
						addTransitions(start, l, goal, theTransitions)
					}
				})

				labels2.diff(v).foreach(l => {
					if ((transitions2 contains j) && (transitions2(j) contains l)) {
						val start = i*states2+j
						val goal = transitions2(j)(l).map(x => i*states2+x)
						addTransitions(start, l, goal, theTransitions)
					}
				})

				// Labels in `v` fire only when both components have them. The goal is every
				// pairing of the two target lists.
				v.foreach(l => {
					if ((transitions1 contains i) && (transitions2 contains j)
						&& (transitions1(i) contains l) && (transitions2(j) contains l)) {
						val start = i*states2+j
						val goal = transitions1(i)(l).flatMap(x => transitions2(j)(l).map(y => x*states2+y))
						addTransitions(start, l, goal, theTransitions)
					}
				})
			}
		}

		val theLabels = labels1.diff(v).union(labels2.diff(v)).union(v)

		val initials1 = this.getInitials()
		val initials2 = that.getInitials()
		val theInitials = initials1.flatMap(x => initials2.map(y => x*states2+y))

		val finals1 = this.getFinals()
		val finals2 = that.getFinals()
		// A product state accepts only when both components accept.
		val theFinals = finals1.flatMap(x => finals2.map(y => x*states2+y))

		(new Automaton(
			theStates,
			theTransitions,
			theLabels,
			theInitials,
			theFinals,
			this.isDeterministic&&that.isDeterministic
		)).minimize()
	}


	/** Project onto the given set of variables.
	 * 
	 * @param	v	The set of variables onto which to project
	 * @return	The projection of this system onto `v`
	 */
	def projection(v: VariableSet): Automaton = {
		project(v).minimize()		
	}


	/** Returns a copy of this system.
	  *
	  * @return	A copy of this automaton
	  */
	def copy(): Automaton = {
		val theTransitions: HashMap[Int,HashMap[Int,List[Int]]] =
			HashMap[Int,HashMap[Int,List[Int]]]()
		for (i <- 0 until states) {
			if (transitions contains i) {
				// Each per-state label map is cloned, so later changes to the maps of either
				// automaton leave the other unchanged. The immutable target lists are shared.
				theTransitions += (i -> transitions(i).clone)
			}
		}

		new Automaton(
			states,
			theTransitions,
			labels,
			initials,
			finals,
			isDeterministic
		)
	}


	/** Return a shortest trajectory of this automaton that is also
	  * recognized by the given automata.
	  *
	  * @return	The shortest trace of `this` automaton
	  */
	def shortestPath(constraints: List[Automaton]): Automaton = {
		var automaton = this.copy()
		constraints.foreach(c => {
			// Each constraint synchronizes only on the variables it shares with the product built
			// so far.
			automaton = automaton.product(c, c.getVariables.filter(automaton.getVariables.contains(_)))
		})
		automaton = automaton.minimize

		var theInitials: List[Int] = List[Int]()
		var theStates: Int = 0
		val theLabels: List[Int] = automaton.getLabels
		val theTransitions: HashMap[Int,HashMap[Int,List[Int]]] =
			HashMap[Int,HashMap[Int,List[Int]]]()
		var theFinals: List[Int] = List[Int]()	

		if (automaton.getStates != 0) {
			val nexts: Queue[Int] = Queue[Int]()
				
			var found = false
			var goal = 0
			val pred: HashMap[Int,(Int,Int)] = HashMap[Int,(Int,Int)]()
			// The initial state's predecessor is the sentinel (-1, -1). The path walk below stops
			// when it reaches the sentinel.
			pred(automaton.getInitials.head) = (-1,-1)
				
			nexts enqueue automaton.getInitials.head
			while (!nexts.isEmpty && !found) {
				val current: Int = nexts.dequeue
				
				if (automaton.getTransitions contains current) {
					automaton.getTransitions()(current).keys.foreach(l => {
						automaton.getTransitions()(current)(l).foreach(q => {
							if (!(pred contains q)) {
								pred(q) = (current,l)
								nexts enqueue q
							}
						})
					})
				}
				// The check happens on dequeue, in breadth-first order, so the first accepting
				// state found is a closest one.
				if (automaton.getFinals.contains(current)) {
					found = true
					goal = current
				}
			}
			
			// The path is rebuilt backwards, with the goal as state 0. For the path init -a-> x
			// -b-> goal this gives 1 -b-> 0 and 2 -a-> 1, with initial state 2 and 3 states. If
			// the goal is the initial state, the result is a single state that is both initial and
			// accepting.
			if (found) {	
				var i: Int = goal
				while (pred(i) != (-1,-1)) {
					theTransitions(theStates+1) = HashMap[Int,List[Int]]()
					theTransitions(theStates+1)(pred(i)._2) = List[Int](theStates)
					i = pred(i)._1
					theStates = theStates + 1
				}
				theInitials = theStates::theInitials
				theFinals = 0::theFinals
				theStates = theStates + 1	
			}
		}

		// If no accepting state is reached, the result has zero states and no initial or accepting
		// states.
		new Automaton (
			theStates,
			theTransitions,
			theLabels,
			theInitials,
			theFinals,
			true
		)
	}

 
	/** Checks if this system is empty (i.e. is equivalent to the system with a single false proposition).
	  *
	  * @return	`true` if this system is the empty system
	  */
	def isEmpty(): Boolean = states == 0 || initials.isEmpty || finals.isEmpty
	
}

/** Factory for automaton instances. */
object Automaton {

	/** Singleton random number generator. */
	private val randomGen = new Random()

	/** Generate a set of t random transitions between the given states, with the given labels.
	  *
	  * @param	t	Number of transitions
	  * @param	theStates	Number of states
	  * @param	theLabels	Labels (events/traces) set
	  * @return	A random set of transitions
	  */ 
	private def genTransitions(t: Int, theStates: Int, theLabels: List[Int]) = {
		val transitions:HashMap[Int,HashMap[Int,List[Int]]] = HashMap[Int,HashMap[Int,List[Int]]]()
		for (tr <- 1 to t) {
			// `nextInt` needs a positive number of states.
			val start:Int = randomGen.nextInt(theStates)	
			val end:Int = randomGen.nextInt(theStates)	
			// The label list must be non-empty, because `head` throws on an empty list.
			val label:Int = randomGen.shuffle(theLabels).head	
			
			if (!transitions.contains(start)) {
				transitions += (start->HashMap[Int,List[Int]]())
				transitions(start) += (label->List[Int](end))
			} else {
				if (!transitions(start).contains(label)) {
 					transitions(start) += (label->List[Int](end))
				} else {
					// A repeated transition is skipped, so fewer than t distinct transitions can
					// result.
					if (!transitions(start)(label).contains(end)) {
						transitions(start)(label) = end::transitions(start)(label)
					}
				}
			}
		}
		transitions
	}
 
	/** Generate a random automaton with given parameters.
	  *
	  * @param	s	Number of states
	  * @param	t	Number of transitions
	  * @param	l	Number of alphabet labels
	  * @param	i	Number of initials states
	  * @param	f	Number of accepting states
	  * @return	An automaton with the specified parameters
	  */
	def generate(s: Int,
				t: Int,
				l: Int,
				i: Int, 
				f: Int) : Automaton = {
		val theStates = s
		val theLabels = List.range(0,l)
		// States 0 to i-1 are always the initial states.
		val theInitials = List.range(0,i)
		// This keeps the last f states of a shuffle. For example, s = 5 and f = 2 drops 3 and
		// keeps 2. An f above s keeps every state, and an f of 0 or less keeps none.
		val theFinals = randomGen.shuffle(List.range(0,theStates)).drop(theStates-f)
		val theTransitions = genTransitions(t, theStates, theLabels)	
		new Automaton(theStates,theTransitions,theLabels,theInitials,theFinals,false)
	}

	
	/** Generate a random automaton with given parameters.
	  *
	  * @param	s	Number of states
	  * @param	t	Number of transitions
	  * @param	labels	Labels alphabet
	  * @param	i	Number of initials states
	  * @param	f	Number of accepting states
	  * @return	An automaton with the specified parameters
	  */
	def generate(s: Int,
				t: Int,
				labels: List[Int],
				i: Int, 
				f: Int) : Automaton = {
		val theStates = s
		val theLabels = labels
		val theInitials = List.range(0,i)
		val theFinals = randomGen.shuffle(List.range(0,theStates)).drop(theStates-f)
		val theTransitions = genTransitions(t, theStates, theLabels)	
		new Automaton(theStates,theTransitions,theLabels,theInitials,theFinals,false)
	}
}
